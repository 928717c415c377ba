/*
 * Runs transcription, song recognition, the floating song bubble and the notice job against the
 * local Server, while Page captures each script the app evaluates in its WebView. Jobs report
 * progress through page callbacks such as __nzTx and __nzSong, each carrying the job id and a JSON
 * payload with a state field; tests wait for these with Page.await and read the payload through
 * YouTubeTest.payload. setUp makes two short AAC sine tones and registers only one of them with
 * the server under a title and artist, so recognition can end either in done or in none. The class
 * also holds views and text, the view-tree helpers that PlayerAdsTest reuses.
 */
package com.obmeza.nazlha;

import static com.obmeza.nazlha.YouTubeTest.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.Docs;
import standin.Mic;
import standin.Server;

/**
 * Jobs on the app's servers: transcription, song recognition, the song bubble (in the dark theme
 * that setTheme stores), notices.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    Page p;
    Server s;
    File song, unknown;

    @Before
    public void setUp() throws Exception {
        p = new Page();
        s = Server.start();
        // Page.make returns an existing file by name, so ffmpeg runs only when the tone is missing
        // from DIR; the two clips differ only in frequency.
        song = Page.make("song.m4a", "-f", "lavfi", "-i", "sine=frequency=660:duration=2", "-c:a", "aac");
        unknown = Page.make("unknown.m4a", "-f", "lavfi", "-i", "sine=frequency=220:duration=2", "-c:a", "aac");
        s.song(song, "Known Song", "The Band", "First");
    }

    @Test
    public void transcribesSpeechAndFailsOnSilence() throws Exception {
        // espeak-ng writes the speech into DEVICE, where Docs serves it as a document; a nonzero
        // exit fails the test before any job starts.
        File wav = new File(Page.DEVICE, "speech.wav");
        Process say = new ProcessBuilder("espeak-ng", "-w", wav.getPath(), "hello world this is a test of speech").start();
        assertEquals(0, say.waitFor());
        // Waits up to 120 seconds for the done callback of job j12, then checks that a run state
        // was reported on the way and that the payload's text is not blank.
        p.act.bridge.transcribeUri("j12", Docs.document("speech.wav").toString(), "");
        String done = p.await(120, "__nzTx(\"j12\"", "\"state\":\"done\"");
        assertTrue(String.join("\n", p.calls).contains("\"state\":\"run\""));
        assertFalse(new JSONObject(payload(done)).getString("text").trim().isEmpty());

        // The -an flag leaves this video without an audio track; it is copied into DEVICE and
        // handed back through the picker that pickTranscribe opens, and the job must end in err.
        Page.make("silent.mp4", "-f", "lavfi", "-i", "testsrc=size=64x36:duration=1", "-an", "-c:v", "libx264");
        java.nio.file.Files.copy(new File(Page.DIR, "silent.mp4").toPath(), new File(Page.DEVICE, "silent.mp4").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        p.act.bridge.pickTranscribe("j12s");
        ShadowActivity sa = shadowOf(p.act);
        Intent picker = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Docs.document("silent.mp4")));
        p.await(120, "__nzTx(\"j12s\"", "\"state\":\"err\"");
    }

    @Test
    public void recognizesASongAfterTheMicIsGranted() throws Exception {
        // recognizeSong first asks for RECORD_AUDIO; answering with a denial ends the job in err
        // without recording.
        p.act.bridge.recognizeSong("j13d");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(p.act).getLastRequestedPermission().requestedPermissions[0]);
        p.act.onRequestPermissionsResult(MainActivity.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        p.await(10, "__nzSong(\"j13d\"", "\"state\":\"err\"");

        // Once the permission is granted, Mic.clip supplies the recorded audio; the job reports
        // send and then done with the registered title, and a rec state must appear among the
        // calls.
        shadowOf(p.act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Mic.clip = song;
        p.act.bridge.recognizeSong("j13");
        p.await(30, "__nzSong(\"j13\"", "\"state\":\"send\"");
        assertTrue(String.join("\n", p.calls).contains("__nzSong(\"j13\",{\"state\":\"rec\""));
        String done = p.await(60, "__nzSong(\"j13\"", "\"state\":\"done\"");
        assertEquals("Known Song", new JSONObject(payload(done)).getString("title"));

        // The unregistered tone is recorded and sent, and recognition must answer none.
        Mic.clip = unknown;
        p.act.bridge.recognizeSong("j13u");
        p.await(60, "__nzSong(\"j13u\"", "\"state\":\"none\"");
    }

    /**
     * Appends v and then its descendants depth-first to out and returns out, so a parent always
     * comes before its children.
     */
    static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Looks through every view added to this WindowManager, as recorded by Robolectric's shadow,
     * for a TextView whose text equals the given string exactly; null when none matches, which
     * tests use to check a window is gone.
     */
    static TextView text(WindowManager wm, String text) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            for (View v : views(root, new ArrayList<>()))
                if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return (TextView) v;
        return null;
    }

    @Test
    public void songBubbleRecordsShowsTheSongAndStopsFromItsNotification() throws Exception {
        // The bubble needs overlay and microphone permission, and the dark theme is set first so
        // the result panel's colour can be checked below.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(p.act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        p.act.bridge.setTheme(true);
        p.act.bridge.openSongBubble();
        Intent start = shadowOf(p.act.getApplication()).getNextStartedService();
        assertEquals(SongService.class.getName(), start.getComponent().getClassName());
        SongService svc = Robolectric.buildService(SongService.class, start).create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        TextView bubble = text(wm, "🎵");
        Mic.clip = song;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap that starts a recording of
        // Mic.clip; until keeps running the main looper until the result panel shows the title.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        p.until(() -> text(wm, "Known Song") != null, 60);
        View panel = (View) text(wm, "Known Song").getParent();
        assertEquals(Color.parseColor("#242526"), ((GradientDrawable) panel.getBackground()).getColor().getDefaultColor());
        // The button labelled نسخ must put "artist - title" on the clipboard, and the one labelled
        // يوتيوب must start an activity whose URL holds both in a search_query with %20 for
        // spaces.
        text(wm, "نسخ").performClick();
        ClipboardManager cb = (ClipboardManager) svc.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("The Band - Known Song", cb.getPrimaryClip().getItemAt(0).getText().toString());
        text(wm, "يوتيوب").performClick();
        Intent yt = shadowOf(p.act.getApplication()).getNextStartedActivity();
        assertTrue(yt.getDataString().contains("search_query=The%20Band%20Known%20Song"));

        // Clearing api/recognize from the server's record lets the test see when the next upload
        // arrives; the second tap starts a recording that is then stopped through the content
        // intent of notification 3.
        s.seen.remove("api/recognize");
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent stop = shadowOf(shadowOf(nm).getNotification(3).contentIntent).getSavedIntent();
        svc.onStartCommand(stop, 0, 2);
        assertNull(text(wm, "🎵"));
        assertTrue(shadowOf(svc).isStoppedBySelf());
        // The recording that was running goes on to the server; its answer shows nothing once stopped.
        p.until(() -> s.seen.containsKey("api/recognize") && svc.getCacheDir().list((d, n) -> n.startsWith("bsong_")).length == 0, 60);
        // Idling after the wait runs any result already posted to the main looper, so the null
        // check also covers an answer that arrives late.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(text(wm, "Known Song"));
    }

    @Test
    public void noticeJobShowsTheNewestNoticeOnce() throws Exception {
        // The first check posts notification 7345 and stores 12345 as notice_bg in "down"; a
        // second check with the same notice on the server must post nothing after the first is
        // cancelled.
        s.notice(12345, "Hello", "A new version", "https://example.org/");
        NoticeJob.check(p.act);
        NotificationManager nm = (NotificationManager) p.act.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7345);
        assertNotNull(n);
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(12345, p.act.getSharedPreferences("down", 0).getLong("notice_bg", 0));
        nm.cancelAll();
        NoticeJob.check(p.act);
        assertEquals(0, shadowOf(nm).size());

        // schedule must leave exactly one pending job, and it must be periodic.
        NoticeJob.schedule(p.act);
        List<JobInfo> jobs = ((JobScheduler) p.act.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
    }
}
