/*
 * Keeps photos and videos in a PIN-locked private folder for a WebView page: methods marked as
 * JavaScript interfaces return JSON strings, and long jobs run on background threads that report
 * back by calling window callbacks through evaluateJavascript. The PIN is stored only as a salted
 * PBKDF2 hash in preferences, together with a failure counter and a lockout time. A correct PIN
 * sets the static unlocked flag, which the list, thumbnail, add, open, remove, restore and
 * PIN-change calls check first. Imported files are copied under random ids, recorded in
 * index.json, and their originals deleted or queued for a system delete request. Restore copies a
 * file to public storage before removing it from the vault, and every index read-modify-write runs
 * under one lock object.
 */
package com.obmeza.nazlha;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VaultApi — الخزنة المحمية بـ PIN داخل التطبيق نفسه.
 *
 * الملفات بتتنقل لمجلد خاص جوه noBackupFilesDir وبيتحذف الأصل من مكانه،
 * والفهرس محفوظ في index.json جوه نفس المجلد.
 *
 * الملف الناقص (incomplete) مش بيتسجّل في index بالأساس؛ كل نسخة بتتحقق من
 * الطول الفعلي قبل إضافتها.
 */
public class VaultApi {

    /** حالة الفتح في العملية الحالية فقط. مفيش حفظ في LocalStorage. */
    static volatile boolean unlocked = false;

    /**
     * The activity receives the picker, open, delete-request and storage-permission calls, and its
     * vaultBusy flag is cleared here.
     */
    private final MainActivity act;
    private final Context ctx;
    private final WebView web;
    /**
     * Holds each vault file named by its id, plus index.json and the temporary index.tmp used
     * while rewriting.
     */
    private final File dir;          // /noBackupFilesDir/vault
    /**
     * Preference keys: h is the hash, s the salt, a the algorithm name, i the iteration count, f
     * the failure count and u the lockout end in epoch milliseconds.
     */
    private final SharedPreferences sp;
    /**
     * Serialises index rewrites between JavaScript binder calls and the import and restore
     * threads, so two writers cannot drop each other's entries.
     */
    private final Object lock = new Object();

    public VaultApi(MainActivity act, WebView web) {
        this.act = act;
        // The application context is kept so preferences, the content resolver and storage paths
        // do not depend on the activity's lifetime.
        this.ctx = act.getApplicationContext();
        this.web = web;
        // noBackupFilesDir: مش بيتعمل نسخة احتياطية (Auto Backup/ترحيل أجهزة).
        this.dir = new File(ctx.getNoBackupFilesDir(), "vault");
        this.sp = ctx.getSharedPreferences("vault_cfg", Context.MODE_PRIVATE);
        // A failed mkdirs is ignored here; later writes into the folder would then throw and be
        // reported as errors by their callers.
        try { if (!dir.exists()) dir.mkdirs(); } catch (Throwable ignored) {}
    }

    // ---------- PIN key derivation (PBKDF2) ----------

    /** اشتقاق مفتاح بـ PBKDF2. الخوارزمية تختار عند الحفظ وتتخزن مع الهاش. */
    private static byte[] pbkdf2(String pin, byte[] salt, int iters, String algId) throws Exception {
        // The requested key length is 256 bits, so the derived value is 32 bytes with either
        // algorithm.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iters, 256);
        return SecretKeyFactory.getInstance(algId).generateSecret(spec).getEncoded();
    }

    /** أقوى خوارزمية متاحة على الجهاز: PBKDF2-SHA256 من أندرويد 8، وSHA1 كحل احتياطي. */
    private static String algo() {
        // The chosen name is saved under "a" with each hash, so a hash made with SHA1 still
        // verifies with SHA1 on a later, newer system.
        return Build.VERSION.SDK_INT >= 26 ? "PBKDF2WithHmacSHA256" : "PBKDF2WithHmacSHA1";
    }

    /**
     * Only the hash key decides whether a PIN exists; salt and algorithm are not checked here.
     */
    private boolean hasPin() { return sp.getString("h", null) != null; }

