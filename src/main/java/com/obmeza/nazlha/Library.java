/*
 * Collects up to 500 video and then up to 500 audio entries from the device MediaStore into one
 * JSON array, newest first within each kind. list calls query once per collection and both calls
 * append to the same array, so videos always come before audio. Below API 29 the rows are limited
 * to files whose path contains /Download/.
 */
package com.obmeza.nazlha;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** قائمة ملفات الفيديو/الصوتي على الجهاز عبر MediaStore. */
class Library {

  /** يعيد JSON مصفوفة: {uri, name, mime, size, dur(ث), added(ثانية), kind} حتى 500 عنصر لكل نوع. */
  static JSONArray list(Context ctx) {
    JSONArray out = new JSONArray();
    query(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video", out);
    query(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "audio", out);
    return out;
  }

  /**
   * Appends the rows of one collection to out. A null cursor or any exception ends the method
   * quietly, and out keeps whatever rows were already added.
   */
  private static void query(Context ctx, Uri col, String kind, JSONArray out) {
    String[] proj = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
      MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DURATION };
    String sel = null; String[] argv = null;
    if (Build.VERSION.SDK_INT < 29) {
      // على الإصدارات الأقدم من 29 نقصر النتائج على مجلد Download عبر عمود data
      sel = MediaStore.MediaColumns.DATA + " LIKE ?";
      argv = new String[]{ "%/Download/%" };
    }
    String ord = MediaStore.MediaColumns.DATE_ADDED + " DESC";
    try (Cursor c = ctx.getContentResolver().query(col, proj, sel, argv, ord)) {
      if (c == null) return;
      int n = 0;
      // Stops after 500 appended rows for this collection, and the cursor is closed by
      // try-with-resources either way.
      while (c.moveToNext() && n < 500) {
        // Column indexes follow the proj order: 0 id, 1 name, 2 mime, 3 size, 4 date added, 5
        // duration.
        long id = c.getLong(0);
        String mime = c.getString(2);
        if (mime == null) mime = kind + "/*";
        JSONObject o = new JSONObject();
        o.put("uri", ContentUris.withAppendedId(col, id).toString());
        o.put("name", c.getString(1) == null ? "" : c.getString(1));
        o.put("mime", mime);
        o.put("size", c.getLong(3));
        o.put("added", c.getLong(4));
        // Duration is read in milliseconds, and integer division gives whole seconds, so 95400
        // becomes 95.
        o.put("dur", c.getLong(5) / 1000);
        o.put("kind", kind);
        out.put(o);
        n++;
      }
    } catch (Throwable ignored) {}
  }
}
