package com.obmeza.nazlha;

import static com.obmeza.nazlha.YouTubeTest.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.Docs;
import standin.Server;

/** Links through YtDlp on the youtubedl-android stand-in (Debian's yt-dlp). */
@RunWith(RobolectricTestRunner.class)
public class DlpTest {
    Page p;
    Server s;
    File clip;

    @Before
    public void setUp() throws Exception {
        p = new Page();
        s = Server.start();
        clip = Page.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=128x72:duration=2", "-f", "lavfi", "-i",
                "sine=duration=2", "-shortest", "-c:v", "libx264", "-c:a", "aac");
    }

    JSONObject done(String job) throws Exception {
        p.await(120, "\"" + job + "\"", "\"state\":\"end\"");
        for (String js : p.calls)
            if (js.contains("\"" + job + "\"") && js.contains("\"state\":\"done\"")) return new JSONObject(payload(js));
        throw new AssertionError("no done event: " + p.calls);
    }

    @Test
    public void otherLinkDownloadsVideoAndAudio() throws Exception {
        p.act.bridge.start("j5", s.media("clip.mp4", clip), "video", "720", false);
        JSONObject video = done("j5");
        String all = String.join("\n", p.calls);
        assertTrue(all.contains("\"state\":\"info\",\"title\":\"clip\""));
        assertTrue(all.contains("\"state\":\"prog\""));
        assertEquals("clip.mp4", video.getString("file"));
        assertTrue(video.getString("uri").startsWith("content://media/external/downloads/"));

        p.act.bridge.start("j5a", s.media("clip.mp4", clip), "audio", "", false);
        JSONObject audio = done("j5a");
        assertEquals("clip.mp3", audio.getString("file"));
        assertEquals("audio/mpeg", audio.getString("mime"));
    }

    @Test
    public void sniffedLinksSaveDirectlyOrGoToYtDlpWithTheirHeaders() throws Exception {
        p.act.bridge.startSniffed("j6", s.media("direct.mp4", clip), "video", "", "", "");
        assertEquals("direct.mp4", done("j6").getString("file"));

        File m4a = Page.make("sniff.m4a", "-f", "lavfi", "-i", "sine=duration=2", "-c:a", "aac");
        p.act.bridge.startSniffed("j6a", s.media("sniff.m4a", m4a), "audio", "", "", "");
        assertEquals("sniff.mp3", done("j6a").getString("file"));

        File ts = Page.make("seg.ts", "-f", "lavfi", "-i", "testsrc=size=128x72:duration=2", "-f", "lavfi", "-i",
                "sine=duration=2", "-shortest", "-c:v", "libx264", "-c:a", "aac", "-f", "mpegts");
        s.media("seg.ts", ts);
        p.act.bridge.startSniffed("j6h", s.base + "hls/seg.ts.m3u8", "video", "http://ref.example/", "TestAgent/1", "k=v");
        done("j6h");
        Headers h = s.seen.get("hls/seg.ts.m3u8");
        assertEquals("http://ref.example/", h.getFirst("Referer"));
        assertEquals("TestAgent/1", h.getFirst("User-agent"));
        assertEquals("k=v", h.getFirst("Cookie"));

        p.act.bridge.startSniffed("j6f", s.base + "forbidden/x.mp4", "video", "http://ref.example/", "TestAgent/1", "k=v");
        String err = p.await(120, "\"j6f\"", "\"state\":\"err\"");
        assertTrue(err, err.contains(Bridge.arErr("HTTP Error 403: Forbidden")));
        assertEquals("TestAgent/1", s.seen.get("forbidden/x.mp4").getFirst("User-agent"));

        p.act.bridge.startSniffed("j6p", s.base + "page.html", "video", "", "", "");
        assertTrue(p.await(120, "\"j6p\"", "\"state\":\"err\"").contains("\"fallback\":false"));
    }

    @Test
    public void previewOfOtherLinksUsesYtDlp() throws Exception {
        p.act.bridge.preview("j8", s.media("clip.mp4", clip));
        JSONObject prev = new JSONObject(payload(p.await(60, "__nzPrev(\"j8\"")));
        assertTrue(prev.getBoolean("ok"));
        assertEquals("clip", prev.getString("title"));
        p.act.bridge.preview("j8x", "http://127.0.0.1:1/none.mp4");
        assertFalse(new JSONObject(payload(p.await(60, "__nzPrev(\"j8x\""))).getBoolean("ok"));
    }

    @Test
    public void cancelStopsTheRunningJob() throws Exception {
        File big = new File(Page.DIR, "big.mp4");
        byte[] b = new byte[4 << 20];
        new Random(1).nextBytes(b);
        Files.write(big.toPath(), b);
        s.media("big.mp4", big);
        p.act.bridge.start("j10", s.base + "slow/big.mp4", "video", "720", false);
        p.await(60, "\"j10\"", "\"state\":\"prog\"");
        p.act.bridge.cancel("j10");
        p.await(30, "\"j10\"", "\"state\":\"err\"");
        Intent stopped = shadowOf(p.act.getApplication()).getNextStoppedService();
        assertEquals(DlService.class.getName(), stopped.getComponent().getClassName());

        p.act.bridge.start("j10b", s.base + "slow/big.mp4", "video", "720", false);
        p.act.bridge.cancel("j10b");
        p.await(30, "\"j10b\"", "\"state\":\"err\"");
        p.act.bridge.startSniffed("j10s", s.base + "slow/big.mp4", "video", "", "", "");
        p.await(60, "\"j10s\"", "\"state\":\"prog\"");
        p.act.bridge.cancel("j10s");
        p.await(30, "\"j10s\"", "\"state\":\"err\"");
        assertFalse(p.calls.stream().anyMatch(js -> js.contains("\"state\":\"done\"")));
        try (Cursor c = p.act.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"big.mp4"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void pickedFileConvertsToMp3OrFailsWithoutSound() throws Exception {
        Files.copy(clip.toPath(), new File(Page.DEVICE, "song.mp4").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        p.act.bridge.pickConvert("j11");
        ShadowActivity sa = shadowOf(p.act);
        Intent picker = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Docs.document("song.mp4")));
        String conv = p.await(120, "__nzConv(\"j11\"", "\"state\":\"done\"");
        assertTrue(conv, conv.contains("\"file\":\"song.mp3\"") && conv.contains("audio\\/mpeg"));

        Files.copy(Page.make("mute.mp4", "-f", "lavfi", "-i", "testsrc=size=64x36:duration=1", "-an", "-c:v", "libx264").toPath(),
                new File(Page.DEVICE, "mute.mp4").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        p.act.bridge.pickConvert("j11m");
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Docs.document("mute.mp4")));
        p.await(120, "__nzConv(\"j11m\"", "\"state\":\"err\"");
    }
}
