/*
 * Keeps audio playback alive as a foreground service that shows an ongoing notification. begin
 * stores the title in a static field and then starts the service, and onStartCommand reads that
 * field to build the notification. This means the title must be set before each start, and calling
 * begin again refreshes the text. end stops the service, and tapping the notification brings
 * MainActivity to the front.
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

/** Foreground service يُبقي تشغيل الصوت حياً مع إشعار ثابت. */
public class PlayService extends Service {
  static final String CH = "down_play";

  /**
   * A null title is stored as empty, which the notification shows as the default playing text.
   */
  static void begin(Context ctx, String title) {
    PlayService.title = (title == null) ? "" : title;
    try {
      Intent i = new Intent(ctx, PlayService.class);
      // From API 26 a foreground start is used, which obliges onStartCommand to call
      // startForeground.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
      else ctx.startService(i);
    } catch (Throwable ignored) {}
  }

  // تُحدَّث عن طريق إعادة بدء الخدمة (نحتفظ بآخر عنوان بسيط لعدم تعقيد)
  static String title = "";

  static void end(Context ctx) {
    try { ctx.stopService(new Intent(ctx, PlayService.class)); } catch (Throwable ignored) {}
  }

  @Override public int onStartCommand(Intent intent, int f, int s) {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= 26)
        nm.createNotificationChannel(new NotificationChannel(CH, "تشغيل الصوت", NotificationManager.IMPORTANCE_LOW));
      Notification.Builder nb = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(this, CH) : new Notification.Builder(this);
      nb.setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("Down").setContentText(title.isEmpty() ? "بيشغّل صوت" : title)
        .setOngoing(true);
      Intent on = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      nb.setContentIntent(PendingIntent.getActivity(this, 0, on, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      Notification n = nb.build();
      // Every start reuses notification id 2, so the same notification is replaced. From API 29
      // the media playback type is declared, and any failure in this block stops the service.
      if (Build.VERSION.SDK_INT >= 29) startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      else startForeground(2, n);
    } catch (Throwable e) { stopSelf(); }
    // If the system kills the service, it is not recreated automatically.
    return START_NOT_STICKY;
  }
  @Override public IBinder onBind(Intent i) { return null; }
}
