/*
 * Exposes @JavascriptInterface methods that let the page in the WebView start and cancel media
 * downloads, preview and search YouTube, convert or transcribe picked files, recognize a song from
 * the microphone, save statuses, and open, share or delete saved files. Long work runs on new
 * threads and reports back by posting evaluateJavascript calls to window.__nz* callbacks, or
 * through ev for download jobs, whose events also drive the DlService progress notification and
 * per-file completion notifications. The static active counter is shared by every job: jobStart
 * before the work and one jobEnd after, with runDlp making its own jobEnd call, so callers that
 * hand off to it skip theirs. Downloads try YouTube extraction first and fall back to YtDlp;
 * sniffed links are fetched directly with OkHttp, and rejected or non-media responses go to YtDlp
 * with the same headers.
 */
package com.obmeza.nazlha;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.stream.StreamInfo;

/** الجسر بين الواجهة (WebView) والتطبيق */
public class Bridge extends YtBridge {
    private final MainActivity act;
    /**
     * Static, so it counts running jobs across every Bridge instance; jobStart and jobEnd use its
     * transitions to begin and end the DlService foreground notification.
     */
    private static final java.util.concurrent.atomic.AtomicInteger active = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Base for the transcribe and recognize endpoints, read from the nazlha.home system property
     * with a fixed default; it must end with a slash because paths such as api/transcribe are
     * appended directly.
     */
    static final String HOME_URL = System.getProperty("nazlha.home", "https://service.example/");
    /** تحميلات اتبدأت من startSniffed */
    static final Set<String> SNIFF = ConcurrentHashMap.newKeySet();
    /**
     * Used only by the direct fetch in startSniffed (20 s connect, 30 s read); transcribe and
     * recordSong build their own clients with longer timeouts for uploads.
     */
    private static final okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS).build();
    /** تنزيلات اتلغت من الواجهة */
    static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    public Bridge(MainActivity a, WebView w) { super(w); act = a; }

    /** هل الرابط يوتيوب (حسب المضيف) */
    private static boolean isYt(String url) {
        // Decides by host only, case-insensitively: youtu.be exactly, or any host ending in
        // youtube.com or youtube-nocookie.com, so m.youtube.com and music.youtube.com match. A
        // null host or a parse failure gives false.
        try {
            String h = Uri.parse(url).getHost();
            if (h == null) return false;
            h = h.toLowerCase();
            return h.equals("youtu.be") || h.endsWith("youtube.com") || h.endsWith("youtube-nocookie.com");
        } catch (Exception e) { return false; }
    }

    /** معلومات الجهاز للواجهة (الموديل + النظام + الشاشة + اللغة) */
    @JavascriptInterface
    public String deviceInfo() {
        // Returns a JSON string with model, OS release, screen size in pixels and the default
        // locale tag; any failure returns the empty object "{}" so the page always gets parseable
        // JSON.
        try {
            android.util.DisplayMetrics dm = act.getResources().getDisplayMetrics();
            String m = android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER;
            String mo = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL;
            // Avoids repeating the brand: manufacturer OnePlus with model "OnePlus 9" gives
            // "OnePlus 9", while manufacturer Google with model "Pixel 7" gives "Google Pixel 7";
            // the prefix test ignores case.
            String name = mo.toLowerCase().startsWith(m.toLowerCase()) ? mo : (m + " " + mo);
            return new org.json.JSONObject()
                    .put("model", name.trim())
                    .put("osv", android.os.Build.VERSION.RELEASE)
                    .put("screen", dm.widthPixels + "x" + dm.heightPixels)
                    .put("lang", java.util.Locale.getDefault().toLanguageTag())
                    .toString();
        } catch (Throwable t) { return "{}"; }
    }

    @JavascriptInterface
    public String appVersion() {
        // If the package lookup fails, the page receives the fixed string "3" instead of an
        // exception.
        try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; }
        catch (Throwable t) { return "3"; }
    }

    // ===== التحميل =====

    @Override
    protected void ev(String job, JSONObject evt) {
        // The superclass handling runs first, then this override maps the event's state to native
        // UI: prog updates the ongoing notification, done posts a per-file notification, end
        // counts a finished job, info shows the title with no percentage. Exceptions here are
        // swallowed so a notification problem cannot stop the event stream.
        super.ev(job, evt);
        try {
            String state = evt.optString("state");
            if ("prog".equals(state)) {
                int pct = evt.optInt("pct");
                // With more than one job running the text gains a file count, e.g. active 3
                // appends "  (3 ملفات)"; with one job nothing is appended.
                DlService.update(act, "بيحمّل " + pct + "% ⚡ " + evt.optString("speed")
                        + (active.get() > 1 ? "  (" + active.get() + " ملفات)" : ""), pct);
            } else if ("done".equals(state)) {
                notifyDone(evt.optString("file"), evt.optString("uri"), evt.optString("mime"), true, "");
            } else if ("end".equals(state)) {
                // Shares doneCount with jobFinished, so both the native end event and the page's
                // own report advance the same total passed to onDownloadFinished.
                act.onDownloadFinished(doneCount.incrementAndGet());
            } else if ("info".equals(state)) {
                DlService.update(act, evt.optString("title"), -1);
            }
        } catch (Throwable ignore) {}
    }

    /** إشعار منفصل لكل ملف خلصان */
    void notifyDone(String file, String uri, String mime, boolean ok, String err) {
        // DlService.channels runs before every build; catching Throwable means notifyDone never
        // throws into the download thread or the page.
        try { DlService.channels(act); showDoneNotification(file, uri, mime, ok, err); } catch (Throwable ignore) {}
    }

    // ===== إشعار الانتهاء =====
    private void showDoneNotification(String file, String uri, String mime, boolean ok, String err) {
        // On API 26+ the builder is created through ApiCompat with the completion channel; older
        // versions use the channel-less constructor.
        android.app.Notification.Builder nb =
                android.os.Build.VERSION.SDK_INT >= 26
                        ? ApiCompat.newBuilder(act, DlService.CH_DONE)
                        : new android.app.Notification.Builder(act);
        nb.setSmallIcon(ok ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
          .setContentTitle(ok ? "اتحمّل ✓" : "فشل التحميل")
          .setContentText(ok ? file : err)
          .setAutoCancel(true);
        // A tap action is attached only for successful saves with a content URI; it opens the file
        // by MIME (any type when null) and grants read access to the opening app.
        if (ok && uri != null && uri.startsWith("content")) {
            Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(android.net.Uri.parse(uri), mime == null ? "*/*" : mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The request code is the low 16 bits of nanoTime (0 to 65535), so successive
            // completions usually get separate PendingIntents instead of sharing one.
            nb.setContentIntent(PendingIntent.getActivity(act, (int)(System.nanoTime() & 0xffff), open,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        ((android.app.NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify((int)(System.nanoTime() & 0x7fffff) + 10, nb.build());
    }

    /**
     * Per-instance total of finished jobs, passed to onDownloadFinished each time it grows.
     */
    private final java.util.concurrent.atomic.AtomicInteger doneCount = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Holds only the most recent recognizeSong id until the microphone permission answer arrives;
     * a second request before then replaces it.
     */
    private String pendingSongId = "";

    private void jobStart() {
        // Only the 0 to 1 transition starts DlService, so concurrent jobs share one foreground
        // notification.
        if (active.incrementAndGet() == 1) DlService.begin(act);
    }
    private void jobEnd() {
        // When the count reaches zero or goes below, it is clamped back to 0 and DlService is
        // ended once.
        if (active.decrementAndGet() <= 0) { active.set(0); DlService.end(act); }
    }

    /** تحميل: يوتيوب عن طريق YtBridge، وغيره (أو لو فشل) عن طريق YtDlp */
    @JavascriptInterface
    public void start(String jobId, String url, String kind, String quality, boolean wholePlaylist) {
        // The job is counted before the worker thread starts, so the foreground notification is up
        // while extraction runs.
        jobStart();
        new Thread(() -> {
            // YouTube links go through the inherited playlistBlocking or doOne; any Throwable
            // there drops out of the try and falls through to runDlp, so a failed YouTube
            // extraction is retried by YtDlp under the same job id.
            if (isYt(url)) {
                try {
                    if (wholePlaylist) {
                        JSONObject done = new JSONObject();
                        // For a whole playlist, playlistBlocking fills the done object, which is
                        // then passed to done(jobId, done) as the final report.
                        playlistBlocking(jobId, url, kind, quality, done);
                        done(jobId, done);
                    } else {
                        String saved = doOne(jobId, url, kind, quality, "");
                        ev(jobId, new JSONObject().put("state", "end").put("saved", saved));
                    }
                    // jobEnd is called here only on the YouTube success path; the fallback relies
                    // on runDlp to end the job, which keeps one end per start.
                    jobEnd();
                    return;
                } catch (Throwable ignore) {}
            }
            // مش يوتيوب أو فشل → YtDlp
            runDlp(jobId, url, kind, quality, wholePlaylist);
        }).start();
    }

    /** رسالة خطأ مفهومة للمستخدم من رسالة الاستثناء */
    static String arErr(String raw) {
        // Matches lower-cased keywords in a fixed order, so the first hit wins: "HTTP 403" gives
        // the 403 text, and a message containing both "404" and "timeout" gives the 404 text,
        // because that check comes before the network one.
        String s = raw == null ? "" : raw.toLowerCase();
        if (s.contains("403") || s.contains("forbidden"))
            return "الموقع رفض التحميل (403). الرابط ممكن يكون انتهت صلاحيته، افتح الفيديو تاني في المتصفح وجرب.";
        if (s.contains("404") || s.contains("not found"))
            return "الملف مش موجود (404). الرابط اتغيّر أو اتحذف.";
        if (s.contains("drm")) return "الفيديو ده محمي (DRM) ومينفعش يتحمّل.";
        if (s.contains("unsupported url")) return "الموقع ده مش مدعوم للتحميل المباشر.";
        if (s.contains("unable to resolve") || s.contains("timed out") || s.contains("timeout")
                || s.contains("network") || s.contains("connection") || s.contains("unknownhost"))
            return "مشكلة في النت. اتأكد من الاتصال وجرب تاني.";
        if (s.contains("no output file")) return "التحميل خلّص من غير ملف. جرب تاني.";
        if (s.contains("not media")) return "الرابط ده مش ملف فيديو أو صوت (صفحة ويب).";
        if (s.contains("no space")) return "مفيش مساحة كفاية على الموبايل.";
        // Unmatched messages have whitespace runs collapsed and are cut to 120 characters after
        // the generic prefix; a null or blank message yields just "فشل التحميل.".
        String m = raw == null ? "" : raw.replaceAll("\\s+", " ").trim();
        if (m.length() > 120) m = m.substring(0, 120);
        return "فشل التحميل" + (m.isEmpty() ? "." : ": " + m);
    }

    /** تحميل رابط ميديا مكشوف من الصفحة؛ m3u8/mpd بيروحوا لـ YtDlp على طول */
    @JavascriptInterface
    public void startSniffed(String jobId, String url, String kind, String referer, String userAgent, String cookie) {
        // Recording the id here makes a later runDlp failure report fallback false, since the page
        // has nothing further to fall back to for a sniffed link.
        SNIFF.add(jobId);
        String lower = url.toLowerCase();
        // Order is fixed as referer, user agent, cookie, with nulls turned into empty strings; the
        // same array is handed to YtDlp.EXTRA on every handoff.
        String[] extra = {referer == null ? "" : referer, userAgent == null ? "" : userAgent, cookie == null ? "" : cookie};
        jobStart();
        // HLS and DASH manifests are never fetched directly; they go straight to YtDlp at quality
        // 1080 with the page's headers, and runDlp ends the job.
        if (lower.contains(".m3u8") || lower.contains(".mpd")) {
            YtDlp.EXTRA.put(jobId, extra);
            runDlp(jobId, url, kind, "1080", false);
            return;
        }
        new Thread(() -> {
            File file = null, outDir = null;
            boolean handedOff = false;
            try {
                ev(jobId, new JSONObject().put("state", "msg").put("text", "بنبدأ التحميل..."));
                // A blank user agent from the page is replaced by a fixed mobile Chrome string;
                // Referer and Cookie are sent only when non-empty.
                Request.Builder rb = new Request.Builder().url(url)
                        .header("User-Agent", extra[1].isEmpty()
                                ? "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"
                                : extra[1])
                        .header("Accept", "*/*");
                if (!extra[0].isEmpty()) rb.header("Referer", extra[0]);
                if (!extra[2].isEmpty()) rb.header("Cookie", extra[2]);
                try (Response response = httpClient.newCall(rb.build()).execute()) {
                    // Throwing a message that starts with "HTTP" routes the failure to the YtDlp
                    // handoff in the catch block instead of an error event.
                    if (!response.isSuccessful()) throw new Exception("HTTP " + response.code());
                    String type = String.valueOf(response.header("Content-Type", "")).toLowerCase();
                    // Text, HTML or JSON content types mean the link points at a page, not media;
                    // "not media" also triggers the YtDlp handoff.
                    if (type.startsWith("text/") || type.contains("html") || type.contains("json"))
                        throw new Exception("not media");
                    ResponseBody body = response.body();
                    if (body == null) throw new Exception("not media");
                    String last = "";
                    try { last = Uri.parse(url).getLastPathSegment(); } catch (Throwable ignore) {}
                    if (last == null) last = "";
                    // Takes a 2 to 5 character alphanumeric extension from the last path segment,
                    // which excludes the query string: ".../clip.MOV?x=1" yields "mov".
                    Matcher m = Pattern.compile("\\.([A-Za-z0-9]{2,5})$").matcher(last);
                    String urlExt = m.find() ? m.group(1).toLowerCase() : "";
                    String ext = "webm";
                    // A known media extension from the URL wins; otherwise the Content-Type
                    // decides: audio/mpeg gives mp3, other audio gives m4a, webm stays webm, and
                    // anything else, including application/octet-stream, becomes mp4.
                    if (urlExt.matches("mp4|m4v|webm|mkv|mov|mp3|m4a|aac|ogg|opus|wav|flac")) ext = urlExt;
                    else if (type.contains("audio/mpeg")) ext = "mp3";
                    else if (type.contains("audio")) ext = "m4a";
                    else if (!type.contains("webm")) ext = "mp4";
                    // The name keeps only letters, digits, dot, underscore and hyphen, so "my
                    // clip.mp4" becomes "my_clip"; under 2 characters it becomes down_ plus the
                    // current millis, and it is capped at 80 characters.
                    String base = last.contains(".") ? last.substring(0, last.lastIndexOf('.')) : last;
                    base = base.replaceAll("[^A-Za-z0-9._-]", "_");
                    if (base.length() < 2) base = "down_" + System.currentTimeMillis();
                    if (base.length() > 80) base = base.substring(0, 80);
                    // Each job gets its own cache folder dl_<jobId>, so parallel sniffed downloads
                    // never write to the same path.
                    File dir = new File(act.getCacheDir(), "dl_" + jobId);
                    dir.mkdirs();
                    file = new File(dir, base + "." + ext);
                    long total = body.contentLength();
                    long startMs = System.currentTimeMillis();
                    try (InputStream is = body.byteStream(); FileOutputStream os = new FileOutputStream(file)) {
                        byte[] b = new byte[131072];
                        long got = 0, lastTick = 0;
                        int r;
                        // Reads in 128 KiB blocks until end of stream; the cancel check runs once
                        // per block, so a cancel takes effect on the next block read.
                        while ((r = is.read(b)) > 0) {
                            // remove both tests and consumes the flag, so a cancel request stops
                            // this job once and does not linger for a reused id.
                            if (cancelled.remove(jobId)) throw new Exception("cancelled");
                            os.write(b, 0, r);
                            got += r;
                            long now = System.currentTimeMillis();
                            // Progress is sent at most every 400 ms. Example: 5,000,000 of
                            // 20,000,000 bytes after 2,000 ms gives pct 25, bps 2,500,000 and eta
                            // (15,000,000 / 2,500,000) = 6 s; with an unknown length pct and eta
                            // stay 0.
                            if (now - lastTick > 400) {
                                double bps = got * 1000.0 / Math.max(1L, now - startMs);
                                int pct = total > 0 ? (int) (100L * got / total) : 0;
                                long eta = total > 0 && bps > 0 ? (long) ((total - got) / bps) : 0;
                                ev(jobId, new JSONObject()
                                        .put("state", "prog").put("pct", pct).put("speed", fmtSpeed(bps))
                                        .put("bps", bps).put("eta", eta));
                                lastTick = now;
                            }
                        }
                    }
                    // Anything under 1 KiB is treated as an error page rather than media and is
                    // handed to YtDlp like a non-media response.
                    if (file.length() < 1024) throw new Exception("not media");
                    String saveExt = ext;
                    // For audio requests that did not arrive as mp3, YtDlp.convertLocal writes
                    // into the o subfolder; the last .mp3 over 1 KiB in the listing becomes the
                    // result, and none found is reported as a conversion failure.
                    if ("audio".equals(kind) && !ext.equals("mp3")) {
                        ev(jobId, new JSONObject().put("state", "msg").put("text", "بنحوّل لـ MP3..."));
                        outDir = new File(dir, "o");
                        outDir.mkdirs();
                        YtDlp.convertLocal(act.getApplicationContext(), file, outDir);
                        File mp3 = null;
                        File[] files = outDir.listFiles();
                        if (files != null) for (File f : files)
                            if (f.getName().endsWith(".mp3") && f.length() > 1024) mp3 = f;
                        if (mp3 == null) throw new Exception("التحويل لـ MP3 فشل");
                        File dest = new File(dir, base + ".mp3");
                        // The converted file takes the sanitized base name with .mp3, the original
                        // download is deleted, and saveExt switches so the saved MIME comes from
                        // mp3.
                        mp3.renameTo(dest);
                        file.delete();
                        file = dest;
                        saveExt = "mp3";
                    }
                    ev(jobId, new JSONObject().put("state", "msg").put("text", "بنحفظ الملف..."));
                    // MIME comes from the final extension through MimeTypeMap, defaulting to
                    // video/mp4 when the map has no entry.
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(saveExt);
                    if (mime == null) mime = "video/mp4";
                    saveToDownloads(file, file.getName(), mime);
                    // LAST_URI is read immediately after saveToDownloads, and its current value is
                    // what the done event and the completion notification receive.
                    String uriShown = String.valueOf(LAST_URI.get());
                    String name = file.getName();
                    ev(jobId, new JSONObject().put("state", "done").put("file", name)
                            .put("uri", uriShown).put("mime", mime));
                    ev(jobId, new JSONObject().put("state", "end").put("saved", name));
                }
            } catch (Throwable e) {
                String msg = String.valueOf(e.getMessage());
                // HTTP failures and "not media" are retried through YtDlp with the same headers
                // and no error is shown; handedOff stops this thread from ending the job, since
                // runDlp will. Other failures, including cancellation, report an error with
                // fallback false.
                if (msg.startsWith("HTTP") || msg.equals("not media")) {
                    // الرد مرفوض أو مش ميديا → جرّب YtDlp بنفس الهيدرز
                    YtDlp.EXTRA.put(jobId, extra);
                    runDlp(jobId, url, kind, "1080", false);
                    handedOff = true;
                } else {
                    try { ev(jobId, new JSONObject().put("state", "err")
                            .put("msg", arErr(msg)).put("fallback", false)); } catch (Exception ignore) {}
                }
            } finally {
                // The cached download and any conversion output are deleted on every path; the
                // saved copy is the one passed to saveToDownloads.
                if (file != null && file.exists()) file.delete();
                if (outDir != null && outDir.listFiles() != null) for (File f : outDir.listFiles()) f.delete();
            }
            // runDlp بيقفل الشغلانة بنفسه
            if (!handedOff) jobEnd();
        }).start();
    }

    @JavascriptInterface
    public String adStatus() {
        try { return act.adStatus(); } catch (Throwable t) { return "err"; }
    }

    @JavascriptInterface
    public void openSongBubble() { act.openSongBubble(); }

    @JavascriptInterface
    public void setTheme(boolean dark) { act.applyTheme(dark); }

    @JavascriptInterface
    public void openFloat(String url, String title, boolean audio) {
        act.openFloat(url, title, audio);
    }

    @JavascriptInterface
    public boolean floatAllowed() {
        return android.provider.Settings.canDrawOverlays(act);
    }

    /** تحميل عن طريق YtDlp */
    private void runDlp(String jobId, String url, String kind, String quality, boolean wholePlaylist) {
        // Runs on its own thread and always calls jobEnd once at the end, whether it succeeds or
        // fails; callers that hand a job here must not end it themselves.
        new Thread(() -> {
            String plain = "بنجهّز المحرّك...";
            try {
                ev(jobId, new JSONObject().put("state", "msg").put("text", plain));
                // Metadata is optional: if YtDlp.info fails only a plain message is sent and the
                // download still proceeds.
                try {
                    YtDlp.Meta meta = YtDlp.info(act, url);
                    ev(jobId, new JSONObject()
                            .put("state", "info").put("title", meta.title)
                            .put("thumb", meta.thumb).put("dur", meta.dur));
                } catch (Throwable t) {
                    ev(jobId, new JSONObject().put("state", "msg").put("text", "بنحمّل..."));
                }
                long start = System.currentTimeMillis();
                // The callback turns YtDlp progress into the same prog events the direct fetch
                // sends, so the page and notification see one format.
                File out = YtDlp.download(act, jobId, url, kind, quality, wholePlaylist, (pct, bps, eta) -> {
                    try {
                        ev(jobId, new JSONObject()
                                .put("state", "prog").put("pct", pct).put("speed", fmtSpeed(bps))
                                .put("bps", bps).put("eta", eta));
                    } catch (Exception ignore) {}
                });
                ev(jobId, new JSONObject().put("state", "msg").put("text", "بنحفظ الملف..."));
                String name = out.getName();
                // The extension comes from the produced file name, e.g. "song.M4A" gives m4a; a
                // name without a dot assumes mp4.
                String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "mp4";
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mime == null) mime = "video/mp4";
                saveToDownloads(out, name, mime);
                String uriShown = String.valueOf(LAST_URI.get());
                // After saving, the produced file and the other files in its folder are deleted
                // before done and end are reported.
                File dirTemp = out.getParentFile();
                out.delete();
                if (dirTemp != null && dirTemp.listFiles() != null) for (File f : dirTemp.listFiles()) f.delete();
                ev(jobId, new JSONObject().put("state", "done").put("file", name)
                        .put("uri", uriShown).put("mime", mime));
                ev(jobId, new JSONObject().put("state", "end").put("saved", name));
            } catch (Throwable e) {
                plain = String.valueOf(e.getMessage());
                plain = arErr(plain);
                // Errors pass through arErr; fallback is true only for jobs not started by
                // startSniffed, letting the page offer another route for ordinary links.
                try { ev(jobId, new JSONObject().put("state", "err")
                        .put("msg", plain).put("fallback", !SNIFF.contains(jobId))); } catch (Exception ignore) {}
            }
            // Reached after both success and the catch block, so each runDlp call ends exactly the
            // job it received.
            jobEnd();
        }).start();
    }

    /** ====== معاينة (اسم + صورة) ====== */
    @JavascriptInterface
    public void preview(String id, String url) {
        // Answers through window.__nzPrev with the caller's id and either ok true plus title,
        // thumb and dur, or ok false.
        new Thread(() -> {
            JSONObject j = new JSONObject();
            try {
                boolean got = false;
                if (isYt(url)) {
                    try {
                        ensure();
                        // YouTube links try the NewPipe extractor first after ensure(); any
                        // failure there leaves got false so YtDlp.info is tried, and only a
                        // failure there too gives ok false.
                        StreamInfo si = StreamInfo.getInfo(ServiceList.YouTube, url);
                        j.put("title", si.getName()).put("dur", si.getDuration())
                                .put("by", si.getUploaderName() == null ? "" : si.getUploaderName());
                        j.put("thumb", si.getThumbnails().isEmpty() ? "" : si.getThumbnails().get(0).getUrl());
                        got = true;
                    } catch (Throwable ignore) {}
                }
                if (!got) {
                    YtDlp.Meta m = YtDlp.info(act, url);
                    j.put("title", m.title).put("thumb", m.thumb).put("dur", m.dur);
                }
                j.put("ok", true);
            } catch (Throwable t) {
                try { j = new JSONObject().put("ok", false); } catch (Exception ignore) {}
            }
            // JSONObject.quote turns the id into a quoted JS string literal, and the result object
            // is embedded as a JSON literal; the && guard makes the call a no-op when the page has
            // no handler.
            final String fn = "window.__nzPrev&&window.__nzPrev(" + JSONObject.quote(id) + "," + j.toString() + ")";
            // The work thread cannot touch the WebView, so evaluateJavascript is posted to the
            // view's UI thread.
            web.post(() -> web.evaluateJavascript(fn, null));
        }).start();
    }

    /** ====== المشغّل الداخلي ====== */
    @JavascriptInterface
    public void play(String source, String mime, String title) {
        // Any MIME starting with audio selects audio mode; a null MIME means video.
        boolean audio = mime != null && mime.startsWith("audio");
        act.openPlayer(source, title, audio);
    }

    /** اختار ملف للتحويل (إشارة للرئيسية بالـ id) */
    @JavascriptInterface
    public void pickConvert(String id) { act.pickMedia(id); }

    /**
     * Every converter event goes to window.__nzConv with the job id, posted to the UI thread like
     * the other callbacks.
     */
    private void convEv(String id, JSONObject j) {
        String fn = "window.__nzConv&&window.__nzConv(" + JSONObject.quote(id) + "," + j.toString() + ")";
        web.post(() -> web.evaluateJavascript(fn, null));
    }
    void convFail(String id, String msg) {
        try { convEv(id, new JSONObject().put("state", "err").put("msg", msg)); } catch (Exception ignore) {}
    }
    void convCancel(String id) {
        try { convEv(id, new JSONObject().put("state", "cancel")); } catch (Exception ignore) {}
    }

    /** ====== محوّل الملفات لـ MP3 ====== */
    void convert(String jobId, android.net.Uri uri) {
        // Copies the picked URI into the conv cache folder, converts with YtDlp.convertLocal,
        // renames the result after the source's display name and saves it as audio/mpeg; the page
        // gets run, done or err events.
        jobStart();
        new Thread(() -> {
            File inFile = null, outFile = null;
            try {
                String name = "audio";
                // The display name comes from OpenableColumns; if the query fails or returns
                // nothing, the name stays "audio".
                try (android.database.Cursor c = act.getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
                } catch (Throwable ignore) {}
                String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                // Characters not allowed in file names (\ / : * ? " < > |) become underscores, so
                // "a:b.wav" gives base "a_b".
                base = base.replaceAll("[\\\\/:*?\"<>|]", "_");
                convEv(jobId, new JSONObject().put("state", "run").put("text", "بنجهّز الملف..."));
                File cacheDir = new File(act.getCacheDir(), "conv");
                cacheDir.mkdirs();
                // Input and output folders use the current millis, so separate conversions do not
                // share paths.
                inFile = new File(cacheDir, "in_" + System.currentTimeMillis());
                try (java.io.InputStream is = act.getContentResolver().openInputStream(uri);
                     java.io.FileOutputStream os = new java.io.FileOutputStream(inFile)) {
                    byte[] b = new byte[1 << 18]; int r;
                    while ((r = is.read(b)) > 0) os.write(b, 0, r);
                }
                convEv(jobId, new JSONObject().put("state", "run").put("text", "بنحوّل لـ MP3..."));
                File outDir = new File(cacheDir, "o_" + System.currentTimeMillis());
                outDir.mkdirs();
                YtDlp.convertLocal(act.getApplicationContext(), inFile, outDir);
                File[] files = outDir.listFiles();
                // The last .mp3 over 1 KiB in the listing wins; none means the source had no
                // usable audio.
                if (files != null) for (File f : files)
                    if (f.getName().endsWith(".mp3") && f.length() > 1024) outFile = f;
                if (outFile == null) throw new Exception("التحويل فشل، الملف ممكن مفيهوش صوت");
                File dest = new File(cacheDir, base + ".mp3");
                // outFile is switched to the renamed file so the finally block deletes the cached
                // copy after it has been saved.
                outFile.renameTo(dest);
                outFile = dest;
                saveToDownloads(dest, dest.getName(), "audio/mpeg");
                String uriShown = String.valueOf(LAST_URI.get());
                convEv(jobId, new JSONObject().put("state", "done").put("file", dest.getName())
                        .put("uri", uriShown).put("mime", "audio/mpeg"));
            } catch (Throwable t) {
                String msg = String.valueOf(t.getMessage());
                // Failure messages are cut to 160 characters before reaching the page.
                convFail(jobId, msg.length() > 160 ? msg.substring(0, 160) : msg);
            } finally {
                if (inFile != null) inFile.delete();
                if (outFile != null) outFile.delete();
            }
            jobEnd();
        }).start();
    }

    /** إلغاء تحميل */
    @JavascriptInterface
    public void cancel(String jobId) {
        // Stops a YtDlp job and also flags the id for the direct-fetch loop in startSniffed, which
        // consumes the flag; one call covers both paths.
        YtDlp.cancel(jobId);
        cancelled.add(jobId);
    }

    /** بحث يوتيوب (أول ٢٠ فيديو) */
    @JavascriptInterface
    public void search(String id, String q) {
        // Runs a YouTube search through the NewPipe extractor and answers window.__nzSearch with
        // ok and an items array, or ok false with the error message.
        new Thread(() -> {
            JSONArray items = new JSONArray();
            String err = "";
            try {
                ensure();
                org.schabi.newpipe.extractor.search.SearchInfo si =
                        org.schabi.newpipe.extractor.search.SearchInfo.getInfo(
                                ServiceList.YouTube,
                                ServiceList.YouTube.getSearchQHFactory()
                                        .fromQuery(q));
                int n = 0;
                for (org.schabi.newpipe.extractor.InfoItem it : si.getRelatedItems()) {
                    // Channels, playlists and other non-stream results are skipped and do not
                    // count toward the limit.
                    if (!(it instanceof org.schabi.newpipe.extractor.stream.StreamInfoItem)) continue;
                    org.schabi.newpipe.extractor.stream.StreamInfoItem s =
                            (org.schabi.newpipe.extractor.stream.StreamInfoItem) it;
                    JSONObject o = new JSONObject();
                    o.put("title", s.getName()).put("url", s.getUrl())
                            .put("by", s.getUploaderName() == null ? "" : s.getUploaderName())
                            .put("dur", s.getDuration()).put("views", s.getViewCount())
                            .put("thumb", s.getThumbnails().isEmpty() ? ""
                                    : s.getThumbnails().get(0).getUrl());
                    items.put(o);
                    // Stops after 20 stream items; the success path returns so the error callback
                    // below is not also sent.
                    if (++n >= 20) break;
                }
                final String okFn = "window.__nzSearch && window.__nzSearch(" + JSONObject.quote(id) + ","
                        + new JSONObject().put("ok", true).put("items", items) + ")";
                web.post(() -> web.evaluateJavascript(okFn, null));
                return;
            } catch (Throwable t) { try { err = JSONObject.quote(String.valueOf(t.getMessage())); } catch (Exception ignore) {} }
            // The error answer is written as a JS object literal, with the message quoted through
            // JSONObject.quote.
            final String fn = "window.__nzSearch && window.__nzSearch(" + JSONObject.quote(id)
                    + ",{ok:false,message:" + err + "})";
            web.post(() -> web.evaluateJavascript(fn, null));
        }).start();
    }

    /** ====== حفظ الحالات ====== */
    @JavascriptInterface
    public void statusPick(boolean video) { act.pickStatusTree(video); }

    @JavascriptInterface
    public String statusSaved() {
        // Returns the stored status folder tree URI from the "down" preferences, or an empty
        // string when none is stored.
        return act.getSharedPreferences("down", 0).getString("st_tree", "");
    }

    @JavascriptInterface
    public void statusForget() {
        // Removes only the stored tree key; apply writes it asynchronously.
        act.getSharedPreferences("down", 0).edit().remove("st_tree").apply();
    }

    @JavascriptInterface
    public void statusList() {
        // The tree is read on the calling thread, then listing and thumbnails run on a worker
        // thread.
        final String tree = statusSaved();
        new Thread(() -> {
            try {
                JSONArray arr = StatusSaver.list(act, tree);
                // The full list is posted first so the page can render at once; thumbnails follow
                // one callback at a time.
                final String fn = "window.__nzSt&&window.__nzSt(" + arr.toString() + ")";
                web.post(() -> web.evaluateJavascript(fn, null));
                // مصغّرات في الخلفية
                for (int i = 0; i < arr.length() && i < 60; i++) {
                    // Thumbnails are made for at most the first 60 entries, with video decided by
                    // a MIME starting with "video"; empty thumbnails are skipped, and any
                    // exception silently stops the rest.
                    org.json.JSONObject it = arr.getJSONObject(i);
                    String tb = StatusSaver.thumb(act, it.getString("uri"),
                            it.getString("mime").startsWith("video"));
                    if (tb.isEmpty()) continue;
                    final String thumbFn = "window.__nzStTh&&window.__nzStTh(" + JSONObject.quote(it.getString("uri"))
                            + "," + JSONObject.quote(tb) + ")";
                    web.post(() -> web.evaluateJavascript(thumbFn, null));
                }
            } catch (Throwable ignore) {}
        }).start();
    }

    @JavascriptInterface
    public void statusSave(String id, String uri, String mime) {
        new Thread(() -> {
            // The result of StatusSaver.save is sent back with the id and MIME through
            // window.__nzStSaved.
            String saved = StatusSaver.save(act, id, uri, mime);
            final String fn = "window.__nzStSaved&&window.__nzStSaved(" + JSONObject.quote(id)
                    + "," + JSONObject.quote(saved) + "," + JSONObject.quote(mime) + ")";
            web.post(() -> web.evaluateJavascript(fn, null));
        }).start();
    }

    /** لصق من لوحة النظام */
    @JavascriptInterface
    public String clipText() {
        try {
            android.content.ClipboardManager cb = (android.content.ClipboardManager)
                    act.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null && cb.hasPrimaryClip()) {
                android.content.ClipData cd = cb.getPrimaryClip();
                if (cd != null && cd.getItemCount() > 0) {
                    // Only the first clip item is used, coerced to text, so URIs and intents come
                    // back as text too; any failure or an empty clipboard returns an empty string.
                    CharSequence s = cd.getItemAt(0).coerceToText(act);
                    return s == null ? "" : s.toString();
                }
            }
        } catch (Throwable ignore) {}
        return "";
    }

    /** افتح ملف محفوظ في تطبيقه */
    @JavascriptInterface
    public void openFile(String uri, String mime) {
        try {
            // NEW_TASK is added because the Intent is started from the bridge, and read permission
            // is granted for the content URI; with no matching app the user gets a toast instead
            // of an exception.
            Intent it = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(android.net.Uri.parse(uri), mime == null || mime.isEmpty() ? "*/*" : mime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(it);
        } catch (Throwable t) { toast("مفيش تطبيق يفتح الملف ده"); }
    }

    @JavascriptInterface
    public void shareText(String text) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            // Shares plain text through the system chooser; failure shows a toast.
            act.startActivity(Intent.createChooser(it, "شارك Down").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) { toast("تعذّرت المشاركة"); }
    }

    /** شارك ملف */
    @JavascriptInterface
    public void shareFile(String uri, String mime) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND)
                    .setType(mime == null || mime.isEmpty() ? "*/*" : mime)
                    .putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(it, "مشاركة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) { toast("تعذّرت المشاركة"); }
    }

    /** هل الملف لسه موجود */
    @JavascriptInterface
    public boolean fileExists(String uri) {
        try {
            // A stream that opens counts as existing; it is closed right away, and any failure,
            // including a missing file or lost permission, gives false.
            java.io.InputStream is = act.getContentResolver().openInputStream(android.net.Uri.parse(uri));
            boolean ok = is != null; if (is != null) is.close(); return ok;
        } catch (Throwable t) { return false; }
    }

    /** احذف الملف من الجهاز */
    @JavascriptInterface
    public boolean deleteFile(String uri) {
        try {
            // Returns true only when the resolver reports at least one deleted row.
            int n = act.getContentResolver().delete(android.net.Uri.parse(uri), null, null);
            return n > 0;
        } catch (Throwable t) { return false; }
    }

    /** افتح لينك في المتصفح */
    @JavascriptInterface
    public void openBrowser(String url) { act.openBrowser(url); }

    // ===== الإعلانات =====

    @JavascriptInterface
    public void setAdsV2(boolean enabled, String onlyPlat, boolean front, boolean back, int freq) {
        act.configureAds(enabled, onlyPlat, front, back, freq);
    }

    @JavascriptInterface
    public void jobFinished() {
        // Lets the page report a finished job itself, advancing the same counter as the native end
        // event.
        int total = doneCount.incrementAndGet();
        act.onDownloadFinished(total);
    }

    @JavascriptInterface
    public void toast(final String msg) {
        // Toast must be shown on the UI thread, while bridge calls arrive on another thread.
        act.runOnUiThread(() -> Toast.makeText(act, msg, Toast.LENGTH_SHORT).show());
    }

    /** الواجهة بتطلب إشعار انتهاء تحميل */
    @JavascriptInterface
    public void notifyFinished(String name, String uri, String mime, boolean succ, String msg) {
        // Lets the page raise the same per-file completion notification the native done event
        // raises.
        notifyDone(name, uri, mime, succ, msg);
    }

    // ===== تحويل الكلام لنص =====

    private void emitTranscribeEvent(String id, org.json.JSONObject data) {
        // Every transcription event goes to window.__nzTx with the id, posted to the UI thread.
        final String fn = "window.__nzTx&&window.__nzTx(" + JSONObject.quote(id) + "," + data.toString() + ")";
        web.post(() -> web.evaluateJavascript(fn, null));
    }

    @JavascriptInterface
    public void pickTranscribe(String id) {
        // The picked file comes back to MainActivity under REQ_TRANSCRIBE together with this id.
        act.pickMediaFor(id, MainActivity.REQ_TRANSCRIBE);
    }

    @JavascriptInterface
    public void transcribeUri(String id, String uriStr, String lang) {
        transcribe(id, android.net.Uri.parse(uriStr), lang);
    }

    /**
     * Copies the URI into the stt cache, shrinks it to MP3 with YtDlp.toSpeechMp3, then uploads it
     * in chunks to the transcribe endpoint and joins the returned texts; the page gets run events
     * with a part counter, then done with the text or err.
     */
    void transcribe(String id, android.net.Uri uri, String lang) {
        jobStart();
        new Thread(() -> {
            File inFile = null, outDir = null;
            try {
                emitTranscribeEvent(id, new org.json.JSONObject().put("state", "run").put("text", "بنجهّز الصوت..."));
                File cacheDir = new File(act.getCacheDir(), "stt");
                cacheDir.mkdirs();
                inFile = new File(cacheDir, "in_" + System.currentTimeMillis());
                try (java.io.InputStream is = act.getContentResolver().openInputStream(uri);
                     java.io.FileOutputStream os = new java.io.FileOutputStream(inFile)) {
                    byte[] b = new byte[1 << 18]; int r;
                    while ((r = is.read(b)) > 0) os.write(b, 0, r);
                }
                // حوّل الصوت لـ MP3 وصغّر الحجم
                outDir = new File(cacheDir, "o_" + System.currentTimeMillis());
                outDir.mkdirs();
                // toSpeechMp3 writes into a fresh o_<millis> folder; the last .mp3 over 2,000
                // bytes there is taken as the result.
                YtDlp.toSpeechMp3(act.getApplicationContext(), inFile, outDir);
                File mp3 = null;
                File[] produced = outDir.listFiles();
                if (produced != null) for (File f : produced)
                    if (f.getName().endsWith(".mp3") && f.length() > 2000) mp3 = f;
                if (mp3 == null) throw new Exception("الملف ده مفيهوش صوت أو مش مدعوم");
                // The whole MP3 is held in memory because it is split by byte offsets below.
                byte[] audio = java.nio.file.Files.readAllBytes(mp3.toPath());

                // قطّع الصوت لأجزاء وحوّل كل جزء
                final int chunkBytes = 480000;
                // Parts are fixed 480,000-byte slices, rounded up: 1,000,000 bytes gives 3 parts
                // with a 40,000-byte tail. A tail under 4,000 bytes joins the previous part:
                // 962,000 bytes first gives 3, the tail is 2,000, so it drops to 2 and the last
                // part is 482,000 bytes.
                int parts = (audio.length + chunkBytes - 1) / chunkBytes;
                // لو آخر جزء صغير جدًا — دمجه في الجزء اللي قبله
                if (parts > 1 && (audio.length - (parts - 1) * chunkBytes) < 4000) parts--;
                // Over 40 parts, about 19.2 MB of MP3, the job stops before any upload.
                if (parts > 40) throw new Exception("الفيديو طويل أوي (أقصى حد حوالي ساعة ونص)");
                // A dedicated client with longer read and write timeouts than the shared one,
                // since each part is uploaded and transcribed in one request.
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(90, java.util.concurrent.TimeUnit.SECONDS)
                        .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                        .build();
                StringBuilder all = new StringBuilder();
                // An empty or null language is sent as "auto".
                String useLang = (lang == null || lang.isEmpty()) ? "auto" : lang;
                for (int i = 0; i < parts; i++) {
                    int from = i * chunkBytes;
                    // The last part always runs to the end of the array, which is how a merged
                    // small tail is included.
                    int to = (i == parts - 1) ? audio.length : (from + chunkBytes);
                    byte[] part = java.util.Arrays.copyOfRange(audio, from, to);
                    // pct is the share of parts already finished: with 4 parts it reads 0, 25, 50,
                    // 75 before each upload.
                    emitTranscribeEvent(id, new org.json.JSONObject().put("state", "run")
                            .put("text", "بنستخرج النص... " + (i + 1) + "/" + parts)
                            .put("pct", (int) (i * 100.0 / parts)));
                    String partText = null, lastErr = "";
                    // بنجرّب لحد ٣ مرات قبل ما نستسلم
                    for (int attempt = 0; attempt < 3 && partText == null; attempt++) {
                        // Each part is tried up to 3 times; a response with ok true ends the
                        // retries, even with empty text, while ok false or an exception keeps the
                        // last message and waits 1.5 s.
                        try (okhttp3.Response r = client.newCall(new okhttp3.Request.Builder()
                                .url(HOME_URL + "api/transcribe?lang=" + useLang)
                                .post(okhttp3.RequestBody.create(part, okhttp3.MediaType.parse("application/octet-stream")))
                                .build()).execute()) {
                            String body = r.body() == null ? "" : r.body().string();
                            JSONObject jr = new org.json.JSONObject(body);
                            if (jr.optBoolean("ok")) partText = jr.optString("text", "");
                            else lastErr = jr.optString("message", "فشل");
                        } catch (Throwable e) { lastErr = String.valueOf(e.getMessage()); }
                        if (partText == null) { try { Thread.sleep(1500); } catch (Exception ignore) {} }
                    }
                    // One part failing all attempts fails the whole transcription, with its last
                    // error cut to 120 characters.
                    if (partText == null) throw new Exception(lastErr.length() > 120 ? lastErr.substring(0, 120) : lastErr);
                    // Empty part texts are skipped; non-empty ones are joined with single
                    // newlines.
                    if (!partText.isEmpty()) {
                        if (all.length() > 0) all.append("\n");
                        all.append(partText);
                    }
                }
                String text = all.toString().trim();
                // If every part came back empty, the job reports no clear speech instead of an
                // empty done.
                if (text.isEmpty()) throw new Exception("مفيش كلام واضح في الفيديو ده");
                emitTranscribeEvent(id, new org.json.JSONObject().put("state", "done").put("text", text));
            } catch (Throwable t) {
                String m = String.valueOf(t.getMessage());
                try {
                    emitTranscribeEvent(id, new org.json.JSONObject().put("state", "err")
                            .put("msg", m.length() > 160 ? m.substring(0, 160) : m));
                } catch (Exception ignore) {}
            } finally {
                if (inFile != null) inFile.delete();
                // The copied input and every file in the output folder are removed, then the
                // folder itself.
                if (outDir != null) { if (outDir.listFiles() != null) for (File f : outDir.listFiles()) f.delete(); outDir.delete(); }
            }
            jobEnd();
        }).start();
    }

    /**
     * Lets MainActivity report a transcription failure or cancel for an id before any work starts.
     */
    void txFail(String id, String msg) {
        try { emitTranscribeEvent(id, new org.json.JSONObject().put("state", "err").put("msg", msg)); }
        catch (Exception ignore) {}
    }
    void txCancel(String id) {
        try { emitTranscribeEvent(id, new org.json.JSONObject().put("state", "cancel")); }
        catch (Exception ignore) {}
    }

    // ===== تعرّف الأغاني =====

    private void songEv(String id, org.json.JSONObject data) {
        final String fn = "window.__nzSong&&window.__nzSong(" + JSONObject.quote(id) + "," + data.toString() + ")";
        web.post(() -> web.evaluateJavascript(fn, null));
    }

    @JavascriptInterface
    public void recognizeSong(String id) {
        // The id is kept until MainActivity answers the microphone permission request through
        // micGranted or micDenied.
        pendingSongId = id;
        act.askMic();
    }

    /**
     * Recording starts with whatever id was stored last.
     */
    void micGranted() { recordSong(pendingSongId); }
    void micDenied() {
        try { songEv(pendingSongId, new org.json.JSONObject().put("state", "err")
                .put("msg", "محتاج إذن الميكروفون عشان أسمع الأغنية")); } catch (Exception ignore) {}
    }

    void recordSong(String id) {
        new Thread(() -> {
            // Each recording gets a new cache file named by millis, deleted in finally after
            // upload.
            File clip = new File(act.getCacheDir(), "song_" + System.currentTimeMillis() + ".m4a");
            android.media.MediaRecorder mr = null;
            try {
                // MediaRecorder needs this order: audio source, then output format, then encoder
                // and its settings, then output file, prepare and start.
                mr = new android.media.MediaRecorder();
                mr.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                mr.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
                mr.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
                // Mono AAC at 64 kbps for about 10 seconds is roughly 64,000 × 10 / 8 = 80,000
                // bytes to upload.
                mr.setAudioSamplingRate(44100);
                mr.setAudioEncodingBitRate(64000);
                mr.setAudioChannels(1);
                mr.setOutputFile(clip.getAbsolutePath());
                mr.prepare();
                mr.start();
                final int seconds = 10; // مدة التسجيل
                for (int i = 0; i < seconds * 10; i++) {
                    // Records 100 ticks of 100 ms, about 10 s; pct is i × 100 / 100, so the page
                    // sees 0 to 99 and then the send state.
                    songEv(id, new org.json.JSONObject().put("state", "rec").put("pct", i * 100 / (seconds * 10)));
                    Thread.sleep(100);
                }
                // A stop failure is ignored; release and setting mr to null keep the finally block
                // from stopping or releasing it again.
                try { mr.stop(); } catch (Throwable ignore) {}
                mr.release();
                mr = null;
                songEv(id, new org.json.JSONObject().put("state", "send"));
                byte[] audio = java.nio.file.Files.readAllBytes(clip.toPath());
                okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
                        .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                        .readTimeout(40, java.util.concurrent.TimeUnit.SECONDS)
                        .build();
                // The raw clip is posted to the recognize endpoint; the JSON reply decides the
                // event: ok false gives err with the server message, found false gives none,
                // otherwise done with title, artist, album and art.
                try (okhttp3.Response r = client.newCall(new okhttp3.Request.Builder()
                        .url(HOME_URL + "api/recognize")
                        .post(okhttp3.RequestBody.create(audio, okhttp3.MediaType.parse("application/octet-stream")))
                        .build()).execute()) {
                    org.json.JSONObject jr = new org.json.JSONObject(r.body() == null ? "{}" : r.body().string());
                    if (!jr.optBoolean("ok")) {
                        songEv(id, new org.json.JSONObject().put("state", "err").put("msg", jr.optString("message", "فشل التعرف")));
                    } else if (!jr.optBoolean("found")) {
                        songEv(id, new org.json.JSONObject().put("state", "none"));
                    } else {
                        songEv(id, new org.json.JSONObject().put("state", "done")
                                .put("title", jr.optString("title"))
                                .put("artist", jr.optString("artist"))
                                .put("album", jr.optString("album"))
                                .put("art", jr.optString("art")));
                    }
                }
            } catch (Throwable t) {
                // Any failure, whether in recording, upload or parsing, is shown to the page as
                // one generic recording or connection error.
                try {
                    songEv(id, new org.json.JSONObject().put("state", "err").put("msg", "تعذّر التسجيل أو الاتصال"));
                } catch (Exception ignore) {}
            } finally {
                // Runs only when the recorder was not already released on the success path; each
                // cleanup call is guarded so one failure does not skip the other.
                if (mr != null) { try { mr.stop(); } catch (Throwable ignore) {} try { mr.release(); } catch (Throwable ignore) {} }
                clip.delete();
            }
        }).start();
    }

    /**
     * Returns the constant 2 to the page.
     */
    @JavascriptInterface
    public int apiLevel() { return 2; }
}
