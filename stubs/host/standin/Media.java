// Stand-in for the device's MediaStore where Robolectric's own media provider falls short: it hands
// every call to Robolectric's FakeMediaProvider, but lets a video be inserted under Download/, as a
// device does (the fake allows videos only under DCIM, Movies and Pictures). register() installs it.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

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

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return fake.query(uri, p, s, a, o); }

    @Override public Cursor query(Uri uri, String[] p, Bundle args, CancellationSignal c) { return fake.query(uri, p, args, c); }

    @Override public String getType(Uri uri) { return fake.getType(uri); }

    @Override public int delete(Uri uri, String s, String[] a) { return fake.delete(uri, s, a); }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return fake.update(uri, v, s, a); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return fake.openFile(uri, mode);
    }
}
