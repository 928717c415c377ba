package com.obmeza.nazlha;

import android.content.Context;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.mapper.VideoInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

/** المحرّك (yt-dlp + ffmpeg عن طريق youtubedl-android): معلومات، تحميل، تحويل لـ MP3. */
final class YtDlp {
    /** هيدرز إضافية لكل شغلانة: {referer, user agent, cookie} */
    static final Map<String, String[]> EXTRA = new ConcurrentHashMap<>();
    private static final Pattern SPEED = Pattern.compile("at\\s+([\\d.]+)([KMG]?)i?B/s");
    private static boolean ready;

    private YtDlp() {}

    static final class Meta {
        final String title, thumb;
        final long dur;
        Meta(String title, String thumb, long dur) { this.title = title; this.thumb = thumb; this.dur = dur; }
    }

    interface Progress { void on(int pct, double bps, long eta); }

    /** تجهيز المحرّك مرة واحدة بس */
    private static synchronized void init(Context ctx) throws Exception {
        if (ready) return;
        YoutubeDL.getInstance().init(ctx);
        FFmpeg.getInstance().init(ctx);
        ready = true;
    }

    static Meta info(Context ctx, String url) throws Exception {
        init(ctx);
        VideoInfo v = YoutubeDL.getInstance().getInfo(new YoutubeDLRequest(url).addOption("--no-playlist"));
        return new Meta(v.getTitle(), v.getThumbnail(), v.getDuration());
    }

    /** بيحمّل لفولدر خاص بالشغلانة ويرجّع الملف النهائي (صوت → MP3، فيديو → MP4 بأعلى جودة لحد quality). */
    static File download(Context ctx, String jobId, String url, String kind, String quality,
                         boolean wholePlaylist, Progress progress) throws Exception {
        init(ctx);
        File dir = new File(ctx.getCacheDir(), "dlp_" + jobId);
        clear(dir);
        dir.mkdirs();
        YoutubeDLRequest r = new YoutubeDLRequest(url)
                .addOption("-o", new File(dir, "%(title).80s.%(ext)s").getAbsolutePath())
                .addOption(wholePlaylist ? "--yes-playlist" : "--no-playlist");
        String[] extra = EXTRA.remove(jobId);
        if (extra != null) {
            if (!extra[0].isEmpty()) r.addOption("--referer", extra[0]);
            if (!extra[1].isEmpty()) r.addOption("--user-agent", extra[1]);
            if (!extra[2].isEmpty()) r.addOption("--add-header", "Cookie:" + extra[2]);
        }
        if ("audio".equals(kind)) {
            r.addOption("-f", "bestaudio/best").addOption("-x").addOption("--audio-format", "mp3");
        } else {
            String q = quality == null ? "" : quality.replaceAll("\\D", "");
            if (q.isEmpty()) q = "1080";
            r.addOption("-f", "bv*[height<=" + q + "]+ba/b[height<=" + q + "]/b")
                    .addOption("--merge-output-format", "mp4").addOption("--remux-video", "mp4");
        }
        if (Bridge.cancelled.remove(jobId)) throw new Exception("cancelled");
        YoutubeDL.getInstance().execute(r, jobId, (pct, eta, line) -> {
            if (progress != null) progress.on(pct.intValue(), bps(line), eta);
            return Unit.INSTANCE;
        });
        File out = null;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            String n = f.getName();
            if (n.endsWith(".part") || n.endsWith(".ytdl") || n.contains(".temp.")) continue;
            if (out == null || f.length() > out.length()) out = f;
        }
        if (out == null) throw new Exception("no output file");
        return out;
    }

    /** بيوقف عملية الشغلانة */
    static void cancel(String jobId) {
        YoutubeDL.getInstance().destroyProcessById(jobId);
    }

    /** ملف محلي → MP3 في outDir */
    static void convertLocal(Context ctx, File file, File outDir) throws Exception {
        local(ctx, file, outDir, null);
    }

    /** ملف محلي → MP3 صغير مونو للكلام في outDir */
    static void toSpeechMp3(Context ctx, File file, File outDir) throws Exception {
        local(ctx, file, outDir, "ExtractAudio:-ac 1 -ar 16000 -b:a 32k");
    }

    private static void local(Context ctx, File file, File outDir, String ppArgs) throws Exception {
        init(ctx);
        YoutubeDLRequest r = new YoutubeDLRequest(file.toURI().toString())
                .addOption("--enable-file-urls").addOption("--no-playlist")
                .addOption("-o", new File(outDir, "%(title).80s.%(ext)s").getAbsolutePath())
                .addOption("-x").addOption("--audio-format", "mp3");
        if (ppArgs != null) r.addOption("--postprocessor-args", ppArgs);
        YoutubeDL.getInstance().execute(r, null, null);
    }

    private static double bps(String line) {
        Matcher m = SPEED.matcher(line);
        if (!m.find()) return 0;
        double v = Double.parseDouble(m.group(1));
        int k = m.group(2).isEmpty() ? 0 : "KMG".indexOf(m.group(2)) + 1;
        return v * Math.pow(1024, k);
    }

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
