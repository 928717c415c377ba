// Stand-in for the device's MediaStore where Robolectric's own media provider falls short: it hands
// every call to Robolectric's FakeMediaProvider, but lets a video be inserted under Download/, as a
// device does (the fake allows videos only under DCIM, Movies and Pictures), keeps each collection's
// query to its own kind of media, and answers the two
// calls the fake lacks: get_media_uri (a media uri is its own) and create_delete_request (the
// device asks the user in a screen of its own; here confirm() stands for the user's yes and deletes
// the asked items). register() installs it.
package standin;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.fakes.FakeMediaProvider;

public class Media extends ContentProvider {
    private static FakeMediaProvider fake;

    public static void register() {
        fake = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues v) {
        String dir = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String mime = String.valueOf(v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        if (dir == null || !dir.startsWith("Download") || !mime.startsWith("video")) return fake.insert(uri, v);
        ContentValues moved = new ContentValues(v);
        moved.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/");
        Uri item = fake.insert(uri, moved);
        ContentValues back = new ContentValues();
        back.put(MediaStore.MediaColumns.RELATIVE_PATH, dir.endsWith("/") ? dir : dir + "/");
        if (item != null) fake.update(item, back, null, null);
        return item;
    }

    /** The items of the last delete request. */
    private static final List<Uri> asked = new ArrayList<>();

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (MediaStore.GET_MEDIA_URI_CALL.equals(method)) {
            Uri u = extras.getParcelable(MediaStore.EXTRA_URI);
            out.putParcelable(MediaStore.EXTRA_URI, MediaStore.AUTHORITY.equals(u.getAuthority()) ? u : null);
        } else if (MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) {
            ClipData items = extras.getParcelable("clip_data");
            asked.clear();
            for (int i = 0; i < items.getItemCount(); i++) asked.add(items.getItemAt(i).getUri());
            out.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent("standin.media.CONFIRM_DELETE"), PendingIntent.FLAG_IMMUTABLE));
        } else {
            return fake.call(method, arg, extras);
        }
        return out;
    }

    /** The user's yes to the last delete request. */
    public static void confirm(Context ctx) {
        for (Uri u : asked) ctx.getContentResolver().delete(u, null, null);
    }

    /** A collection's query sees only its own kind of media, as on a device (the fake returns all). */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        String path = String.valueOf(uri.getPath());
        String kind = path.endsWith("/images/media") ? "image" : path.endsWith("/audio/media") ? "audio"
                : path.endsWith("/video/media") ? "video" : null;
        String own = MediaStore.MediaColumns.MIME_TYPE + " LIKE '" + kind + "/%'";
        return fake.query(uri, p, kind == null ? s : s == null ? own : "(" + s + ") AND " + own, a, o);
    }

    @Override public Cursor query(Uri uri, String[] p, Bundle args, CancellationSignal c) { return fake.query(uri, p, args, c); }

    @Override public String getType(Uri uri) { return fake.getType(uri); }

    @Override public int delete(Uri uri, String s, String[] a) { return fake.delete(uri, s, a); }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return fake.update(uri, v, s, a); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return fake.openFile(uri, mode);
    }
}
