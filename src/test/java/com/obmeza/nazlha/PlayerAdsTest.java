/*
 * Drives MainActivity's bridge under Robolectric to check the floating player service, the in-app
 * player dialog with its audio service, the stored theme, and when ad dialogs are shown. Each test
 * calls bridge methods directly, then reads what Robolectric's shadows recorded: started and
 * stopped services and activities, windows added to a WindowManager, notifications and dialogs.
 * Views are found by walking view trees with the views and text helpers from ServerJobsTest. Where
 * the app posts work to the main looper, the test idles that looper before checking, so the posted
 * tasks have run.
 */
package com.obmeza.nazlha;

import static com.obmeza.nazlha.ServerJobsTest.text;
import static com.obmeza.nazlha.ServerJobsTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** Players, theme and ads: the floating player, the in-app player, the theme, ads. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAdsTest {
    Page p;

    @Before
    public void setUp() throws Exception {
        // A new Page per test launches MainActivity afresh, so every test starts from a newly
        // set-up activity and bridge.
        p = new Page();
    }

    /**
     * Returns the first PlayerView in a depth-first walk that includes root itself, or null when
     * the tree has none; callers then call getPlayer on it directly.
     */
    static PlayerView playerView(View root) {
        for (View v : views(root, new ArrayList<>())) if (v instanceof PlayerView) return (PlayerView) v;
        return null;
    }

    @Test
    public void floatingPlayerOpensCyclesSizeAndStopsFromItsNotification() throws Exception {
        // Without overlay permission, floatAllowed is false and openFloat sends the user to the
        // overlay-permission settings screen instead of starting a service.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(p.act.bridge.floatAllowed());
        p.act.bridge.openFloat("http://127.0.0.1:1/v.mp4", "V", false);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(p.act.getApplication()).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(p.act.bridge.floatAllowed());
        // With permission granted, the last argument true comes through as the "audio" extra on
        // the service intent.
        p.act.bridge.openFloat("http://127.0.0.1:1/v.mp4", "V", true);
        Intent start = shadowOf(p.act.getApplication()).getNextStartedService();
        assertTrue(start.getBooleanExtra("audio", false));
        // Robolectric records the start request but does not run the service, so the test builds
        // FloatService from the captured intent and calls onStartCommand itself.
        FloatService svc = Robolectric.buildService(FloatService.class, start).create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        // The floating window is found through the service's WindowManager by its resize button
        // label; the button's root view holds the PlayerView.
        View root = text(wm, "⤢").getRootView();
        ExoPlayer player = (ExoPlayer) playerView(root).getPlayer();
        assertTrue(player.isPlaying());
        assertEquals("http://127.0.0.1:1/v.mp4", player.getCurrentMediaItem().uri.toString());
        // The first ⤢ click must widen the window and the second must make it narrower than at the
        // start, so the size steps through at least three widths rather than toggling between two.
        int width = root.getLayoutParams().width;
        text(wm, "⤢").performClick();
        assertTrue(root.getLayoutParams().width > width);
        text(wm, "⤢").performClick();
        assertTrue(root.getLayoutParams().width < width);
        text(wm, "⏯").performClick();
        assertFalse(player.isPlaying());

        NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
        // Replays the content intent of the notification posted under id 2 into onStartCommand;
        // the service must then remove its window and stop itself.
        svc.onStartCommand(shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent(), 0, 2);
        assertNull(text(wm, "⤢"));
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void inAppPlayerPlaysAndKeepsPlayServiceForAudio() throws Exception {
        // Video opens in a playing dialog and starts no service.
        p.act.bridge.play("http://127.0.0.1:1/v.mp4", "video/mp4", "Video");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(playerView(d.getWindow().getDecorView()).getPlayer().isPlaying());
        assertNull(shadowOf(p.act.getApplication()).getNextStartedService());

        // Audio also starts PlayService, whose notification text carries the title passed to play.
        p.act.bridge.play("http://127.0.0.1:1/a.mp3", "audio/mpeg", "Song");
        Intent svc = shadowOf(p.act.getApplication()).getNextStartedService();
        assertEquals(PlayService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(PlayService.class, svc).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) p.act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Song", shadowOf(nm).getNotification(2).extras.getString(android.app.Notification.EXTRA_TEXT));

        // A second audio track stops PlayService once; after idling there is no further stop, and
        // the dialog plays the new track. Dismissing that dialog stops the service again.
        p.act.bridge.play("http://127.0.0.1:1/b.mp3", "audio/mpeg", "Song 2");
        assertEquals(PlayService.class.getName(), shadowOf(p.act.getApplication()).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(p.act.getApplication()).getNextStoppedService());
        assertTrue(playerView(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getPlayer().isPlaying());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayService.class.getName(), shadowOf(p.act.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void themeIsStoredAndColoursTheWindow() throws Exception {
        // The getBoolean defaults are the opposite of the expected values, so each check fails if
        // setTheme stored nothing under "dark" in "nz_ui".
        p.act.bridge.setTheme(true);
        assertTrue(p.act.getSharedPreferences("nz_ui", 0).getBoolean("dark", false));
        assertEquals(Color.parseColor("#18191A"), p.act.getWindow().getStatusBarColor());
        p.act.bridge.setTheme(false);
        assertFalse(p.act.getSharedPreferences("nz_ui", 0).getBoolean("dark", true));
        assertEquals(Color.WHITE, p.act.getWindow().getStatusBarColor());
    }

    @Test
    public void adsShowAfterEveryFreqthDownloadAndAtTheFrontOnlyWhenOnForAndroid() throws Exception {
        Bridge b = p.act.bridge;
        // With 2 as the last argument, the first finished job shows no dialog and the second shows
        // one; adStatus must change once an ad has been shown.
        b.setAdsV2(true, "android", false, true, 2);
        String before = b.adStatus();
        assertTrue(before.startsWith("stand-in"));
        b.jobFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        b.jobFinished();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(before.equals(b.adStatus()));

        // With the third argument true and the last 0, onRestart shows another ad dialog, bringing
        // the shown count to 2.
        b.setAdsV2(true, "android", true, false, 0);
        p.act.onRestart();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // With "ios" in place of "android", adStatus reads "off", and neither a finished job nor
        // onRestart adds a dialog, so the count stays 2.
        b.setAdsV2(true, "ios", true, true, 1);
        assertEquals("off", b.adStatus());
        b.jobFinished();
        shadowOf(Looper.getMainLooper()).idle();
        p.act.onRestart();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
