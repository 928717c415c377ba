// Stand-in for the device's media extractor (Robolectric's MediaExtractor knows only the tracks that a
// test registers): setDataSource reads the file's streams and packets with ffprobe. Each track's format
// carries the stream's MIME type and its size or rate, and where it came from (SOURCE, STREAM, which
// standin.Muxer reads); the samples of the selected tracks are the file's real packets, read from their
// place in the file.
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class Extractor {
    static final String SOURCE = "source-path", STREAM = "source-stream";
    private static final Map<String, String> MIME = Map.of("h264", "video/avc", "hevc", "video/hevc",
            "vp9", "video/x-vnd.on2.vp9", "av1", "video/av01", "aac", "audio/mp4a-latm", "opus", "audio/opus",
            "mp3", "audio/mpeg", "vorbis", "audio/vorbis");
    private String path;
    private final List<MediaFormat> tracks = new ArrayList<>();
    /** {stream, time in µs, size, position, key} of each packet, in the file's order */
    private final List<long[]> packets = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int at;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        byte[] out = output(List.of("ffprobe", "-v", "error", "-show_entries", "stream=index,codec_type,codec_name,"
                + "width,height,sample_rate,channels:packet=stream_index,pts_time,size,pos,flags", "-of", "json", path));
        try {
            JSONObject probe = new JSONObject(new String(out == null ? new byte[0] : out, StandardCharsets.UTF_8));
            JSONArray streams = probe.getJSONArray("streams"), list = probe.optJSONArray("packets");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                String type = s.optString("codec_type"), mime = MIME.getOrDefault(s.optString("codec_name"), type + "/" + s.optString("codec_name"));
                MediaFormat f = "video".equals(type) ? MediaFormat.createVideoFormat(mime, s.optInt("width"), s.optInt("height"))
                        : "audio".equals(type) ? MediaFormat.createAudioFormat(mime, s.optInt("sample_rate"), s.optInt("channels"))
                        : new MediaFormat();
                f.setString(MediaFormat.KEY_MIME, mime);
                f.setString(SOURCE, path);
                f.setInteger(STREAM, s.getInt("index"));
                tracks.add(f);
            }
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                String flags = p.optString("flags");
                if (flags.contains("D")) continue;
                packets.add(new long[]{p.getInt("stream_index"), Math.round(p.optDouble("pts_time", 0) * 1e6),
                        p.getLong("size"), p.optLong("pos", -1), flags.contains("K") ? 1 : 0});
            }
        } catch (JSONException e) {
            throw new IOException("no media in " + path);
        }
        this.path = path;
        at = packets.size();
    }

    @Implementation
    protected int getTrackCount() { return tracks.size(); }

    @Implementation
    protected MediaFormat getTrackFormat(int index) { return tracks.get(index); }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
        at = next(-1);
    }

    @Implementation
    protected long getSampleTime() { return at < packets.size() ? packets.get(at)[1] : -1; }

    @Implementation
    protected int getSampleFlags() {
        return at < packets.size() && packets.get(at)[4] == 1 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buf, int offset) {
        if (at >= packets.size()) return -1;
        long[] p = packets.get(at);
        byte[] b = new byte[(int) p[2]];
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(p[3]);
            f.readFully(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        buf.put(offset, b);
        buf.limit(offset + b.length);
        buf.position(offset);
        return b.length;
    }

    @Implementation
    protected boolean advance() {
        at = next(at);
        return at < packets.size();
    }

    private int next(int from) {
        int i = from + 1;
        while (i < packets.size() && !selected.contains((int) packets.get(i)[0])) i++;
        return i;
    }

    /** What the command writes to its standard output, or null when it fails. */
    static byte[] output(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            return p.waitFor() == 0 ? out : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
