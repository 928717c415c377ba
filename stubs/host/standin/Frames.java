// Stand-in for the device's video frame reader (Robolectric's MediaMetadataRetriever has no frames): the
// frame at the asked time is taken from the data source with ffmpeg (a content uri is first copied out
// through the resolver) and decoded as a Bitmap; there is none when the source has no video.
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class Frames {
    private File source, copy;

    @Implementation
    protected void setDataSource(String path) { source = new File(path); }

    @Implementation
    protected void setDataSource(Context ctx, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) { source = new File(uri.getPath()); return; }
        source = copy = File.createTempFile("frames", ".src");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The exact frame for OPTION_CLOSEST, else the sync frame at or before the time. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-nostdin"));
        if (option != MediaMetadataRetriever.OPTION_CLOSEST) cmd.add("-noaccurate_seek");
        if (timeUs > 0) cmd.addAll(List.of("-ss", String.valueOf(timeUs / 1e6)));
        cmd.addAll(List.of("-i", source.getPath(), "-frames:v", "1", "-f", "image2pipe", "-c:v", "png", "-"));
        byte[] png = Extractor.output(cmd);
        return png == null || png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Implementation
    protected Bitmap getFrameAtTime() { return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); }

    @Implementation
    protected void release() { if (copy != null) copy.delete(); }
}
