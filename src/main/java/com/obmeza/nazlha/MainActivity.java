package com.obmeza.nazlha;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import adnetwork.AdNetwork;

/** الشاشة الوحيدة: WebView فيها صفحة التطبيق، والجسور (Bridge وVaultApi) مسجّلة عليها. */
public class MainActivity extends Activity {
    static final int REQ_CONVERT = 77, REQ_TRANSCRIBE = 78, REQ_TREE = 79, REQ_MIC = 80,
            REQ_VAULT = 81, REQ_VAULT_DEL = 82, REQ_STORAGE = 83;

    WebView web;
    Bridge bridge;
    VaultApi vault;
    /** picker أو طلب حذف من الخزنة مفتوح: الخروج ساعتها مش بيقفل الخزنة */
    volatile boolean vaultBusy = false;
    private String pickId = "";
    private int deleteCount = 0;
    private boolean adsOn, adFront, adBack;
    private int adFreq;
    Dialog viewer;
    ExoPlayer player;
    private Runnable ending;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        bridge = new Bridge(this, web);
        vault = new VaultApi(this, web);
        web.addJavascriptInterface(bridge, "Android");
        web.addJavascriptInterface(vault, "Vault");
        applyTheme(getSharedPreferences("nz_ui", MODE_PRIVATE).getBoolean("dark", false));
        web.loadUrl(Bridge.HOME_URL);
        SharedPreferences down = getSharedPreferences("down", MODE_PRIVATE);
        if (down.getString("notice_iid", "").isEmpty())
            down.edit().putString("notice_iid", UUID.randomUUID().toString()).apply();
        NoticeJob.schedule(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (adsOn && adFront) AdNetwork.showInterstitial(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!vaultBusy) vault.lock();
    }

    // ===== الإعلانات =====

    void configureAds(boolean enabled, String onlyPlat, boolean front, boolean back, int freq) {
        adsOn = enabled && (onlyPlat == null || onlyPlat.isEmpty() || "android".equalsIgnoreCase(onlyPlat));
        adFront = front;
        adBack = back;
        adFreq = freq;
    }

    String adStatus() { return adsOn ? AdNetwork.status() : "off"; }

    /** بعد كل freq تحميلات خلصانة إعلان بيني */
    void onDownloadFinished(int n) {
        if (adsOn && adBack && adFreq > 0 && n % adFreq == 0) runOnUiThread(() -> AdNetwork.showInterstitial(this));
    }

    // ===== أدوات صغيرة =====

