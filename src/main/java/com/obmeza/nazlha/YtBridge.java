/*
 * Exposes methods to a WebView's JavaScript that resolve YouTube URLs through the NewPipe
 * extractor, fetch audio and video-only streams into per-job cache files, merge them into one MP4
 * with MediaMuxer, and copy the result into the public Downloads folder. Every job is keyed by a
 * posId string that names its cache files and tags each message sent back to the page. Progress
 * travels through prog, progEv and ev as JavaScript posted to the WebView's thread, and the posId
 * entry points finish through done. NewPipe must be initialized via ensure before extraction; the
 * constructor starts that in the background and each worker calls it again.
 */
package com.obmeza.nazlha;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.VideoStream;

/** JavaScript bridge that resolves and downloads YouTube videos, audio and
 * playlists through NewPipe and reports progress back to the WebView. */
public class YtBridge {
    /**
     * Every callback is posted to this WebView, and its context supplies the cache directory,
     * content resolver and toasts.
     */
    protected final WebView web;
    public YtBridge(WebView web) {
        this.web = web;
        // Initialization runs off the calling thread; workers still call ensure themselves because
        // this thread may not have finished yet.
        new Thread(YtBridge::ensure).start();
    }

    /**
     * Guarded by the class monitor through synchronized ensure, and set only after init returns
     * normally, so a failed init is attempted again on the next ensure call.
     */
    private static boolean inited;
    static synchronized void ensure() {
        try {
            if (!inited) {
                // Any Throwable from init is swallowed here; inited stays false.
                org.schabi.newpipe.extractor.NewPipe.init(new OkDownloader());
                inited = true;
            }
        } catch (Throwable ignored) {}
    }

    /** Report a progress message both to the legacy __nazlhaProg callback
     * AND (as a "msg" event) to the per-job event bus. */
    private void prog(final String key, final String msg) {
        // The existence check skips the call when the page has not defined the callback, and quote
        // turns key and msg into escaped JavaScript string literals so quotes in video titles
        // cannot break the script.
        final String js = "window.__nazlhaProg && window.__nazlhaProg(" + JSONObject.quote(key)
                + "," + JSONObject.quote(msg) + ")";
        // evaluateJavascript must run on the WebView's thread, so posting lets background workers
        // call this.
        web.post(() -> web.evaluateJavascript(js, null));
        // The same text is mirrored to the event bus as a "msg" event; JSON errors are ignored.
        try { ev(key, new JSONObject().put("state", "msg").put("text", msg)); }
        catch (Exception ignored) {}
    }

    /** Push a structured event to __nzEv(posId, evt). Overridable by subclasses. */
    protected void ev(final String key, final JSONObject evt) {
        // evt.toString() is spliced in as an object literal, which works because JSON text is a
        // valid JavaScript expression.
        final String js = "window.__nzEv && window.__nzEv(" + JSONObject.quote(key) + ","
                + evt.toString() + ")";
        web.post(() -> web.evaluateJavascript(js, null));
    }

    /** Report live transfer progress as a structured "prog" event. */
    protected void progEv(final String key, final long got, final long total, final double bps) {
        try {
            // pct is an integer percent computed in long arithmetic, e.g. got 3,000,000 of total
            // 12,000,000 gives 25; a total of zero or below gives 0 instead of dividing by zero.
            ev(key, new JSONObject()
                    .put("state", "prog")
                    .put("pct", total > 0 ? (int) (got * 100 / total) : 0)
                    .put("speed", fmtSpeed(bps))
                    .put("bps", bps));
        } catch (Exception ignored) {}
    }