    private boolean pinOk(String pin) {
        try {
            // The check repeats the derivation with the stored salt, algorithm and iteration count
            // (default 60000) and compares the results with MessageDigest.isEqual, whose time does
            // not depend on where the bytes differ.
            String h = sp.getString("h", null), s = sp.getString("s", null);
            // algo بيتقرأ من الإعدادات؛ لو مفيش يستخدم أقوى خوارزمية متاحة حالياً.
            String algoId = sp.getString("a", algo());
            // Without a stored hash or salt no PIN can match, so verification simply fails.
            if (h == null || s == null) return false;
            byte[] d = pbkdf2(pin, Base64.decode(s, Base64.NO_WRAP),
                    sp.getInt("i", 60000), algoId);
            return MessageDigest.isEqual(Base64.decode(h, Base64.NO_WRAP), d);
        } catch (Throwable t) { return false; }
    }

    private boolean storePin(String pin) {
        try {
            // A fresh 16-byte salt is drawn on every store, so saving the same PIN twice produces
            // different hashes.
            byte[] salt = new byte[16]; new java.security.SecureRandom().nextBytes(salt);
            String algoId = algo();
            byte[] d = pbkdf2(pin, salt, 60000, algoId);
            // Storing a PIN also resets the failure count and lockout time; apply writes the
            // preferences asynchronously.
            sp.edit()
              .putString("h", Base64.encodeToString(d, Base64.NO_WRAP))
              .putString("s", Base64.encodeToString(salt, Base64.NO_WRAP))
              .putString("a", algoId)
              .putInt("i", 60000).putInt("f", 0).putLong("u", 0).apply();
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Accepts only 4 to 8 ASCII digits; null, letters or a fifth to eighth digit beyond eight all
     * fail.
     */
    private static boolean validPin(String p) { return p != null && p.matches("[0-9]{4,8}"); }

    private static JSONObject o() { return new JSONObject(); }
    private static String err(String e) {
        // Builds {"ok":false,"err":e}, falling back to a fixed literal if JSON building throws.
        try { return o().put("ok", false).put("err", e).toString(); } catch (Throwable t) { return "{\"ok\":false}"; }
    }

    // ---------- واجهة الـ PIN والقفل ----------

    @JavascriptInterface
    public String state() {
        // Callable while locked, so the page can decide between first-time setup and the unlock
        // screen; it reveals only flags and the SDK level.
        try { return o().put("v", 1).put("hasPin", hasPin()).put("unlocked", unlocked)
                .put("sdk", Build.VERSION.SDK_INT).toString(); }
        catch (Throwable t) { return "{}"; }
    }

    @JavascriptInterface
    public String setPin(String pin) {
        // Only the first PIN can be set here; once a hash exists, replacing it requires changePin
        // with the old PIN. Success unlocks immediately.
        if (hasPin()) return err("exists");
        if (!validPin(pin)) return err("bad");
        if (!storePin(pin)) return err("fail");
        unlocked = true;
        return "{\"ok\":true}";
    }

    /** backoff: بعد 5 غلط بيطول الانتظار (30ث ويتضاعف للـ 15 دقيقة). */
    @JavascriptInterface
    public String verify(String pin) {
        try {
            long now = System.currentTimeMillis();
            long until = sp.getLong("u", 0);
            // The lockout is checked before the PIN, so even a correct PIN is refused while
            // waiting; the remaining time is rounded up, so 1500 ms left reports 2 seconds.
            if (until > now) {
                return o().put("ok", false).put("wait", (int)((until - now + 999) / 1000)).toString();
            }
            // A null PIN is treated as empty, which never passes validation and therefore never
            // matches.
            if (pinOk(pin == null ? "" : pin)) {
                sp.edit().putInt("f", 0).putLong("u", 0).apply();
                unlocked = true;
                return "{\"ok\":true}";
            }
            // The wait is 30 seconds shifted left by the number of failures past four, with the
            // shift capped at 5 and the result at 900 seconds: f=5 gives 30 s, f=6 60 s, f=9 480
            // s, and f=10 or more 960 capped to 900 s.
            int f = sp.getInt("f", 0) + 1;
            long wait = 0;
            if (f >= 5) {
                int step = f - 5;
                long sec = Math.min(900, 30L << Math.min(step, 5));
                wait = sec * 1000;
            }
            // Below five failures the lockout time is reset to 0, so only the count grows.
            sp.edit().putInt("f", f).putLong("u", wait > 0 ? now + wait : 0).apply();
            // "left" is the number of attempts before the first lockout and never drops below
            // zero.
            return o().put("ok", false).put("left", Math.max(0, 5 - f))
                    .put("wait", (int)(wait / 1000)).toString();
        } catch (Throwable t) { return err("fail"); }
    }

    @JavascriptInterface
    public String changePin(String oldPin, String newPin) {
        // The vault must be unlocked and the old PIN correct; storePin then resets the failure
        // state as well.
        if (!unlocked) return err("locked");
        if (!validPin(newPin)) return err("bad");
        if (!pinOk(oldPin == null ? "" : oldPin)) return err("wrong");
        return storePin(newPin) ? "{\"ok\":true}" : err("fail");
    }

    /**
     * Only the in-memory flag is cleared; files and the index are not touched.
     */
    @JavascriptInterface
    public void lock() { unlocked = false; }

    /** إبلاغ الـ Activity بدخول/خروج وضع الخزنة. */
    @JavascriptInterface
    public void mode(boolean on) { act.vaultMode(on); }

    // ---------- الفهرس ----------

    private File idx() { return new File(dir, "index.json"); }

    /**
     * A missing, unreadable or unparseable index all yield an empty array; the whole file is read
     * into memory before parsing.
     */
    private JSONArray readIdx() {
        try {
            File f = idx();
            if (!f.exists()) return new JSONArray();
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] t = new byte[8192]; int n;
            try { while ((n = fis.read(t)) > 0) b.write(t, 0, n); }
            finally { fis.close(); }
            return new JSONArray(b.toString("UTF-8"));
        } catch (Throwable t) { return new JSONArray(); }
    }

    /**
     * Writes to a temporary file, syncs it to disk and renames it over index.json, so a reader
     * sees either the old or the new index; a failed rename throws and leaves the old index in
     * place.
     */
    private void writeIdx(JSONArray a) throws Exception {
        File tmp = new File(dir, "index.tmp");
        java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
        try {
            fos.write(a.toString().getBytes("UTF-8"));
            fos.getFD().sync();
        } finally { fos.close(); }
        if (!tmp.renameTo(idx())) throw new Exception("rename");
    }

    /**
     * Linear scan that returns the first object whose id matches, skipping non-object entries, or
     * null if none matches.
     */
    private JSONObject find(JSONArray a, String id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e != null && id.equals(e.optString("id"))) return e;
        }
        return null;
    }

    // ---------- قائمة الملفات ----------

    @JavascriptInterface
    public String list() {
        if (!unlocked) return err("locked");
        synchronized (lock) {
            try {
                JSONArray a = readIdx();
                long bytes = 0;
                // The total comes from the sizes recorded at import, not from the files on disk; a
                // non-object entry makes getJSONObject throw and the call return an error.
                for (int i = 0; i < a.length(); i++) bytes += a.getJSONObject(i).optLong("size");
                return o().put("ok", true).put("items", a).put("bytes", bytes).toString();
            } catch (Throwable t) { return err("fail"); }
        }
    }

    // ---------- مصغّرات (بتتفك بالحجم المصغّر في الذاكرة بس) ----------

    @JavascriptInterface
    public String thumb(String id) {
        if (!unlocked) return "";
        try {
            JSONObject e;
            // Only the index lookup holds the lock, so slow decoding does not block imports or
            // removals.
            synchronized (lock) { e = find(readIdx(), id); }
            if (e == null) return "";
            File f = new File(dir, id);
            if (!f.exists()) return "";
            Bitmap bm;
            if ("video".equals(e.optString("kind"))) {
                MediaMetadataRetriever r = new MediaMetadataRetriever();
                try {
                    r.setDataSource(f.getAbsolutePath());
                    // Asks for the sync frame nearest one second (the value is in microseconds)
                    // and falls back to any frame the retriever picks, for example with clips
                    // shorter than that.
                    bm = r.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (bm == null) bm = r.getFrameAtTime();
                } finally { try { r.release(); } catch (Throwable ignored) {} }
            } else {
                // صورة: فك بحجم مصغّر جداً (sample) ← مفيش فك كامل في الذاكرة
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only dimensions. The sample size doubles while both halved
                // sides stay at least 320: 4000x3000 goes s=2, 4, 8, and stops since 250 is below
                // 320, so the image decodes at 500x375.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                int s = 1; int max = 320;
                while (o.outWidth / (s * 2) >= max && o.outHeight / (s * 2) >= max) s *= 2;
                BitmapFactory.Options sampled = new BitmapFactory.Options();
                sampled.inSampleSize = s;
                bm = BitmapFactory.decodeFile(f.getAbsolutePath(), sampled);
            }
            if (bm == null) return "";
            int mx = 320;
            int w0 = bm.getWidth(), h0 = bm.getHeight();
            // Then the longer side is scaled to 320: 500x375 gives k=0.64 and a 320x240 bitmap;
            // both sides stay at least 1 pixel.
            if (Math.max(w0, h0) > mx) {
                float k = (float) mx / Math.max(w0, h0);
                bm = Bitmap.createScaledBitmap(bm, Math.max(1, (int)(w0 * k)), Math.max(1, (int)(h0 * k)), true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 72 and returned as a data URL; any failure returns an
            // empty string instead of an error object.
            bm.compress(Bitmap.CompressFormat.JPEG, 72, out);
            return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) { return ""; }
    }

    // ---------- إضافة، فتح، حذف ----------

    @JavascriptInterface
    public void add() {
        if (!unlocked) return;
        // Hands off to the activity; nothing is returned to the page from this call.
        act.vaultPick();
    }

    /** فتح الملف عن طريق الـ Activity. */
    @JavascriptInterface
    public void open(String id) {
        if (!unlocked) return;
        try {
            JSONObject e; 
            synchronized (lock) { e = find(readIdx(), id); }
            if (e == null) return;
            File f = new File(dir, id);
            if (!f.exists()) return;
            // Passes the vault file together with the kind and name stored in the index.
            act.vaultOpen(f, e.optString("kind"), e.optString("name"));
        } catch (Throwable ignored) {}
    }

    /** حذف ملف من الخزنة (الفهرس + الملف). */
    @JavascriptInterface
    public String remove(String id) {
        // The index is rewritten without every entry carrying this id before the file is deleted,
        // so a failed write leaves both the entry and the file; an unknown id still reports ok.
        if (!unlocked) return err("locked");
        synchronized (lock) {
            try {
                JSONArray a = readIdx();
                JSONArray b = new JSONArray();
                boolean found = false;
                for (int i = 0; i < a.length(); i++) {
                    JSONObject e = a.getJSONObject(i);
                    if (!id.equals(e.optString("id"))) b.put(e);
                    else found = true;
                }
                writeIdx(b);
                if (found) new File(dir, id).delete();
                return "{\"ok\":true}";
            } catch (Throwable t) { return err("fail"); }
        }
    }

    // ---------- الاستيراد (بيتنفّذ في thread منفصل، بيبلغ الواجهة) ----------

    private final List<Uri> pendingDelete = new ArrayList<>();

    /**
     * evaluateJavascript must run on the WebView's thread, so the call is posted there from
     * background threads.
     */
    private void js(final String code) {
        try { web.post(() -> web.evaluateJavascript(code, null)); } catch (Throwable ignored) {}
    }

    /**
     * JSONObject.quote produces a quoted, escaped string literal, so names and messages can be
     * embedded directly in the JavaScript call; null becomes an empty string.
     */
    private static String q(String s) { return JSONObject.quote(s == null ? "" : s); }

    /** يستقبل قائمة Uris من الـ picker (صور + فيديو). */
    void importUris(final List<Uri> uris) {
        // One background thread handles all URIs in order, counting successes, failures and
        // originals that could not be deleted; lastMsg keeps only the most recent failure reason.
        new Thread(() -> {
            int ok = 0, bad = 0, noDel = 0;
            pendingDelete.clear();
            ContentResolver cr = ctx.getContentResolver();
            String lastMsg = "";
            for (Uri u : uris) {
                File dest = null;
                try {
                    String name = "file", mime = null; long size = -1;
                    // Display name and size come from OpenableColumns; size stays -1 when the
                    // provider does not report it.
                    try (Cursor c = cr.query(u, null, null, null, null)) {
                        if (c != null && c.moveToFirst()) {
                            int ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                            int si = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                            if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni);
                            if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
                        }
                    }
                    String ct = cr.getType(u); if (ct != null) mime = ct;
                    if (mime == null) mime = "application/octet-stream";
                    // Kind is chosen from the MIME prefix; anything that is neither video nor
                    // image is rejected before any copying.
                    String kind = mime.startsWith("video/") ? "video" : mime.startsWith("image/") ? "image" : "";
                    if (kind.isEmpty()) { bad++; lastMsg = "نوع الملف مش صورة ولا فيديو"; continue; }

                    // تأكيد مساحة كافية
                    long free = new StatFs(dir.getAbsolutePath()).getAvailableBytes();
                    // Requires the reported size plus 64 MiB headroom, so a 100 MiB file needs 164
                    // MiB free; the check is skipped when the size is unknown.
                    if (size > 0 && free < size + 64 * 1024 * 1024) {
                        bad++; lastMsg = "مفيش مساحة كفاية"; continue;
                    }

                    // A UUID without dashes gives 32 hex characters, used both as the file name in
                    // the vault folder and as the index id.
                    String id = UUID.randomUUID().toString().replace("-", "");
                    dest = new File(dir, id);
                    InputStream in = cr.openInputStream(u);
                    if (in == null) { bad++; lastMsg = "تعذّر قراءة الملف"; continue; }
                    long copied = 0;
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(dest)) {
                        byte[] buf = new byte[65536]; int n;
                        while ((n = in.read(buf)) > 0) { fos.write(buf, 0, n); copied += n; }
                        fos.getFD().sync();
                    } finally { try { in.close(); } catch (Throwable ignored) {} }
                    // The copy is rejected if it is empty, differs from the reported size, or
                    // differs from the file length on disk; the partial file is deleted and never
                    // indexed.
                    if (copied <= 0 || (size > 0 && copied != size) || dest.length() != copied) {
                        dest.delete();
                        bad++; lastMsg = "النسخ ما اكتملش"; continue;
                    }

                    JSONObject obj = new JSONObject()
                            .put("id", id).put("name", name).put("mime", mime)
                            .put("kind", kind).put("size", copied)
                            .put("added", System.currentTimeMillis());
                    // The index entry is appended only after the copy is complete and synced.
                    synchronized (lock) {
                        JSONArray idxArr = readIdx();
                        idxArr.put(obj);
                        writeIdx(idxArr);
                    }
                    ok++;

                    // حذف الأصل — النسخة داخل الخزنة نجحت بالفعل
                    boolean del = false;
                    // Deleting the original is tried first through DocumentsContract, for URIs
                    // from the document picker.
                    try { if (DocumentsContract.isDocumentUri(ctx, u)) del = DocumentsContract.deleteDocument(cr, u); }
                    catch (Throwable ignored) {}
                    // On API 30 and above, a MediaStore URI is queued for one batched system
                    // request and counted as deleted, although the deletion is still pending.
                    if (!del && Build.VERSION.SDK_INT >= 30) {
                        try { Uri m = MediaStore.getMediaUri(ctx, u);
                            if (m != null) { pendingDelete.add(m); del = true; } } catch (Throwable ignored) {}
                    }
                    if (!del) noDel++;
                } catch (Throwable t) {
                    // Any exception removes the partial copy; the index is written before ok is
                    // counted, so a failed index write leaves no entry.
                    if (dest != null) { try { dest.delete(); } catch (Throwable ignored) {} }
                    bad++; lastMsg = "حصلت مشكلة أثناء النقل";
                }
            }
            int toDelete = pendingDelete.size();
            // The activity gets a copy of the queue; the busy flag is cleared here only when no
            // delete request is pending.
            if (toDelete > 0) act.vaultAskDelete(new ArrayList<>(pendingDelete));
            else act.vaultBusy = false;
            // The page receives successes, failures, originals left in place, originals awaiting
            // the system request, and the last failure message.
            js("window.__vaultImported&&window.__vaultImported(" + ok + "," + bad + "," + noDel + "," + toDelete + "," + q(lastMsg) + ")");
        }).start();
    }

    void deleteResult(boolean granted, int n) {
        // Forwards the outcome of the system delete request and the count it covered to the page
        // callback.
        js("window.__vaultOrigDone&&window.__vaultOrigDone(" + (granted ? "true" : "false") + "," + n + ")");
    }

    // ---------- استرجاع: تصدير من الخزنة للعرض العام ----------

    @JavascriptInterface
    public void restore(String id) {
        if (!unlocked) return;
        // Runs off the JavaScript thread; the result JSON is passed as a quoted string, so the
        // page must parse it itself.
        new Thread(() -> {
            String res;
            try { res = doRestore(id); }
            catch (Throwable t) { res = err("حصلت مشكلة وإنت بترجّع الملف. الملف لسه في الخزنة."); }
            js("window.__vaultRestored&&window.__vaultRestored(" + q(id) + "," + q(res) + ")");
        }).start();
    }

    private String doRestore(String id) throws Exception {
        JSONObject e;
        synchronized (lock) { e = find(readIdx(), id); }
        if (e == null) return err("الملف مش موجود");
        File src = new File(dir, id);
        if (!src.exists()) return err("الملف مش موجود");
        final String name = e.optString("name", "file");
        final String mime = e.optString("mime", "application/octet-stream");
        final boolean video = "video".equals(e.optString("kind"));
        // The expected size comes from the vault file on disk, not from the index.
        final long size = src.length();

        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = ctx.getContentResolver();
            android.content.ContentValues v = new android.content.ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/Down");
            // On API 29 and above the new MediaStore item is marked pending, which hides it from
            // other apps until it is complete, under Pictures/Down or Movies/Down.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri coll = video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                             : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri item = cr.insert(coll, v);
            if (item == null) return err("تعذّر الحفظ في الجهاز");
            try {
                java.io.OutputStream out = cr.openOutputStream(item);
                if (out == null) throw new Exception("os");
                long written = 0;
                java.io.FileInputStream fis = new java.io.FileInputStream(src);
                try {
                    byte[] t = new byte[65536]; int k;
                    while ((k = fis.read(t)) > 0) { out.write(t, 0, k); written += k; }
                    out.flush();
                } finally { try { fis.close(); } catch (Throwable ignored) {} try { out.close(); } catch (Throwable ignored) {} }
                // A length mismatch throws, and the catch deletes the pending item so no truncated
                // file stays visible; the vault copy is kept.
                if (written != size) throw new Exception("size");
                android.content.ContentValues done = new android.content.ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING publishes the finished item.
                cr.update(item, done, null, null);
            } catch (Throwable t) {
                try { cr.delete(item, null, null); } catch (Throwable ignored) {}
                return err("الحفظ في الجهاز فشل. الملف لسه في الخزنة.");
            }
        } else {
            // Older systems need the storage permission; the activity is asked to request it and
            // the page is told to try again.
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                act.vaultAskStorage();
                return err("اسمح بصلاحية الملفات وجرّب تاني");
            }
            File pubDir = new File(Environment.getExternalStoragePublicDirectory(
                    video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), "Down");
            //noinspection ResultOfMethodCallIgnored
            pubDir.mkdirs();
            // Only the last part of the stored name, so the copy stays inside pubDir.
            String fname = new File(name).getName();
            File dst = new File(pubDir, fname);
            // Picks a free name: "a.jpg" becomes "a (1).jpg", then "a (2).jpg"; names without a
            // dot, or whose only dot is first, get the suffix at the end, such as ".x (1)".
            int n = 1;
            while (dst.exists()) {
                int dot = fname.lastIndexOf('.');
                dst = new File(pubDir, dot > 0 ? fname.substring(0, dot) + " (" + n + ")" + fname.substring(dot) : fname + " (" + n + ")");
                n++;
            }
            java.io.FileInputStream in = new java.io.FileInputStream(src);
            java.io.FileOutputStream out;
            // If the output cannot be opened, the input is closed before the exception is
            // rethrown.
            try { out = new java.io.FileOutputStream(dst); } catch (java.io.IOException x) { in.close(); throw x; }
            try {
                byte[] buf = new byte[65536]; int r;
                while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
                out.getFD().sync();
            } finally { try { in.close(); } catch (Throwable ignored) {} try { out.close(); } catch (Throwable ignored) {} }
            // A length mismatch deletes the public copy and keeps the vault file.
            if (dst.length() != size) { //noinspection ResultOfMethodCallIgnored
                dst.delete(); return err("الحفظ في الجهاز فشل. الملف لسه في الخزنة."); }
            // The media scanner is told about the new file so galleries can list it.
            android.media.MediaScannerConnection.scanFile(ctx, new String[]{dst.getAbsolutePath()}, new String[]{mime}, null);
        }

        // تم الحفظ في الجهاز بنجاح — دلوقتي بنشيل الملف من الخزنة
        synchronized (lock) {
            // The vault entry is removed only after the public copy is verified, and the index is
            // rewritten before the vault file is deleted.
            JSONArray a = readIdx();
            JSONArray b = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject x = a.getJSONObject(i);
                if (!id.equals(x.optString("id"))) b.put(x);
            }
            writeIdx(b);
        }
        //noinspection ResultOfMethodCallIgnored
        src.delete();
        // "where" gives the public folder relative to storage, matching the directory chosen
        // above.
        return o().put("ok", true).put("where", (video ? "Movies" : "Pictures") + "/Down").toString();
    }
}
