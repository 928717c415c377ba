package com.obmeza.nazlha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** يفحص الإشعارات في الخلفية كل 15 دقيقة (JobScheduler) حتى بعد إغلاق التطبيق. نظام جداول JobScheduler يوقظنا لوحده. */
public class NoticeJob extends JobService {
  /**
   * The base can be overridden through a system property; api/notice is appended directly, so the
   * base needs a trailing slash.
   */
  static final String BASE = System.getProperty("nazlha.notices", "https://notices.example/");
  static final int JOB_ID = 7301;

  /** جدولة وظيفة دورية 15 دقيقة إن لم تكن مجدولة بعد. */
  static void schedule(Context ctx) {
    try {
      JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
      // Returns without rescheduling when a job with this id is pending, so repeated calls keep
      // the existing schedule.
      if (js == null || js.getPendingJob(JOB_ID) != null) return;
      JobInfo ji = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, NoticeJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15 * 60 * 1000L)
        .build();
      js.schedule(ji);
    } catch (Throwable ignored) {}
  }

  /**
   * Returning true keeps the job open until jobFinished is called from the worker thread, and
   * passing false there requests no retry.
   */
  @Override public boolean onStartJob(JobParameters p) {
    new Thread(() -> { try { check(getApplicationContext()); } catch (Throwable ignored) {}
      jobFinished(p, false); }).start();
    return true;
  }
  /**
   * Returning false asks the system not to retry the interrupted run.
   */
  @Override public boolean onStopJob(JobParameters p) { return false; }

  static void check(Context ctx) throws Exception {
    SharedPreferences prefs = ctx.getSharedPreferences("down", MODE_PRIVATE);
    String iid = prefs.getString("notice_iid", "");
    // With no stored install id, nothing is requested.
    if (iid.isEmpty()) return;
    long last = prefs.getLong("notice_bg", 0);
    String ver = "";
    try { ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (Throwable ignored) {}
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + "api/notice?via=bg&iid=" + Uri.encode(iid) + "&v=" + Uri.encode(ver) + "&after=" + last).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(15000);
    if (c.getResponseCode() != 200) { c.disconnect(); return; }
    StringBuilder sb = new StringBuilder();
    try (java.io.Reader is = new java.io.InputStreamReader(c.getInputStream(), "UTF-8")) {
      // Reading stops once the buffer holds at least 20000 characters, but the last read can add
      // up to 4096 more.
      char[] buf = new char[4096]; int n; while ((n = is.read(buf)) > 0 && sb.length() < 20000) sb.append(buf, 0, n);
    }
    c.disconnect();
    JSONObject j = new JSONObject(sb.toString());
    // A missing or non-positive id means there is no notice to show.
    long id = j.optLong("id", 0); if (id <= 0) return;
    // The id is stored before posting, so the next request sends it as after even if posting below
    // fails.
    prefs.edit().putLong("notice_bg", id).apply();

    String link = j.optString("link", "");
    Intent on = link.startsWith("https://") ? new Intent(Intent.ACTION_VIEW, Uri.parse(link)) : new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("down_notice", "إشعارات Down", NotificationManager.IMPORTANCE_DEFAULT));
    Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, "down_notice") : new Notification.Builder(ctx);
    nb.setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(j.optString("title", "Down"))
      .setContentText(j.optString("body", ""))
      .setStyle(new Notification.BigTextStyle().bigText(j.optString("body", "")))
      .setAutoCancel(true)
      .setContentIntent(PendingIntent.getActivity(ctx, (int) id, on, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // Notification ids fall in the range 7000 to 7999, so id 12345 gives 7345, and notices whose
    // ids differ by a multiple of 1000 replace each other.
    nm.notify((int) (id % 1000) + 7000, nb.build());
  }
}
