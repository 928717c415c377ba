/*
 * Wraps newer-platform framework calls (notification channels, the channel-aware
 * Notification.Builder, startForegroundService and the typed startForeground) in separate static
 * methods, so callers can reach them only behind an SDK_INT check, as Bridge does for newBuilder.
 */
package com.obmeza.nazlha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** نداءات API 26+ في دوال منفصلة */
public final class ApiCompat {
  public static void init() {}
  public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
  public static ComponentName startForegroundService(MainActivity a, Intent i) {
    return a.startForegroundService(i);
  }
  public static Notification.Builder newBuilder(Context c, String channelId) {
    return new Notification.Builder(c, channelId);
  }
  /**
   * The three overloads differ only in which service class they accept; each forwards to that
   * service's startForeground with the given id, notification and service type.
   */
  public static void startForeground(DlService s, int id, Notification n, int type) {
    s.startForeground(id, n, type);
  }
  public static void startForeground(FloatService s, int id, Notification n, int type) {
    s.startForeground(id, n, type);
  }
  public static void startForeground(SongService s, int id, Notification n, int type) {
    s.startForeground(id, n, type);
  }
}
