/*
 * Exercises VaultApi, the object MainActivity exposes as Vault, through the JSON strings it
 * returns: setting, checking, changing and locking the PIN with its back-off, then importing
 * files, listing them with thumbnails, viewing, removing and restoring them, the secure-window
 * mode, and locking on stop. VaultApi.unlocked is static, so setUp locks first and each test
 * starts locked.
 */
package com.obmeza.nazlha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Docs;
import standin.Media;

/** The PIN vault: the PIN and its back-off, its files. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    Page p;
    VaultApi v;

    @Before
    public void setUp() throws Exception {
        p = new Page();
        v = p.act.vault;
        v.lock();
    }

    @Test
    public void pinIsSetVerifiedWithBackOffChangedAndLocked() throws Exception {
        assertFalse(new JSONObject(v.state()).getBoolean("hasPin"));
        // A PIN containing a letter is refused as bad, and a second setPin while a PIN exists is
        // refused as exists.
        assertEquals("bad", new JSONObject(v.setPin("12a")).getString("err"));
        assertTrue(new JSONObject(v.setPin("1234")).getBoolean("ok"));
        assertEquals("exists", new JSONObject(v.setPin("5678")).getString("err"));
        v.lock();
        assertFalse(new JSONObject(v.state()).getBoolean("unlocked"));
        assertEquals("locked", new JSONObject(v.list()).getString("err"));
        // The first wrong PIN leaves 4 tries; after a correct check, the fifth wrong PIN in a row
        // must bring a 30-second wait, during which even the right PIN is refused with a positive
        // wait.
        assertEquals(4, new JSONObject(v.verify("0000")).getInt("left"));
        assertTrue(new JSONObject(v.verify("1234")).getBoolean("ok"));
        for (int i = 0; i < 4; i++) v.verify("0000");
        JSONObject fifth = new JSONObject(v.verify("0000"));
        assertEquals(30, fifth.getInt("wait"));
        JSONObject blocked = new JSONObject(v.verify("1234"));
        assertFalse(blocked.getBoolean("ok"));
        assertTrue(blocked.getInt("wait") > 0);
        // changePin needs the current PIN, and after lock it refuses as locked even with the right
        // one.
        assertEquals("wrong", new JSONObject(v.changePin("9999", "4321")).getString("err"));
        assertTrue(new JSONObject(v.changePin("1234", "4321")).getBoolean("ok"));
        v.lock();
        assertEquals("locked", new JSONObject(v.changePin("4321", "1111")).getString("err"));
    }

    @Test
    public void filesAreImportedListedOpenedRemovedAndRestored() throws Exception {
        // One picked file comes from Docs as a device document, the other is a JPEG inserted into
        // MediaStore images as gallery.jpg, so both kinds of source are imported.
        File jpg = Page.make("red.jpg", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1");
        File mp4 = Page.make("vault.mp4", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=1", "-c:v", "libx264");
        Files.copy(mp4.toPath(), new File(Page.DEVICE, "movie.mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "gallery.jpg");
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri media = p.act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        try (OutputStream os = p.act.getContentResolver().openOutputStream(media)) { os.write(Files.readAllBytes(jpg.toPath())); }

        v.setPin("1234");
        // add opens a picker and sets vaultBusy, which keeps onStop from locking the vault while
        // the picker is in front.
        v.add();
        assertTrue(p.act.vaultBusy);
        ClipData picked = ClipData.newRawUri("", Docs.document("movie.mp4"));
        picked.addItem(new ClipData.Item(media));
        Intent pick = shadowOf(p.act).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(p.act).receiveResult(pick, Activity.RESULT_OK, result);
        // Expects this exact import callback; the document original must already be gone from
        // DEVICE.
        String imported = p.await(30, "__vaultImported(");
        assertEquals("window.__vaultImported&&window.__vaultImported(2,0,0,1,\"\")", imported);
        assertFalse(new File(Page.DEVICE, "movie.mp4").exists());
        // Deleting the MediaStore original needs the user's consent through an IntentSender; the
        // test waits for that request, confirms it with Media.confirm and reports success for
        // REQ_VAULT_DEL, after which vaultBusy must be cleared and the image gone.
        p.until(() -> shadowOf(p.act).getLastIntentSenderRequest() != null, 10);
        Media.confirm(p.act);
        p.act.onActivityResult(MainActivity.REQ_VAULT_DEL, Activity.RESULT_OK, null);
        assertEquals("window.__vaultOrigDone&&window.__vaultOrigDone(true,1)", p.await(10, "__vaultOrigDone("));
        assertFalse(p.act.vaultBusy);
        assertFalse(p.act.bridge.fileExists(media.toString()));

        JSONObject list = new JSONObject(v.list());
        JSONArray items = list.getJSONArray("items");
        assertEquals(2, items.length());
        // The vault's total must equal the two original file sizes; item order is not fixed, so
        // the photo's index is chosen by its kind.
        assertEquals(jpg.length() + mp4.length(), list.getLong("bytes"));
        int image = "image".equals(items.getJSONObject(0).getString("kind")) ? 0 : 1;
        String photo = items.getJSONObject(image).getString("id"), movie = items.getJSONObject(1 - image).getString("id");
        // Both items get JPEG data-URL thumbnails, the video one included.
        assertTrue(v.thumb(photo).startsWith("data:image/jpeg;base64,"));
        assertTrue(v.thumb(movie).startsWith("data:image/jpeg;base64,"));
        // Opening the photo shows a dialog whose content view's first child is an ImageView.
        v.open(photo);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null);
        assertTrue(((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);

        assertTrue(new JSONObject(v.remove(photo)).getBoolean("ok"));
        v.restore(movie);
        // Restore answers asynchronously; the callback carries escaped JSON whose where value
        // begins with Movies, and afterwards the list is empty.
        String restored = p.await(30, "__vaultRestored(");
        assertTrue(restored, restored.contains("ok\\\":true,\\\"where\\\":\\\"Movies"));
        assertEquals(0, new JSONObject(v.list()).getJSONArray("items").length());

        // mode sets and clears FLAG_SECURE on the activity window.
        v.mode(true);
        assertTrue((p.act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        v.mode(false);
        assertEquals(0, p.act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // onStop leaves the vault unlocked while vaultBusy is set and locks it otherwise.
        p.act.vaultBusy = true;
        p.act.onStop();
        assertTrue(VaultApi.unlocked);
        p.act.vaultBusy = false;
        p.act.onStop();
        assertFalse(VaultApi.unlocked);
    }
}
