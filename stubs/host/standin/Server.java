// Stand-in server on loopback for what can't be reached from here. It plays:
// - YouTube (yt/): watch info, playlist pages with a next page, search, thumbnails; the media
//   themselves are plain files (media/), all computed from the media files it is given;
// - plain media files (media/, with HTTP Range; plain/ answers without ranges, slow/ slowly), an HLS playlist
//   (hls/NAME.m3u8 over one segment), an HTML page (page.html) and a refusing link (forbidden/);
// - the app's server: api/transcribe (ffmpeg decodes the posted MP3, Debian's pocketsphinx turns it
//   to text) and api/recognize (a plain stand-in: a small catalogue of clips, matched byte for byte);
// - the notices server: api/notice (the newest notice with an id above "after").
// start() points the app's settings (nazlha.home, nazlha.songs, nazlha.notices) and the NewPipe
// stand-in's (newpipe.youtube) at it.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {
    private static Server instance;
    public final String base;
    private final Map<String, File> media = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> videos = new ConcurrentHashMap<>();
    private final Map<String, List<String>> playlists = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> songs = new ConcurrentHashMap<>();
    private final List<JSONObject> notices = new ArrayList<>();
    /** The headers of the last request to each path. */
    public final Map<String, Headers> seen = new ConcurrentHashMap<>();
    public int pageSize = 2;

    private Server() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.port", 0)), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            try { handle(ex); } catch (Throwable t) { send(ex, 500, "text/plain", String.valueOf(t).getBytes()); }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static synchronized Server start() throws IOException {
        if (instance == null) instance = new Server();
        System.setProperty("nazlha.home", instance.base);
        System.setProperty("nazlha.songs", instance.base + "api/recognize");
        System.setProperty("nazlha.notices", instance.base);
        System.setProperty("newpipe.youtube", instance.base + "yt/");
        return instance;
    }

    /** Serves file at media/NAME (and plain/NAME, hls/NAME.m3u8); returns its URL. */
    public String media(String name, File file) {
        media.put(name, file);
        return base + "media/" + name;
    }

    /** A YouTube video: audio is an M4A file, video maps heights to MP4 files (video only). */
    public String video(String id, String title, File audio, Map<Integer, File> video) throws Exception {
        JSONArray a = new JSONArray(), v = new JSONArray();
        double dur = duration(audio);
        a.put(new JSONObject().put("url", media(id + ".m4a", audio)).put("format", "M4A")
                .put("bitrate", (int) (audio.length() * 8 / Math.max(dur, 1))));
        for (Map.Entry<Integer, File> e : video.entrySet())
            v.put(new JSONObject().put("url", media(id + "_" + e.getKey() + ".mp4", e.getValue()))
                    .put("format", "MPEG_4").put("height", e.getKey()));
        videos.put(id, new JSONObject().put("title", title).put("uploader", "Stand-in")
                .put("duration", Math.round(dur)).put("thumbnail", base + "yt/thumb/" + id + ".jpg")
                .put("audio", a).put("video", v));
        return "https://www.youtube.com/watch?v=" + id;
    }

    public String playlist(String id, String... videoIds) {
        playlists.put(id, Arrays.asList(videoIds));
        return "https://www.youtube.com/playlist?list=" + id;
    }

    public void song(File clip, String title, String artist, String album) throws Exception {
        songs.put(key(Files.readAllBytes(clip.toPath())), new JSONObject().put("title", title)
                .put("artist", artist).put("album", album).put("art", base + "art/" + Math.abs(title.hashCode()) + ".jpg"));
    }

    public synchronized void notice(long id, String title, String body, String link) throws Exception {
        notices.add(new JSONObject().put("id", id).put("title", title).put("body", body).put("link", link));
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        seen.put(path, ex.getRequestHeaders());
        if (path.startsWith("media/") || path.startsWith("plain/") || path.startsWith("slow/")) {
            File f = media.get(path.substring(path.indexOf('/') + 1));
            if (f == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
            file(ex, f, !path.startsWith("plain/"), path.startsWith("slow/"));
        } else if (path.startsWith("hls/") && path.endsWith(".m3u8")) {
            String name = path.substring(4, path.length() - 5);
            File f = media.get(name);
            if (f == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
            double dur = duration(f);
            String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (long) Math.ceil(dur)
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + dur + ",\n" + base + "media/" + name
                    + "\n#EXT-X-ENDLIST\n";
            send(ex, 200, "application/vnd.apple.mpegurl", m3u8.getBytes());
        } else if (path.equals("page.html")) {
            send(ex, 200, "text/html", "<html><head><title>A page</title></head><body>no media</body></html>".getBytes());
        } else if (path.startsWith("forbidden/")) {
            send(ex, 403, "text/plain", "forbidden".getBytes());
        } else if (path.equals("yt/watch")) {
            // Answers with the registered video's fields as JSON, or with 404 and an empty object
            // for an id that was never registered, where YouTube's watch address serves an HTML
            // page.
            JSONObject v = videos.get(String.valueOf(q.get("v")));
            if (v == null) send(ex, 404, "application/json", "{}".getBytes());
            else json(ex, v);
        } else if (path.equals("yt/playlist")) {
            List<String> ids = playlists.get(String.valueOf(q.get("list")));
            if (ids == null) { send(ex, 404, "application/json", "{}".getBytes()); return; }
            // Pages hold pageSize items, 2 unless changed, and are picked by a page number rather
            // than a continuation token. Five ids give pages 0 and 1 with two items each, then
            // page 2 with one item and an empty next. A page past the end, such as 5 (from 10, to
            // 5), gives an empty list. YouTube gives far more videos per page.
            int page = Integer.parseInt(q.getOrDefault("page", "0"));
            int from = page * pageSize, to = Math.min(ids.size(), from + pageSize);
            json(ex, new JSONObject().put("items", items(ids.subList(Math.min(from, to), to)))
                    .put("next", to < ids.size() ? base + "yt/playlist?list=" + q.get("list") + "&page=" + (page + 1) : ""));
        } else if (path.equals("yt/results")) {
            // Matches a lowercase substring against the registered titles, in map order, as one
            // page with no next link, unlike YouTube's ranked and paged results.
            String term = String.valueOf(q.get("search_query")).toLowerCase();
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, JSONObject> e : videos.entrySet())
                if (e.getValue().optString("title").toLowerCase().contains(term)) ids.add(e.getKey());
            json(ex, new JSONObject().put("items", items(ids)));
        } else if (path.equals("api/transcribe") || path.equals("api/recognize")) {
            byte[] clip = ex.getRequestBody().readAllBytes();
            File wav = decode(clip);
            if (wav == null) { json(ex, new JSONObject().put("ok", false).put("message", "الصوت فاضي أو مش مفهوم")); return; }
            try {
                if (path.equals("api/transcribe")) json(ex, new JSONObject().put("ok", true).put("text", run(
                        "pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null").trim()));
                else {
                    // The lookup key is the SHA-256 of the posted bytes, so the same song
                    // re-encoded or cut differently is not found. A real recognition service
                    // matches by the sound.
                    JSONObject song = songs.get(key(clip));
                    json(ex, song == null ? new JSONObject().put("ok", true).put("found", false)
                            : new JSONObject(song.toString()).put("ok", true).put("found", true));
                }
            } finally { wav.delete(); }
        } else if (path.equals("api/notice")) {
            long after = Long.parseLong(q.getOrDefault("after", "0"));
            JSONObject newest = new JSONObject();
            synchronized (this) {
                for (JSONObject n : notices)
                    if (n.getLong("id") > after && n.getLong("id") > newest.optLong("id")) newest = n;
            }
            json(ex, newest);
        } else if (path.startsWith("yt/thumb/") || path.startsWith("art/")) {
            // Every thumbnail and cover path gets the same four-byte image body with status 200,
            // whether or not its id was ever registered.
            send(ex, 200, "image/jpeg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private JSONArray items(List<String> ids) throws Exception {
        JSONArray out = new JSONArray();
        for (String id : ids) {
            JSONObject v = videos.get(id);
            out.put(new JSONObject().put("type", "stream").put("url", "https://www.youtube.com/watch?v=" + id)
                    .put("title", v == null ? id : v.optString("title")).put("uploader", "Stand-in")
                    .put("duration", v == null ? 0 : v.optLong("duration")).put("views", 0)
                    .put("thumbnail", base + "yt/thumb/" + id + ".jpg"));
        }
        return out;
    }

    /**
     * Sends a file, honouring "Range: bytes=a-b" with 206 and Content-Range when ranges is on; slow
     * sends 64 KiB a second.
     */
    private static void file(HttpExchange ex, File f, boolean ranges, boolean slow) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = ranges && range != null && range.startsWith("bytes=");
        if (partial) {
            String[] r = range.substring(6).split("-", -1);
            if (!r[0].isEmpty()) from = Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(len - 1, Long.parseLong(r[1]));
            if (from > to) { ex.getResponseHeaders().set("Content-Range", "bytes */" + len); send(ex, 416, "text/plain", new byte[0]); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        if (ranges) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", type(f.getName()));
        long n = to - from + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, n == 0 ? -1 : n);
        if ("HEAD".equals(ex.getRequestMethod())) { ex.close(); return; }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(from);
            byte[] b = new byte[slow ? 16384 : 65536];
            while (n > 0) {
                if (slow) try { Thread.sleep(250); } catch (InterruptedException e) { return; }
                int r = raf.read(b, 0, (int) Math.min(b.length, n));
                if (r < 0) break;
                os.write(b, 0, r);
                n -= r;
            }
        } catch (IOException ignored) {
            // the client closed early
        }
    }

    private static final Map<String, String> TYPES = Map.of("mp4", "video/mp4", "m4a", "audio/mp4", "mp3", "audio/mpeg",
            "webm", "video/webm", "ts", "video/mp2t", "wav", "audio/wav", "jpg", "image/jpeg", "png", "image/png");

    private static String type(String name) {
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String key(byte[] clip) throws Exception {
        return new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(clip)).toString(16);
    }

    /** The clip as 16 kHz mono WAV, or null when it is empty or ffmpeg can't decode it. */
    private static File decode(byte[] clip) throws Exception {
        if (clip.length == 0) return null;
        File in = File.createTempFile("clip", ".in"), wav = File.createTempFile("clip", ".wav");
        try {
            Files.write(in.toPath(), clip);
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", in.getPath(), "-ar", "16000", "-ac", "1",
                    "-f", "wav", wav.getPath()).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() == 0 && wav.length() > 44) return wav;
            wav.delete();
            return null;
        } finally { in.delete(); }
    }

    private static double duration(File f) throws Exception {
        String out = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()).trim();
        return out.isEmpty() || out.equals("N/A") ? 0 : Double.parseDouble(out);
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out;
        try (InputStream in = p.getInputStream()) { out = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return out;
    }
}
