/*
 * Plays a media URL with ExoPlayer in a draggable window drawn over other apps, and runs as a
 * foreground media-playback service. onStartCommand either handles the "stop" action that the
 * notification sends, or posts that notification and calls show with the url, an optional referer
 * and an audio flag. show calls teardown and then rebuilds everything: the rounded frame, the
 * player view, the toolbar, the window parameters, the drag handling and a player with its HTTP
 * headers. teardown releases the player and removes the window. Close, player errors, the stop
 * action and onDestroy all call it, so a new show replaces the previous window rather than adding
 * one.
 */
package com.obmeza.nazlha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.HashMap;

public class FloatService extends Service {
    static final String CH = "nazlha_float";
    /**
     * Heights follow as width × 9 / 16 in integer math: 200→112, 280→157, 340→191 dp.
     */
    private static final int[] WIDTHS = {200, 280, 340}; // dp widths, 16:9

    private WindowManager wm;
    private FrameLayout root;
    private WindowManager.LayoutParams lp;
    private ExoPlayer player;
    /**
     * Starts at the middle size. Because it is a field, a new show keeps the size last chosen.
     */
    private int sizeIdx = 1;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Rounds to the nearest pixel: density 1.5 and v = 5 give 7.5 + 0.5 = 8.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This action comes from tapping this service's own notification.
            if (intent != null && "stop".equals(intent.getAction())) {
                teardown();
                stopSelf();
                return START_NOT_STICKY;
            }
            // The notification goes up before the url check, so even a start without a url enters
            // the foreground before stopping.
            notifyFg();
            String url = intent == null ? null : intent.getStringExtra("url");
            if (url == null) { stopSelf(); return START_NOT_STICKY; }
            show(url, intent.getStringExtra("ref"), intent.getBooleanExtra("audio", false));
        } catch (Throwable e) {
            try { Toast.makeText(this, "تعذّر فتح النافذة العائمة", Toast.LENGTH_LONG).show(); }
            catch (Throwable ignored) {}
            teardown();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void notifyFg() {
        if (Build.VERSION.SDK_INT >= 26)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CH, "النافذة العائمة", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH)
                : new Notification.Builder(this);
        // Tapping the notification sends the stop action back to this service.
        Intent stop = new Intent(this, FloatService.class).setAction("stop");
        b.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("Down")
         .setContentText("النافذة العائمة شغالة. اضغط للإغلاق").setOngoing(true)
         .setContentIntent(PendingIntent.getService(this, 2, stop,
                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Id 2 differs from the download service's id 1, so both notifications can be shown
        // together.
        if (Build.VERSION.SDK_INT >= 29) startForeground(2, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(2, b.build());
    }

    private TextView btn(String sym) {
        TextView t = new TextView(this);
        t.setText(sym);
        t.setTextColor(Color.parseColor("#C6FF3D"));
        t.setTextSize(17);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8), dp(4), dp(8), dp(4));
        return t;
    }

    private void show(String url, String ref, boolean audio) {
        teardown();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        root = new FrameLayout(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(2), Color.parseColor("#C6FF3D"));
        root.setBackground(bg);
        // Clipping to the background's outline gives the video the same rounded corners.
        root.setClipToOutline(true);
        root.setOutlineProvider(ViewOutlineProvider.BACKGROUND);

        PlayerView pv = new PlayerView(this);
        pv.setUseController(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(pv, new FrameLayout.LayoutParams(-1, -1));

        // For audio, a large glyph fills the otherwise empty video surface.
        if (audio) {
            TextView note = new TextView(this);
            note.setText("♫");
            note.setTextColor(Color.parseColor("#C6FF3D"));
            note.setTextSize(48);
            root.addView(note, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }

        LinearLayout tb = new LinearLayout(this);
        // An ARGB value with alpha 0x99, so the toolbar is semi-transparent over the video.
        tb.setBackgroundColor(Color.parseColor("#990E1116"));
        tb.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = btn("✕"), size = btn("⤢"), open = btn("⇱"), play = btn("⏯");
        close.setOnClickListener(v -> { teardown(); stopSelf(); });
        play.setOnClickListener(v -> { if (player != null) { if (player.isPlaying()) player.pause(); else player.play(); } });
        open.setOnClickListener(v -> {
            // NEW_TASK is needed because the activity starts from a service context, not an
            // activity.
            try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Throwable ignored) {}
        });
        // Cycles the index 0→1→2→0; going from 280 to 340 dp makes the height 191 dp.
        size.setOnClickListener(v -> {
            sizeIdx = (sizeIdx + 1) % WIDTHS.length;
            lp.width = dp(WIDTHS[sizeIdx]);
            lp.height = dp(WIDTHS[sizeIdx] * 9 / 16);
            try { wm.updateViewLayout(root, lp); } catch (Throwable ignored) {}
        });
        tb.addView(close); tb.addView(play); tb.addView(size); tb.addView(open);
        root.addView(tb, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // versions use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE leaves key input with the app behind. LAYOUT_NO_LIMITS lets the window be
        // dragged past the screen edges.
        lp = new WindowManager.LayoutParams(dp(WIDTHS[sizeIdx]), dp(WIDTHS[sizeIdx] * 9 / 16), type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // x and y are then offsets from the top-left corner.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = dp(16);
        lp.y = dp(120);

        // drag from the video surface; a short tap toggles playback
        final float[] t = new float[4]; // x, y, startRawX, startRawY
        pv.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the window's position and the finger's raw position when the gesture
                    // starts, so each move is measured from there.
                    t[0] = lp.x; t[1] = lp.y; t[2] = e.getRawX(); t[3] = e.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // With the window at x = 48 and the finger going down at raw x 300, a move to
                    // 360 puts the window at 108.
                    lp.x = (int) (t[0] + e.getRawX() - t[2]);
                    lp.y = (int) (t[1] + e.getRawY() - t[3]);
                    try { wm.updateViewLayout(root, lp); } catch (Throwable ignored) {}
                    return true;
                case MotionEvent.ACTION_UP:
                    // Moves under 6 dp on both axes count as a tap, even though the moves already
                    // shifted the window by that much.
                    if (Math.abs(e.getRawX() - t[2]) < dp(6) && Math.abs(e.getRawY() - t[3]) < dp(6))
                        play.performClick();
                    return true;
            }
            // Other actions, such as cancel, are not consumed.
            return false;
        });

        // playback: optional Referer header and a mobile browser UA
        HashMap<String, String> headers = new HashMap<>();
        if (ref != null && !ref.isEmpty()) headers.put("Referer", ref);
        DefaultHttpDataSource.Factory httpF = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);
        // Non-network URIs such as files are handled by DefaultDataSource, and http(s) goes
        // through httpF with the headers above.
        DefaultDataSource.Factory dataF = new DefaultDataSource.Factory(this, httpF);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataF))
                .build();
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                // On any playback error the service shows a toast, releases the player from inside
                // its own callback, and stops.
                Toast.makeText(FloatService.this, "الملف ده مش بيتشغل في النافذة العائمة", Toast.LENGTH_LONG).show();
                teardown();
                stopSelf();
            }
        });
        pv.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.setPlayWhenReady(true);
        // The window is added last; if this throws, onStartCommand's catch releases the player
        // already built.
        wm.addView(root, lp);
    }

    /**
     * Each step has its own try, so a failing release doesn't leave the window on screen. root is
     * nulled so a second call doesn't remove it again.
     */
    private void teardown() {
        try { if (player != null) { player.release(); player = null; } } catch (Throwable ignored) {}
        try { if (root != null && wm != null) wm.removeView(root); } catch (Throwable ignored) {}
        root = null;
    }

    @Override public void onDestroy() {
        teardown();
        super.onDestroy();
    }
}