    /** Report a finished (or failed) job to BOTH the legacy __nazlhaYt
     * callback and, as a terminal "end"/"err" event, to the event bus. */
    protected void done(final String key, final JSONObject resObj) {
        // Translate the finished/error object into the event-bus shape.
        try {
            // optBoolean yields false when "ok" is absent, so such an object is reported as an
            // "err" event, with a fixed fallback text when no message is present.
            if (resObj.optBoolean("ok")) {
                ev(key, new JSONObject()
                        .put("state", "end")
                        .put("saved", resObj.optString("saved"))
                        .put("note", resObj.optString("note")));
            } else {
                ev(key, new JSONObject()
                        .put("state", "err")
                        .put("msg", resObj.optString("message", "حصلت مشكلة")));
            }
        } catch (Exception ignored) {}

        // Unlike prog and ev, this call has no existence check, so the page is expected to define
        // __nazlhaYt.
        final String js = "window.__nazlhaYt(" + JSONObject.quote(key) + "," + resObj.toString() + ")";
        web.post(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Compares canonical paths and requires the file's parent to be exactly dir, so a name built
     * from a page-supplied posId that contains a separator is rejected; e.g. posId "../x" gives
     * "v../x.tmp", whose parent resolves to dir/v.. rather than dir.
     */
    private static File cacheFile(File dir, String name) throws java.io.IOException {
        File f = new File(dir, name);
        if (!dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
            throw new java.io.IOException("invalid job id");
        }
        return f;
    }

    /**
     * Null or blank input becomes "youtube"; each of \ / : * ? " < > | becomes an underscore, then
     * the ends are trimmed, e.g. "a/b: c " becomes "a_b_ c"; non-blank input can never trim to
     * empty.
     */
    private static String clean(String s) {
        if (s == null || s.trim().isEmpty()) return "youtube";
        return s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * Lets the page check that the bridge object has been injected.
     */
    @JavascriptInterface public boolean available() { return true; }

    @JavascriptInterface
    public void download(final String url, final String name) {
        // Runs on the WebView's UI thread because Toast needs a looper thread; the system
        // DownloadManager performs the transfer, so no progress events or done call are produced.
        web.post(() -> {
            try {
                Context ctx = web.getContext();
                String title = clean(name);
                android.app.DownloadManager.Request r = new android.app.DownloadManager.Request(android.net.Uri.parse(url));
                r.setTitle(title);
                r.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The cleaned name is the whole destination file name in public Downloads, so any
                // extension must already be part of it.
                r.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, title);
                // googlevideo.com URLs get the same desktop browser User-Agent that the other
                // fetches here send.
                if (url.contains("googlevideo.com")) {
                    r.addRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
                }
                android.app.DownloadManager dm = (android.app.DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) dm.enqueue(r);
                Toast.makeText(ctx, "بدأ التحميل: " + title, Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                // Only the exception's simple class name is shown to the user.
                Toast.makeText(web.getContext(), "فشل بدء التحميل: " + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public void resolve(final String posId, final String url, final String mode, final String quality) {
        // Does not download anything: it reports the direct URL of the best M4A audio stream plus
        // a suggested ".m4a" file name as a one-item "items" array through done.
        new Thread(() -> {
            JSONObject resObj = new JSONObject();
            try {
                ensure();
                StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, url);
                AudioStream a = bestAudio(info);
                if (a == null) throw new Exception("no audio");
                JSONArray arr = new JSONArray();
                arr.put(new JSONObject().put("url", a.getContent()).put("filename", clean(info.getName()) + ".m4a"));
                resObj.put("ok", true).put("items", arr);
            } catch (Throwable t) {
                try { resObj.put("ok", false).put("message", "تعذّر استخراج الفيديو من يوتيوب: " + t.getClass().getName() + " - " + t.getMessage()); } catch (Exception ig) {}
            }
            done(posId, resObj);
        }).start();
    }

    @JavascriptInterface
    public void downloadVideo(final String posId, final String url, final String quality) {
        // Any mode other than "audio" takes the video path in doOne, so this is downloadYt fixed
        // to video.
        downloadYt(posId, url, "video", quality);
    }

    @JavascriptInterface
    public void downloadYt(final String posId, final String url, final String mode, final String quality) {
        new Thread(() -> {
            JSONObject resObj = new JSONObject();
            try {
                // Empty prefix because a single video has no "(i/n)" counter in its messages.
                String saved = doOne(posId, url, mode, quality, "");
                resObj.put("ok", true).put("saved", saved);
            } catch (Throwable t) {
                try { resObj.put("ok", false).put("message", "تعذّر تحميل يوتيوب: " + t.getClass().getName() + " - " + t.getMessage()); } catch (Exception ig) {}
            }
            done(posId, resObj);
        }).start();
    }

    @JavascriptInterface
    public void downloadPlaylist(final String posId, final String url, final String mode, final String quality) {
        new Thread(() -> {
            JSONObject resObj = new JSONObject();
            try {
                // playlistBlocking fills resObj itself, including ok=false when nothing was saved;
                // an exception here instead overwrites ok and sets message.
                playlistBlocking(posId, url, mode, quality, resObj);
            } catch (Throwable t) {
                try { resObj.put("ok", false).put("message", "تعذّر جلب القايمة: " + t.getClass().getName() + " - " + t.getMessage()); } catch (Exception ig) {}
            }
            done(posId, resObj);
        }).start();
    }

    /** The actual playlist work. Populates {@code resObj} with
     * ok/saved/failed/message/note. Blocks, so call it from a background thread only. */
    protected void playlistBlocking(String posId, String url, String mode, String quality, JSONObject resObj) throws Exception {
        ensure();
        prog(posId, "بنجيب قايمة التشغيل...");
        // The first page comes with getInfo; further pages are followed through next-page tokens
        // below.
        PlaylistInfo pi = PlaylistInfo.getInfo(ServiceList.YouTube, url);
        List<StreamInfoItem> vids = new ArrayList<>(pi.getRelatedItems());
        Page pg = pi.getNextPage();
        // The 300 limit is checked before each fetch, so the list can exceed it by up to one page,
        // e.g. 290 items plus a 100-item page ends at 390.
        while (pg != null && Page.isValid(pg) && vids.size() < 300) {
            ListExtractor.InfoItemsPage<StreamInfoItem> more =
                    PlaylistInfo.getMoreItems(ServiceList.YouTube, url, pg);
            vids.addAll(more.getItems());
            pg = more.getNextPage();
        }
        int total = vids.size(), ok = 0, fail = 0;
        String lastErr = "";
        // Videos download one after another under the same posId, so doOne reuses the same cache
        // file names (deleted in its finally) and every event goes to one key; the "(3/40) "
        // prefix marks only text messages, not "prog" events.
        for (int i = 0; i < total; i++) {
            String pre = "(" + (i + 1) + "/" + total + ") ";
            try {
                // A failed video is counted and the loop continues; only the most recent error
                // text is kept.
                doOne(posId, vids.get(i).getUrl(), mode, quality, pre);
                ok++;
            } catch (Throwable t) { fail++; lastErr = t.getClass().getSimpleName() + ": " + t.getMessage(); }
        }
        // ok is true when at least one video saved, e.g. 38 of 40 gives saved "38 من 40", failed 2
        // and a note; an empty playlist gives total 0, ok false and a message with an empty error
        // text.
        resObj.put("ok", ok > 0).put("saved", ok + " من " + total).put("failed", fail);
        if (ok == 0) resObj.put("message", "فشل تحميل القايمة: " + lastErr);
        else if (fail > 0) resObj.put("note", fail + " فيديو فشلوا (آخر خطأ: " + lastErr + ")");
    }

    /**
     * Considers only URL-delivered M4A streams with content, picks the highest average bitrate
     * (strict comparison keeps the first on ties), and returns null when none qualify.
     */
    private static AudioStream bestAudio(StreamInfo info) {
        AudioStream best = null;
        for (AudioStream s : info.getAudioStreams()) {
            if (s.isUrl() && s.getContent() != null && s.getFormat() == MediaFormat.M4A) {
                if (best == null || s.getAverageBitrate() > best.getAverageBitrate()) best = s;
            }
        }
        return best;
    }

    /**
     * Cache names are the posId with prefix v, a or o; the finally block deletes all three on
     * success and failure alike. Returns the file name saved to Downloads.
     */
    protected String doOne(String posId, String url, String mode, String quality, String pre) throws Exception {
        ensure();
        Context ctx = web.getContext();
        File vpart = cacheFile(ctx.getCacheDir(), "v" + posId + ".tmp");
        File apart = cacheFile(ctx.getCacheDir(), "a" + posId + ".tmp");
        File out = cacheFile(ctx.getCacheDir(), "o" + posId + ".mp4");
        try {
            prog(posId, pre + "بنجيب بيانات الفيديو...");
            StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, url);
            String title = clean(info.getName());
            // Title, first thumbnail and duration go out as an "info" event; failures building it
            // are ignored so they never abort the download.
            try {
                JSONObject ei = new JSONObject().put("state", "info").put("title", info.getName());
                String th = info.getThumbnails().isEmpty() ? "" : info.getThumbnails().get(0).getUrl();
                ei.put("thumb", th);
                try { ev(posId, ei.put("dur", info.getDuration())); } catch (Exception ignoredDurEx) {}
            } catch (Exception ignoredEx) {}

            AudioStream a = bestAudio(info);
            if (a == null) throw new Exception("no m4a audio stream");
            // The audio length is fetched in both modes because the video path sizes its combined
            // meter from it.
            long aTotal = Fetcher.totalLen(a.getContent(), "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");

            if ("audio".equals(mode)) {
                // The meter's callback forwards bytes received, total and speed to progEv.
                Fetcher.Meter meter = new Fetcher.Meter(aTotal, (g, t, s) -> progEv(posId, g, t, s));
                Fetcher.fetch(a.getContent(), apart, aTotal, "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0", meter);
                String saved = title + ".m4a";
                // saveToDownloads stores the saved URI in LAST_URI on this same thread, so reading
                // it right after gives this file's URI; String.valueOf turns an unset value into
                // "null".
                saveToDownloads(apart, saved, "audio/mp4");
                try {
                    ev(posId, new JSONObject()
                            .put("state", "done").put("file", saved)
                            .put("uri", String.valueOf(LAST_URI.get())).put("mime", "audio/mp4"));
                } catch (Exception ignored) {}
                return saved;
            }

            // Non-digits are stripped, e.g. "720p" gives 720; a null or digit-free quality keeps
            // 1080, and anything above is capped, so "1440p" gives 1080.
            int want = 1080;
            try { want = Integer.parseInt(quality.replaceAll("\\D", "")); } catch (Exception ignored) {}
            if (want > 1080) want = 1080;
            VideoStream vbest = null, vlow = null;
            // Only MPEG-4 video-only URL streams count: vbest is the tallest not above want, vlow
            // the shortest overall. With heights 360, 720, 1080 and want 480, vbest is 360; with
            // want 240 none qualify and vlow 360 is used.
            for (VideoStream s : info.getVideoOnlyStreams()) {
                if (!s.isUrl() || s.getContent() == null || s.getFormat() != MediaFormat.MPEG_4) continue;
                if (vlow == null || s.getHeight() < vlow.getHeight()) vlow = s;
                if (s.getHeight() <= want && (vbest == null || s.getHeight() > vbest.getHeight())) vbest = s;
            }
            if (vbest == null) vbest = vlow;
            if (vbest == null) throw new Exception("no mp4 video-only stream");
            long vTotal = Fetcher.totalLen(vbest.getContent(), "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
            int vh = vbest.getHeight();
            // One meter spans video then audio, so the percent runs from 0 to 100 across both
            // fetches in that order.
            Fetcher.Meter meter = new Fetcher.Meter(vTotal + aTotal, (g, t, s) -> progEv(posId, g, t, s));

            Fetcher.fetch(vbest.getContent(), vpart, vTotal, "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0", meter);
            Fetcher.fetch(a.getContent(), apart, aTotal, "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0", meter);
            prog(posId, pre + "بندمج الصوت مع الفيديو...");
            mux(vpart, apart, out);
            // The name carries the height actually fetched, e.g. "Title 720p.mp4", which can be
            // lower than requested.
            String saved = title + " " + vh + "p.mp4";
            saveToDownloads(out, saved, "video/mp4");
            try {
                ev(posId, new JSONObject()
                        .put("state", "done").put("file", saved)
                        .put("uri", String.valueOf(LAST_URI.get())).put("mime", "video/mp4"));
            } catch (Exception ignored) {}
            return saved;
        } finally {
            vpart.delete(); apart.delete(); out.delete();
        }
    }

    /**
     * Copies the first video track of one file and the first audio track of the other into a new
     * MP4 without re-encoding; both tracks must be added before start.
     */
    private static void mux(File video, File audio, File dst) throws Exception {
        MediaMuxer mux = new MediaMuxer(dst.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaExtractor ve = new MediaExtractor(); ve.setDataSource(video.getAbsolutePath());
        MediaExtractor ae = new MediaExtractor(); ae.setDataSource(audio.getAbsolutePath());

        int vt = -1, at = -1;
        for (int i = 0; i < ve.getTrackCount(); i++) {
            if (ve.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME).startsWith("video/")) { vt = i; break; }
        }
        for (int i = 0; i < ae.getTrackCount(); i++) {
            if (ae.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME).startsWith("audio/")) { at = i; break; }
        }
        if (vt < 0 || at < 0) throw new Exception("tracks not found");

        ve.selectTrack(vt);
        ae.selectTrack(at);
        int dv = mux.addTrack(ve.getTrackFormat(vt));
        int da = mux.addTrack(ae.getTrackFormat(at));
        mux.start();

        // Each sample is read whole into this one 4 MiB buffer, reused on every iteration.
        ByteBuffer buf = ByteBuffer.allocate(4 << 20);
        android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
        // getSampleTime is negative when no sample is available, so an empty track starts out
        // finished.
        boolean videoDone = ve.getSampleTime() < 0, audioDone = ae.getSampleTime() < 0;
        // Interleave samples from both tracks in presentation-time order.
        while (!videoDone || !audioDone) {
            // Writes whichever track's next sample is earlier, ties going to video; once one track
            // ends the other drains, e.g. video at 33366 µs and audio at 23219 µs writes audio
            // first.
            boolean fromV = !videoDone && (audioDone || ve.getSampleTime() <= ae.getSampleTime());
            MediaExtractor src = fromV ? ve : ae;
            buf.clear();
            int sz = src.readSampleData(buf, 0);
            // A negative size marks the end of that track's samples.
            if (sz < 0) { if (fromV) videoDone = true; else audioDone = true; continue; }
            info.offset = 0; info.size = sz;
            info.presentationTimeUs = src.getSampleTime();
            // Only the sync-sample flag is carried over, as the key-frame flag.
            info.flags = (src.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            mux.writeSampleData(fromV ? dv : da, buf, info);
            src.advance();
            // Checking after advance ends a track without needing one more failed read.
            if (src.getSampleTime() < 0) { if (fromV) videoDone = true; else audioDone = true; }
        }
        mux.stop(); mux.release(); ve.release(); ae.release();
    }

    /**
     * Thread-local because each job runs on its own thread; it holds the URI string from that
     * thread's latest saveToDownloads.
     */
    static final ThreadLocal<String> LAST_URI = new ThreadLocal<>();

    void saveToDownloads(File f, String name, String mime) throws Exception {
        Context ctx = web.getContext();
        // API 29 and up insert into MediaStore Downloads with a relative path; older versions
        // write the file directly and leave LAST_URI empty.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri u = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            try (OutputStream os = ctx.getContentResolver().openOutputStream(u);
                 java.io.FileInputStream in = new java.io.FileInputStream(f)) { copy(in, os); }
            LAST_URI.set(u.toString());
        } else {
            File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
            // Creates the Downloads directory if absent; FileOutputStream truncates any existing
            // file of the same name.
            dst.getParentFile().mkdirs();
            try (java.io.FileOutputStream os = new java.io.FileOutputStream(dst);
                 java.io.FileInputStream in = new java.io.FileInputStream(f)) { copy(in, os); }
            LAST_URI.set("");
        }
    }

    /**
     * Copies in 64 KiB blocks until read returns zero or less; closing both streams is left to the
     * callers' try-with-resources.
     */
    private static void copy(java.io.InputStream in, OutputStream os) throws Exception {
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) os.write(b, 0, n);
    }

    /** Speed shown in binary megabytes/sec (bytes divided by 1024*1024). */
    static String fmtSpeed(double bps) {
        // Locale.US fixes the decimal point, e.g. 2,621,440 bytes per second gives "2.5 MB/s".
        return String.format(java.util.Locale.US, "%.1f MB/s", bps / (1024.0 * 1024.0));
    }

    /**
     * Requests only bytes 0-1 and reads the total after the slash in Content-Range, e.g. "bytes
     * 0-1/5242880" gives 5242880; without that header it throws with the HTTP status.
     */
    private static long totalLen(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
        c.setRequestProperty("Range", "bytes=0-1");
        c.setConnectTimeout(20000); c.setReadTimeout(30000);
        int code = c.getResponseCode();
        String cr = c.getHeaderField("Content-Range");
        c.disconnect();
        if (cr != null && cr.contains("/")) return Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim());
        throw new Exception("no length, http " + code);
    }

    /** Download [0,total) into file via sequential 4 MiB ranged requests; callback counts bytes. */
    private static void fetchTo(String url, File file, long total, LongConsumer cb) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Chunks are 4 MiB with inclusive ends, e.g. a 10 MiB total is fetched as 0-4194303,
            // 4194304-8388607 and 8388608-10485759.
            long chunk = 4L << 20, start = 0;
            byte[] buf = new byte[65536];
            while (start < total) {
                long end = Math.min(start + chunk - 1, total - 1);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
                c.setRequestProperty("Range", "bytes=" + start + "-" + end);
                c.setConnectTimeout(20000); c.setReadTimeout(30000);
                int code = c.getResponseCode();
                // Accepts 206 or 200; start advances by the bytes actually read, so a short
                // response makes the next request resume where it stopped.
                if (code != 206 && code != 200) { c.disconnect(); throw new Exception("http " + code); }
                try (InputStream in = c.getInputStream()) {
                    int n;
                    // The callback receives each read's byte count, not a running total.
                    while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); start += n; cb.accept(n); }
                } finally { c.disconnect(); }
            }
        }
    }

    @JavascriptInterface
    public void fastDownload(final String posId, final String url, final String name) {
        // Downloads any URL with live progress into a cache file, then copies it to Downloads;
        // when the length cannot be learned the URL goes to the system DownloadManager instead.
        new Thread(() -> {
            JSONObject resObj = new JSONObject();
            File part = null;
            try {
                part = cacheFile(web.getContext().getCacheDir(), "f" + posId + ".tmp");
                String title = clean(name);
                long total;
                try {
                    total = Fetcher.totalLen(url, "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
                } catch (Exception e) {
                    // Length unknown: hand the URL to the system DownloadManager instead.
                    download(url, name);
                    // The "dm" note tells the page the transfer was handed off, so no progress or
                    // "done" event will follow; returning here still runs the finally block.
                    resObj.put("ok", true).put("saved", title).put("note", "dm");
                    done(posId, resObj);
                    return;
                }
                Fetcher.fetch(url, part, total, "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0", new Fetcher.Meter(total, (g, t, s) -> progEv(posId, g, t, s)));
                // The MIME type comes from the cleaned title's extension, with octet-stream for
                // anything else.
                String mime = title.endsWith(".mp3") ? "audio/mpeg"
                        : title.endsWith(".m4a") ? "audio/mp4"
                        : title.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                saveToDownloads(part, title, mime);
                ev(posId, new JSONObject()
                        .put("state", "done").put("file", title).put("uri", String.valueOf(LAST_URI.get()))
                        .put("mime", mime));
                resObj.put("ok", true).put("saved", title);
            } catch (Throwable t) {
                try { resObj.put("ok", false).put("message", "فشل التحميل: " + t.getClass().getName() + " - " + t.getMessage()); } catch (Exception ig) {}
            } finally { if (part != null) part.delete(); }
            // Runs after the finally block, so the cache file is gone before the page hears the
            // result, success or error.
            done(posId, resObj);
        }).start();
    }
}
