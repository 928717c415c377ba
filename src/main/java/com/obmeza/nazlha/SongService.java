/*
 * Shows a draggable circular overlay button above other apps, kept alive as a microphone
 * foreground service whose notification stops it when tapped. A tap without dragging records about
 * ten seconds of microphone audio on a worker thread and shows a progress panel under the button.
 * The recording is posted as raw bytes to the recognize endpoint, and a result panel then shows
 * the song or an error. Panels are rebuilt from scratch for each stage, but only one is attached
 * at a time. The busy flag stops a second recording until result runs on the main thread.
 */
package com.obmeza.nazlha;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** "زر التعرف على الأغاني": buzzer فوق أي تطبيق — يسجّل ~10 ثواني من المايك،
 *  يبعتها لـ /api/recognize، ويعرض الأغنية + زر يوتيوب. */
public class SongService extends Service {

    /**
     * The endpoint can be overridden with the nazlha.songs JVM system property; otherwise the
     * built-in default is used.
     */
    private static final String URL = System.getProperty("nazlha.songs", "https://songs.example/api/recognize");
    static final String CH = "nazlha_song";

    /**
     * Set in showBubble, so it stays null until the first bubble is created, and teardown checks
     * it before removing the bubble.
     */
    private WindowManager wm;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView bubble;
    /**
     * bp positions the bubble and pp positions the current panel; pp is replaced by each newPanel
     * call.
     */
    private WindowManager.LayoutParams bp, pp;
    private LinearLayout panel;
    /**
     * Set on the main thread in onTap and cleared only inside result's main-thread post, so taps
     * are ignored while a recording or request is in flight.
     */
    private volatile boolean busy = false;
    /**
     * Re-read from preferences on every start command, so a theme change applies to panels built
     * afterwards but not to the existing bubble.
     */
    private boolean dark;