    void openBrowser(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Throwable t) { bridge.toast("مفيش متصفح يفتح اللينك"); }
    }

    void applyTheme(boolean dark) {
        getSharedPreferences("nz_ui", MODE_PRIVATE).edit().putBoolean("dark", dark).apply();
        int bg = Color.parseColor(dark ? "#18191A" : "#FFFFFF");
        runOnUiThread(() -> {
            getWindow().setStatusBarColor(bg);
            getWindow().setNavigationBarColor(bg);
            web.setBackgroundColor(bg);
        });
    }

    /** إذن الظهور فوق التطبيقات؛ لو مش متاح بنفتح شاشة الإعدادات وبنرجّع false */
    private boolean overlayAllowed() {
        if (Settings.canDrawOverlays(this)) return true;
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        return false;
    }

    void openSongBubble() {
        if (overlayAllowed()) ApiCompat.startForegroundService(this, new Intent(this, SongService.class));
    }

    void openFloat(String url, String title, boolean audio) {
        if (overlayAllowed())
            ApiCompat.startForegroundService(this, new Intent(this, FloatService.class)
                    .putExtra("url", url).putExtra("audio", audio));
    }

    // ===== المشغّل الداخلي =====

    void openPlayer(String source, String title, boolean audio) {
        runOnUiThread(() -> {
            closeViewer();
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(Color.BLACK);
            TextView name = new TextView(this);
            name.setText(title == null ? "" : title);
            name.setTextColor(Color.WHITE);
            box.addView(name);
            PlayerView pv = new PlayerView(this);
            box.addView(pv, new LinearLayout.LayoutParams(-1, 0, 1));
            player = new ExoPlayer.Builder(this).build();
            player.addListener(new Player.Listener() {
                @Override public void onPlayerError(PlaybackException e) {
                    Toast.makeText(MainActivity.this, "الملف ده مش بيتشغل", Toast.LENGTH_LONG).show();
                    closeViewer();
                }
            });
            pv.setPlayer(player);
            player.setMediaItem(MediaItem.fromUri(source));
            player.prepare();
            player.setPlayWhenReady(true);
            if (audio) PlayService.begin(this, title);
            show(box, () -> { if (audio) PlayService.end(this); });
        });
    }

    private void show(android.view.View content, Runnable onClose) {
        ExoPlayer own = player;
        Runnable end = ending = () -> {
            if (own != null) own.release();
            if (player == own) player = null;
            onClose.run();
        };
        viewer = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        viewer.setContentView(content);
        viewer.setOnDismissListener(d -> { if (ending == end) closeViewer(); });
        viewer.show();
    }

    /** بيقفل العارض الحالي وبيخلّص تنضيفه (مشغّله و onClose) قبل ما اللي بعده يبدأ */
    private void closeViewer() {
        Runnable end = ending;
        ending = null;
        if (viewer != null) { viewer.dismiss(); viewer = null; }
        if (end != null) end.run();
    }

    // ===== الاختيار من الجهاز =====

    void pickMedia(String id) { pickMediaFor(id, REQ_CONVERT); }

    void pickMediaFor(String id, int req) {
        pickId = id;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
        try { startActivityForResult(i, req); }
        catch (Throwable t) {
            if (req == REQ_TRANSCRIBE) bridge.txFail(id, "مفيش تطبيق لاختيار الملفات");
            else bridge.convFail(id, "مفيش تطبيق لاختيار الملفات");
        }
    }

    void pickStatusTree(boolean video) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE);
    }

    void askMic() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) bridge.micGranted();
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        boolean ok = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (req == REQ_MIC) { if (ok) bridge.micGranted(); else bridge.micDenied(); }
    }

    // ===== الخزنة =====

    void vaultMode(boolean on) {
        runOnUiThread(() -> {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
    }

    void vaultPick() {
        vaultBusy = true;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(i, REQ_VAULT); } catch (Throwable t) { vaultBusy = false; }
    }

    void vaultAskDelete(List<Uri> uris) {
        runOnUiThread(() -> {
            deleteCount = uris.size();
            try {
                PendingIntent pi = MediaStore.createDeleteRequest(getContentResolver(), uris);
                startIntentSenderForResult(pi.getIntentSender(), REQ_VAULT_DEL, null, 0, 0, 0);
            } catch (Throwable t) {
                vault.deleteResult(false, deleteCount);
                vaultBusy = false;
            }
        });
    }

    void vaultAskStorage() {
        runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE));
    }

    void vaultOpen(File file, String kind, String name) {
        if (!"image".equals(kind)) { openPlayer(Uri.fromFile(file).toString(), name, false); return; }
        runOnUiThread(() -> {
            closeViewer();
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            show(iv, () -> {});
        });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        Uri uri = res == RESULT_OK && data != null ? data.getData() : null;
        if (req == REQ_CONVERT) {
            if (uri != null) bridge.convert(pickId, uri); else bridge.convCancel(pickId);
        } else if (req == REQ_TRANSCRIBE) {
            if (uri != null) bridge.transcribe(pickId, uri, ""); else bridge.txCancel(pickId);
        } else if (req == REQ_TREE && uri != null) {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getSharedPreferences("down", MODE_PRIVATE).edit().putString("st_tree", uri.toString()).apply();
            bridge.statusList();
        } else if (req == REQ_VAULT) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = res == RESULT_OK && data != null ? data.getClipData() : null;
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            else if (uri != null) uris.add(uri);
            if (uris.isEmpty()) vaultBusy = false;
            else vault.importUris(uris);
        } else if (req == REQ_VAULT_DEL) {
            vault.deleteResult(res == RESULT_OK, deleteCount);
            vaultBusy = false;
        }
    }
}
