// Stand-in for the device's media muxer (Robolectric's writes the raw samples back to back, not an MP4):
// it keeps, for each added track, the file and stream it came from (the format's Extractor.SOURCE and
// Extractor.STREAM), and on stop() writes the MP4 at its path with ffmpeg, copying each added track from
// its source without re-encoding.
package standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class Muxer {
    private String path;
    private final List<MediaFormat> tracks = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) { this.path = path; }

    @Implementation
    protected int addTrack(MediaFormat format) {
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {}

    /** The samples are the source's own packets, which stop() copies whole. */
    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {}

    @Implementation
    protected void stop() {
        List<String> inputs = new ArrayList<>(), maps = new ArrayList<>(), cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-nostdin", "-y"));
        for (MediaFormat f : tracks) {
            String source = f.getString(Extractor.SOURCE);
            if (!inputs.contains(source)) inputs.add(source);
            maps.addAll(List.of("-map", inputs.indexOf(source) + ":" + f.getInteger(Extractor.STREAM)));
        }
        for (String in : inputs) cmd.addAll(List.of("-i", in));
        cmd.addAll(maps);
        cmd.addAll(List.of("-c", "copy", "-f", "mp4", path));
        if (Extractor.output(cmd) == null) throw new IllegalStateException("ffmpeg could not write " + path);
    }

    @Implementation
    protected void release() {}
}
