package com.obmeza.nazlha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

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
import org.robolectric.shadows.ShadowToast;

import standin.Docs;

/** Device jobs: the status saver, saved files and small actions, device info, the media Library. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    Page p;

    @Before
    public void setUp() throws Exception {
        p = new Page();
    }

    Uri insert(Uri collection, String name, String mime, byte[] data) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri u = p.act.getContentResolver().insert(collection, cv);
        try (OutputStream os = p.act.getContentResolver().openOutputStream(u)) { os.write(data); }
        return u;
    }

    @Test
    public void statusFolderIsPickedListedNewestFirstAndSaved() throws Exception {
        File dir = new File(Page.DEVICE, "Statuses");
        dir.mkdirs();
        File jpg = Page.make("blue.jpg", "-f", "lavfi", "-i", "color=c=blue:s=64x48", "-frames:v", "1");
        File mp4 = Page.make("status.mp4", "-f", "lavfi", "-i", "testsrc=size=64x48:duration=2", "-c:v", "libx264");
        File older = new File(dir, "old.mp4"), newer = new File(dir, "new.jpg");
        Files.copy(mp4.toPath(), older.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(jpg.toPath(), newer.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(dir, ".nomedia").toPath(), new byte[0]);
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_700_000_000_000L);

        p.act.bridge.statusPick(false);
        Intent picker = shadowOf(p.act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(p.act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Docs.tree("Statuses")));
        assertEquals(Docs.tree("Statuses").toString(), p.act.bridge.statusSaved());
        String list = p.await(30, "__nzSt(");
        JSONArray items = new JSONArray(list.substring(list.indexOf('['), list.lastIndexOf(']') + 1));
        assertEquals(2, items.length());
        assertEquals("new.jpg", items.getJSONObject(0).getString("name"));
        assertTrue(p.await(30, "__nzStTh(", "new.jpg").contains("data:image\\/jpeg;base64,"));
        assertTrue(p.await(30, "__nzStTh(", "old.mp4").contains("data:image\\/jpeg;base64,"));

        String uri = items.getJSONObject(0).getString("uri");
        p.act.bridge.statusSave("s1", uri, "image/jpeg");
        String saved = p.await(30, "__nzStSaved(\"s1\"");
        assertTrue(saved, saved.contains("images\\/media\\/"));
        p.act.bridge.statusForget();
        assertEquals("", p.act.bridge.statusSaved());
    }

    @Test
    public void savedFilesAndSmallActions() throws Exception {
        Bridge b = p.act.bridge;
        Uri file = insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "note.mp3", "audio/mpeg", new byte[2048]);
        assertTrue(b.fileExists(file.toString()));
        b.openFile(file.toString(), "audio/mpeg");
        Intent open = shadowOf(p.act.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        b.shareFile(file.toString(), "audio/mpeg");
        Intent chooser = shadowOf(p.act.getApplication()).getNextStartedActivity();
        assertEquals(file, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        b.shareText("hi");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(p.act.getApplication()).getNextStartedActivity().getAction());
        assertTrue(b.deleteFile(file.toString()));
        assertFalse(b.fileExists(file.toString()));

        shadowOf(p.act.getApplication()).checkActivities(true);
        b.openFile(file.toString(), "audio/mpeg");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("مفيش تطبيق يفتح الملف ده", ShadowToast.getTextOfLatestToast());
        shadowOf(p.act.getApplication()).checkActivities(false);

        b.openBrowser("https://example.org/");
        assertEquals("https://example.org/", shadowOf(p.act.getApplication()).getNextStartedActivity().getDataString());
        b.notifyFinished("a.mp4", file.toString(), "video/mp4", false, "boom");
        NotificationManager nm = (NotificationManager) p.act.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("فشل التحميل", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("boom", n.extras.getString(Notification.EXTRA_TEXT));

        ((ClipboardManager) p.act.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("l", "copied"));
        assertEquals("copied", b.clipText());
        b.toast("hello");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceInfoVersionAndApiLevel() throws Exception {
        JSONObject info = new JSONObject(p.act.bridge.deviceInfo());
        assertFalse(info.getString("model").isEmpty());
        assertEquals(android.os.Build.VERSION.RELEASE, info.getString("osv"));
        assertTrue(info.getString("screen").matches("\\d+x\\d+"));
        assertEquals("3.0", p.act.bridge.appVersion());
        assertEquals(2, p.act.bridge.apiLevel());
    }

    @Test
    public void libraryListsVideosThenAudio() throws Exception {
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "video/mp4", new byte[100]);
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "a1.mp3", "audio/mpeg", new byte[100]);
        Uri a2 = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "a2.mp3", "audio/mpeg", new byte[100]);
        ContentValues later = new ContentValues();
        later.put(MediaStore.MediaColumns.DATE_ADDED, 4_000_000_000L);
        later.put(MediaStore.MediaColumns.DURATION, 90500);
        p.act.getContentResolver().update(a2, later, null, null);
        JSONArray all = Library.list(p.act);
        assertEquals(all.toString(), 3, all.length());
        assertEquals("video", all.getJSONObject(0).getString("kind"));
        assertEquals("a2.mp3", all.getJSONObject(1).getString("name"));
        assertEquals(90, all.getJSONObject(1).getLong("dur"));
        assertEquals("a1.mp3", all.getJSONObject(2).getString("name"));
    }
}
