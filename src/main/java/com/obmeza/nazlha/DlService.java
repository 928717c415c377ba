/*
 * Callers drive this service through its static methods. begin creates the channels and starts the
 * service. update stores the text and percent in static fields and reposts the notification only
 * while running is set. end stops the service, and onDestroy clears running and releases the lock.
 * Because the state is static, values set by update before onStartCommand runs are not lost: they
 * appear in the first notification that onStartCommand builds.
 */
package com.obmeza.nazlha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

// Keeps a visible foreground notification (text and progress) alive while a
// download runs, and holds a partial wake-lock so it survives screen-off.
public class DlService extends Service {
    static final String CH = "nazlha_dl";
    static final String CH_DONE = "nazlha_done";
    /**
     * The same id is used by startForeground and by update's notify, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    static final int ID = 1;

    /**
     * The fields are static so update can change what build shows without holding a service
     * instance.
     */
    static String text = "بيحمّل...";
    static int pct = -1; // 0-100, or -1 for indeterminate
    /**
     * Set in onStartCommand and cleared in onDestroy; update only reposts while this is true.
     */
    static boolean running = false;

    private PowerManager.WakeLock wakeLock;

    /**
     * Channels exist only on API 26 and later. This runs on every begin, and registering an id
     * that already exists does not create a duplicate channel.
     */
    static void channels(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CH, "التحميلات الجارية", NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel(CH_DONE, "التحميلات المكتملة", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    static Notification build(Context ctx) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, CH)
                : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("نزّلها")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // pct 40 gives a bar at 40 of 100; the default -1 gives an indeterminate bar.
        if (pct >= 0) b.setProgress(100, pct, false);
        else b.setProgress(0, 0, true);
        // The flags bring an existing MainActivity to the top instead of stacking a new copy.
        // FLAG_IMMUTABLE states the PendingIntent's mutability, which newer Android versions
        // require.
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        b.setContentIntent(PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b.build();
    }

    /**
     * On API 26 and later the service must call startForeground soon after this start, which
     * onStartCommand does. If the start throws, the error is swallowed, running stays false, and
     * later update calls only store their values.
     */
    static void begin(Context app) {
        channels(app);
        try {
            Intent i = new Intent(app, DlService.class);
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(i);
            else app.startService(i);
        } catch (Throwable ignored) {}
    }

    /**
     * The parameter shadows the field, hence the qualified assignment.
     */
    static void update(Context ctx, String t, int pct) {
        text = t;
        DlService.pct = pct;
        if (!running) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(ID, build(ctx));
    }

    static void end(Context app) {
        try { app.stopService(new Intent(app, DlService.class)); } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        // Power lock so large downloads aren't throttled/killed with the screen off.
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "down:dl");
                    // Not reference-counted, so a repeated acquire needs no matching release, and
                    // the single release in onDestroy frees it.
                    wakeLock.setReferenceCounted(false);
                }
            }
            // The 30-minute timeout releases the lock on its own even if end is never called. A
            // start while the lock is still held does not renew it.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(30 * 60 * 1000L);
        } catch (Throwable ignored) {}
        Notification n = build(this);
        // API 29 and later take a foreground-service type; data sync is declared here.
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ID, n);
        // The service is not recreated if its process is killed.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        running = false;
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
