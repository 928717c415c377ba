// Stand-in for youtubedl-android (its engine, an Android build of Python and ffmpeg, can't run on
// this host). Each request runs Debian's yt-dlp as a real process, one per process id so that it can
// be destroyed; progress is read from yt-dlp's "[download]  42.0% ... ETA 00:05" lines, and a
// non-zero exit is raised as YoutubeDLException with yt-dlp's message.
package com.yausername.youtubedl_android;

import android.content.Context;

import com.yausername.youtubedl_android.mapper.VideoInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public final class YoutubeDL {
    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static final Pattern PROGRESS =
            Pattern.compile("\\[download\\]\\s+([\\d.]+)%.*?(?:ETA\\s+(?:(\\d+):)?(\\d+):(\\d+))?\\s*$");
    private final Map<String, Process> processes = new ConcurrentHashMap<>();
    private boolean initialized;

    private YoutubeDL() {}

    public static YoutubeDL getInstance() { return INSTANCE; }

    /**
     * The context is ignored and nothing is unpacked: this only checks that the yt-dlp on the PATH
     * answers --version. The library's init installs its bundled Python and yt-dlp into the app's
     * storage.
     */
    public synchronized void init(Context context) throws YoutubeDLException {
        if (initialized) return;
        YoutubeDLResponse r = run(new YoutubeDLRequest("--version"), null, null);
        if (r.getExitCode() != 0) throw new YoutubeDLException("yt-dlp failed to start");
        initialized = true;
    }

    public VideoInfo getInfo(YoutubeDLRequest request) throws YoutubeDLException {
        request.addOption("--dump-json");
        YoutubeDLResponse r = execute(request, null, null);
        try {
            String out = r.getOut().trim();
            return new VideoInfo(new JSONObject(out.substring(out.lastIndexOf("\n{") + 1)));
        } catch (Exception e) {
            throw new YoutubeDLException("unreadable video info");
        }
    }

    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId,
                                     Function3<Float, Long, String, Unit> callback) throws YoutubeDLException {
        YoutubeDLResponse r = run(request, processId, callback);
        if (r.getExitCode() != 0) {
            String err = r.getErr().trim();
            int last = err.lastIndexOf("ERROR:");
            throw new YoutubeDLException(last >= 0 ? err.substring(last) : err);
        }
        return r;
    }

    public boolean destroyProcessById(String id) {
        Process p = processes.remove(id);
        if (p == null) return false;
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
        return true;
    }

    private YoutubeDLResponse run(YoutubeDLRequest request, String processId,
                                  Function3<Float, Long, String, Unit> callback) throws YoutubeDLException {
        List<String> cmd = request.buildCommand();
        cmd.add(0, "yt-dlp");
        Process p;
        try {
            p = new ProcessBuilder(cmd).start();
        } catch (java.io.IOException e) {
            throw new YoutubeDLException(e);
        }
        if (processId != null) processes.put(processId, p);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
        errReader.start();
        StringBuilder out = new StringBuilder(), line = new StringBuilder();
        try (InputStream in = p.getInputStream()) {
            int c;
            while ((c = in.read()) >= 0) {
                out.append((char) c);
                if (c != '\r' && c != '\n') { line.append((char) c); continue; }
                Matcher m = PROGRESS.matcher(line);
                if (callback != null && m.find()) {
                    long eta = m.group(4) == null ? -1 : Long.parseLong(m.group(3)) * 60 + Long.parseLong(m.group(4))
                            + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600);
                    callback.invoke(Float.parseFloat(m.group(1)), eta, line.toString());
                }
                line.setLength(0);
            }
            int code = p.waitFor();
            errReader.join();
            return new YoutubeDLResponse(code, new String(out.toString().getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } catch (java.io.IOException | InterruptedException e) {
            throw new YoutubeDLException(e);
        } finally {
            if (processId != null) processes.remove(processId, p);
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        try (in) { in.transferTo(out); } catch (java.io.IOException ignored) {}
    }
}
