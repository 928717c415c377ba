package com.obmeza.nazlha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.schabi.newpipe.extractor.NewPipe;

import standin.Server;

/** The YouTube jobs through the NewPipe stand-in and the YouTube stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    Page p;
    Server s;
    File audio, v360, v720;

    @Before
    public void setUp() throws Exception {
        p = new Page();
        s = Server.start();
        audio = Page.make("a.m4a", "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "aac");
        v360 = Page.make("v360.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:duration=2", "-an", "-c:v", "libx264");
        v720 = Page.make("v720.mp4", "-f", "lavfi", "-i", "testsrc=size=1280x720:duration=2", "-an", "-c:v", "libx264");
    }

    /** A copy of the file that the job's (first) done event names in Downloads. */
    File saved(String job) throws Exception {
        for (String js : p.calls)
            if (js.contains("__nzEv(\"" + job + "\"") && js.contains("\"state\":\"done\"")) {
                String uri = new JSONObject(payload(js)).getString("uri");
                assertTrue(uri, uri.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString()));
                File copy = new File(Page.DIR, "saved-" + job);
                try (InputStream in = p.act.getContentResolver().openInputStream(Uri.parse(uri))) {
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return copy;
            }
        throw new AssertionError("no done event: " + p.calls);
    }

    /** The file's streams as ffprobe lists them: "video,HEIGHT" and "audio" lines. */
    static String streams(File f) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,height", "-of", "csv=p=0",
                f.getPath()).start();
        return new String(probe.getInputStream().readAllBytes()).trim();
    }

    /** Makes the call while the bridge's warm-up is still initialising the extractor. */
    static void beforeWarmUp(Runnable call) throws Exception {
        Field inited = YtBridge.class.getDeclaredField("inited");
        inited.setAccessible(true);
        synchronized (YtBridge.class) {
            inited.set(null, false);
            NewPipe.init(null);
            call.run();
            Thread.sleep(500);
        }
    }

    @Test
    public void videoAndAudioDownloadsSaveWithProgressAndNotifications() throws Exception {
        String link = s.video("one", "Clip One", audio, Map.of(360, v360, 720, v720));
        Robolectric.buildService(DlService.class).create().startCommand(0, 1);
        p.act.bridge.start("j2v", link, "video", "720", false);
        p.await(60, "\"j2v\"", "\"state\":\"end\"");
        String all = String.join("\n", p.calls);
        assertTrue(all.contains("\"state\":\"info\",\"title\":\"Clip One\""));
        assertTrue(all.contains("\"state\":\"prog\""));
        assertTrue(all.contains("\"state\":\"done\",\"file\":\"Clip One 720p.mp4\""));
        assertEquals("video,720\naudio", streams(saved("j2v")));
        assertEquals(DlService.class.getName(), shadowOf(p.act.getApplication()).getNextStartedService().getComponent().getClassName());
        NotificationManager nm = (NotificationManager) p.act.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(nm).getNotification(DlService.ID);
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "اتحمّل ✓".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));

        p.act.bridge.start("j2a", link, "audio", "", false);
        p.await(60, "\"j2a\"", "\"state\":\"end\"");
        assertEquals(audio.length(), saved("j2a").length());

        p.act.bridge.downloadVideo("j2y", link, "360");
        String yt = p.await(60, "__nazlhaYt(\"j2y\"");
        assertTrue(yt, yt.contains("\"ok\":true") && yt.contains("Clip One 360p.mp4"));
        assertEquals("video,360\naudio", streams(saved("j2y")));
    }

    @Test
    public void playlistSavesEveryPageAndNotesTheFailedItem() throws Exception {
        s.video("p1", "List A", audio, Map.of(360, v360));
        s.video("p2", "List B", audio, Map.of(360, v360));
        s.video("p3", "List C", audio, Map.of(360, v360));
        String list = s.playlist("pl", "p1", "p2", "missing", "p3");
        p.act.bridge.start("j3", list, "video", "360", true);
        String end = p.await(120, "\"j3\"", "\"state\":\"end\"");
        assertTrue(end, end.contains("\"saved\":\"3 من 4\"") && end.contains("1 فيديو فشلوا"));
        assertEquals("video,360\naudio", streams(saved("j3")));
    }

    @Test
    public void resolveAnswersTheM4aItem() throws Exception {
        String link = s.video("r1", "Resolve Me", audio, Map.of());
        beforeWarmUp(() -> p.act.bridge.resolve("j4", link, "audio", ""));
        JSONObject res = new JSONObject(payload(p.await(30, "__nazlhaYt(\"j4\"")));
        assertTrue(res.getBoolean("ok"));
        JSONObject item = res.getJSONArray("items").getJSONObject(0);
        assertEquals("Resolve Me.m4a", item.getString("filename"));
        assertTrue(item.getString("url").startsWith(s.base + "media/"));
    }

    @Test
    public void fastDownloadUsesRangesOrHandsToDownloadManager() throws Exception {
        String url = s.media("fast.mp4", v720);
        p.act.bridge.fastDownload("j7", url, "fast.mp4");
        assertTrue(p.await(30, "__nazlhaYt(\"j7\"").contains("\"ok\":true"));
        assertEquals(v720.length(), saved("j7").length());

        p.act.bridge.fastDownload("j7dm", s.base + "plain/fast.mp4", "fast.mp4");
        assertTrue(p.await(30, "__nazlhaYt(\"j7dm\"").contains("\"note\":\"dm\""));
        DownloadManager dm = (DownloadManager) p.act.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void previewAndSearchReadTheStandIn() throws Exception {
        String link = s.video("pv", "Preview Clip", audio, Map.of());
        beforeWarmUp(() -> p.act.bridge.preview("j8", link));
        JSONObject prev = new JSONObject(payload(p.await(30, "__nzPrev(\"j8\"")));
        assertEquals("Preview Clip", prev.getString("title"));
        assertEquals(2, prev.getLong("dur"));
        assertTrue(prev.getString("thumb").endsWith("pv.jpg"));

        for (int i = 0; i < 22; i++) s.video("sr" + i, "Searchable " + i, audio, Map.of());
        p.act.bridge.search("j9", "searchable");
        JSONObject res = new JSONObject(payload(p.await(30, "__nzSearch(\"j9\"")));
        assertTrue(res.getBoolean("ok"));
        assertEquals(20, res.getJSONArray("items").length());
        assertTrue(res.getJSONArray("items").getJSONObject(0).getString("title").startsWith("Searchable"));
    }

    /** The JSON object a callback was handed. */
    static String payload(String js) {
        return js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1);
    }
}