    /**
     * Returning null means clients cannot bind; the service is driven only through start intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Every start command, including repeats from the notification or the app, refreshes the
     * foreground notification, but the bubble is only created once. Any failure is reported with a
     * toast and shuts the service down, and START_NOT_STICKY keeps the system from restarting it
     * after a kill.
     */
    @Override public int onStartCommand(Intent intent, int f, int s) {
        try {
            if (intent != null && "stop".equals(intent.getAction())) {
                teardown(); stopSelf(); return START_NOT_STICKY;
            }
            dark = getSharedPreferences("nz_ui", MODE_PRIVATE).getBoolean("dark", false);
            notifyFg();
            if (bubble == null) showBubble();
        } catch (Throwable t) {
            try { Toast.makeText(this, "تعذّر تشغيل الزر العائم", Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
            teardown(); stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * The notification's tap action sends a "stop" start intent back to this service, and
     * onStartCommand handles it by tearing down. The same number 3 serves as the PendingIntent
     * request code and the notification id.
     */
    private void notifyFg() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CH, "زر التعرف على الأغاني", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        Intent stop = new Intent(this, SongService.class).setAction("stop");
        b.setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("Down")
            .setContentText("زر التعرف على الأغاني شغال. اضغط هنا لإيقافه")
            .setOngoing(true).setContentIntent(PendingIntent.getService(this, 3, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Notification n = b.build();
        // خدمة أمامية من نوع الميكروفون على API 30+، وstartForeground عادي تحته.
        if (Build.VERSION.SDK_INT >= 30)
            startForeground(3, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else
            startForeground(3, n);
    }

    /**
     * TYPE_APPLICATION_OVERLAY is required from API 26, and older releases use TYPE_PHONE.
     */
    private int type() { return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE; }

    private void showBubble() {
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        bubble = new TextView(this);
        bubble.setText("🎵"); bubble.setTextSize(24);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextColor(Color.parseColor("#0E1116"));
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL); gd.setColor(Color.parseColor("#C6FF3D"));
        gd.setStroke(dpToPx(2), Color.WHITE);
        bubble.setBackground(gd);
        bubble.setElevation(dpToPx(6));

        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath the bubble.
        bp = new WindowManager.LayoutParams(dpToPx(58), dpToPx(58), type(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        bp.gravity = Gravity.TOP | Gravity.START; bp.x = dpToPx(10); bp.y = dpToPx(220);

        // A float array holds the gesture state, because lambdas can only capture effectively
        // final locals, so mutable fields must live in an array.
        final float[] t = new float[5]; // startX,startY,rawX,rawY,moved
        // Holding the bubble for 1.8 seconds without dragging stops the whole service.
        final Runnable longPress = () -> { teardown(); stopSelf(); };
        bubble.setOnTouchListener((v, ev) -> {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    t[0] = bp.x; t[1] = bp.y; t[2] = ev.getRawX(); t[3] = ev.getRawY(); t[4] = 0;
                    ui.postDelayed(longPress, 1800); return true;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts once the finger moves more than 6dp on either axis, for
                    // example about 16px at density 2.625. The long-press timer is then cancelled,
                    // so dragging never stops the service.
                    if (Math.abs(ev.getRawX() - t[2]) > dpToPx(6) || Math.abs(ev.getRawY() - t[3]) > dpToPx(6)) { t[4] = 1; ui.removeCallbacks(longPress); }
                    // The new position is the position at touch-down plus the raw finger offset,
                    // and the panel is moved too so it follows the bubble.
                    if (t[4] == 1) { bp.x = (int) (t[0] + ev.getRawX() - t[2]); bp.y = (int) (t[1] + ev.getRawY() - t[3]);
                        try { wm.updateViewLayout(bubble, bp); } catch (Throwable ignore) {} placePanel(); }
                    return true;
                case MotionEvent.ACTION_UP:
                    ui.removeCallbacks(longPress);
                    // Only a release without any drag counts as a tap.
                    if (t[4] == 0) onTap();
                    return true;
                case MotionEvent.ACTION_CANCEL: ui.removeCallbacks(longPress); return true;
            }
            return false;
        });
        wm.addView(bubble, bp);
    }

    /**
     * Keeps the 300dp-wide panel at least 8dp from both screen edges and 66dp below the bubble's
     * top, which leaves an 8dp gap under the 58dp bubble. For example, on a 1080px screen at
     * density 2.75, the right limit is 1080 − 825 − 22 = 233, so a bubble at x=600 puts the panel
     * at x=233.
     */
    private void placePanel() {
        if (panel == null || pp == null) return;
        int sw = getResources().getDisplayMetrics().widthPixels;
        // If the screen is narrower than 316dp, the inner bound drops below 8dp and Math.max pins
        // the panel at 8dp.
        pp.x = Math.max(dpToPx(8), Math.min(sw - dpToPx(300) - dpToPx(8), bp.x));
        pp.y = bp.y + dpToPx(66);
        try { wm.updateViewLayout(panel, pp); } catch (Throwable ignore) {}
    }

    // --- ألوان ثيم التطبيق (مفتاح nz_ui.dark) ---
    private int dpToPx(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }
    private TextView t(String s, int sp, boolean bold, int color) {
        TextView tv = new TextView(this); tv.setText(s); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD); tv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return tv;
    }
    private TextView btn(String s, boolean primary, View.OnClickListener click) {
        // Primary buttons use a dark label on the accent fill in both themes, and only secondary
        // buttons follow the theme.
        TextView b = t(s, 13, true, Color.parseColor(primary ? "#0E1116" : (dark ? "#E4E6EB" : "#1C1E21")));
        b.setGravity(Gravity.CENTER); b.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8));
        GradientDrawable bg = new GradientDrawable(); bg.setCornerRadius(dpToPx(8));
        if (primary) bg.setColor(Color.parseColor("#C6FF3D"));
        else { bg.setColor(Color.TRANSPARENT); bg.setStroke(dpToPx(1), Color.parseColor(dark ? "#4E4F50" : "#CED0D4")); }
        b.setBackground(bg); b.setOnClickListener(click); return b;
    }
    /**
     * Detaches any existing panel first, so stages replace one another instead of stacking. The
     * new panel is not attached until showPanel is called.
     */
    private LinearLayout newPanel() {
        closePanel();
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL);
        p.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor(dark ? "#242526" : "#FFFFFF"));
        bg.setCornerRadius(dpToPx(12)); bg.setStroke(dpToPx(1), Color.parseColor(dark ? "#3A3B3C" : "#DADDE1"));
        p.setBackground(bg); p.setElevation(dpToPx(8));
        pp = new WindowManager.LayoutParams(dpToPx(300), WindowManager.LayoutParams.WRAP_CONTENT, type(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        pp.gravity = Gravity.TOP | Gravity.START;
        panel = p; return p;
    }
    // After teardown the bubble is gone, and a late result from the worker shows nothing.
    private void showPanel() { if (bubble == null) return; try { wm.addView(panel, pp); placePanel(); } catch (Throwable ignore) {} }
    /**
     * panel is cleared even when removeView throws, so a later newPanel never tries to remove a
     * stale view twice.
     */
    private void closePanel() { try { if (panel != null) wm.removeView(panel); } catch (Throwable ignore) {} panel = null; }
    private int textColor() { return Color.parseColor(dark ? "#E4E6EB" : "#1C1E21"); }
    private int mutedColor() { return Color.parseColor(dark ? "#B0B3B8" : "#65676B"); }

    // --- التسجيل + التعرف ---
    private void onTap() {
        // Repeated taps while busy are dropped silently. The permission check comes before busy is
        // set, so a denied permission never leaves the button locked.
        if (busy) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "افتح Down وفعّل إذن الميكروفون الأول", Toast.LENGTH_LONG).show(); return;
        }
        busy = true;
        LinearLayout p = newPanel();
        p.addView(t("🎧 بسمع الأغنية...", 15, true, textColor()));
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dpToPx(8)); lp.topMargin = dpToPx(10);
        p.addView(bar, lp);
        p.addView(t("قرّب الموبايل من الصوت (10 ثواني)", 12, false, mutedColor()));
        showPanel();
        bubble.animate().alpha(0.55f).setDuration(400).start();
        // Recording and the network call block, so they run off the main thread, and all UI
        // changes are posted back through the ui handler.
        new Thread(() -> record(bar)).start();
    }

    private void record(ProgressBar bar) {
        // The timestamp keeps file names apart, and the finally block deletes the file whatever
        // the outcome.
        File f = new File(getCacheDir(), "bsong_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder r = null;
        try {
            r = new MediaRecorder();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioSamplingRate(44100);
            r.setAudioEncodingBitRate(64000);
            r.setAudioChannels(1);
            r.setOutputFile(f.getAbsolutePath());
            r.prepare(); r.start();
            final int dur = 10000, tick = 100;
            // The loop runs 101 ticks from 0 to 10000 ms, so recording lasts a little over ten
            // seconds. Progress is elapsed*100/dur, for example 2500 ms gives 25 and the last tick
            // gives 100.
            for (int elapsed = 0; elapsed <= dur; elapsed += tick) {
                final int pct = elapsed * 100 / dur;
                ui.post(() -> bar.setProgress(pct));
                Thread.sleep(tick);
            }
            try { r.stop(); } catch (Throwable ignore) {}
            // r is nulled after a normal release so the finally block does not stop or release it
            // a second time.
            r.release(); r = null;

            ui.post(() -> {
                LinearLayout p = newPanel();
                p.addView(t("🔎 بدوّر على الأغنية...", 15, true, textColor()));
                showPanel();
            });
            byte[] audio = Files.readAllBytes(f.toPath());
            OkHttpClient http = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build();
            try (Response resp = http.newCall(new Request.Builder().url(URL)
                    .post(RequestBody.create(audio, MediaType.parse("application/octet-stream"))).build()).execute()) {
                // An empty body is parsed as "{}", which has no ok flag and so shows the default
                // failure message. Unparseable JSON throws and falls through to the generic catch
                // message.
                JSONObject j = new JSONObject(resp.body() == null ? "{}" : resp.body().string());
                if (!j.optBoolean("ok")) { result(null, j.optString("message", "فشل التعرف")); }
                else if (!j.optBoolean("found")) { result(null, "ملقيتش الأغنية 😕 قرّب الموبايل من الصوت وجرب تاني"); }
                else result(j, null);
            }
        } catch (Throwable e) {
            result(null, "تعذّر التسجيل أو الاتصال");
        } finally {
            // Reached with r non-null only when a failure happened before the normal release, so
            // the microphone is freed on error too.
            if (r != null) { try { r.stop(); } catch (Throwable ignore) {} try { r.release(); } catch (Throwable ignore) {} }
            f.delete();
        }
    }

    /**
     * j and errMsg are alternatives: a non-null j shows the found song, and otherwise errMsg is
     * shown with a retry button.
     */
    private void result(JSONObject j, String errMsg) {
        ui.post(() -> {
            // busy is cleared here on the main thread, which re-enables taps, before the result
            // panel is built.
            busy = false; try { bubble.animate().alpha(1f).setDuration(200).start(); } catch (Throwable ignore) {}
            LinearLayout p = newPanel();
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); row.setGravity(Gravity.CENTER_VERTICAL);
            if (j != null) {
                String title = j.optString("title"), artist = j.optString("artist");
                p.addView(t("لقيتها 🎶", 12, true, Color.parseColor(dark ? "#C6FF3D" : "#4F7A00")));
                p.addView(t(title, 17, true, textColor()));
                p.addView(t(artist + (j.optString("album").isEmpty() ? "" : " · " + j.optString("album")), 13, false, mutedColor()));
                row.addView(btn("يوتيوب", true, v -> {
                    try {
                        // The search query is the artist and title joined by a space, URL-encoded
                        // so spaces and Arabic text survive in the link.
                        Intent yt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(artist + " " + title)));
                        // FLAG_ACTIVITY_NEW_TASK is required because a service has no activity
                        // task to launch into.
                        yt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(yt);
                    } catch (Throwable ignore) {} closePanel();
                }));
                row.addView(btn("نسخ", false, v -> { try {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("song", artist + " - " + title));
                    Toast.makeText(this, "اتنسخ", Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {} }));
            } else {
                p.addView(t(errMsg, 14, false, textColor()));
                // Retry works because busy was already cleared above, so onTap starts a fresh
                // recording.
                row.addView(btn("جرب تاني", true, v -> { closePanel(); onTap(); }));
            }
            row.addView(btn("إغلاق", false, v -> closePanel()));
            for (int i = 0; i < row.getChildCount(); i++) {
                // Every button after the first gets an 8dp start margin, which falls on its right
                // side in this RTL row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMarginStart(i == 0 ? 0 : dpToPx(8));
                row.getChildAt(i).setLayoutParams(lp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.topMargin = dpToPx(12);
            p.addView(row, rp);
            showPanel();
        });
    }

    /**
     * Safe to call more than once, since panel and bubble are nulled and removal errors are
     * ignored. It is reached from stop intents, long press, start failures and onDestroy.
     */
    private void teardown() {
        closePanel();
        try { if (bubble != null && wm != null) wm.removeView(bubble); } catch (Throwable ignore) {}
        bubble = null;
    }

    @Override public void onDestroy() { teardown(); super.onDestroy(); }
}
