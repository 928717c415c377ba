package com.obmeza.nazlha;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.Server;

/** Plays the page's part: launches MainActivity as the app starts and reads each callback it evaluates. */
class Page {
    final MainActivity act;
    final ShadowWebView web;
    static final File DIR = new File(System.getProperty("java.io.tmpdir"), "nazlha-media");
    /** The device's files, served by the documents stand-in. */
    static final File DEVICE = new File(DIR, "device");
    final List<String> calls = new ArrayList<>();
    private String last;

    static { DEVICE.mkdirs(); }

    Page() throws Exception {
        Server.start();
        standin.Media.register();
        standin.Docs.register(RuntimeEnvironment.getApplication(), DEVICE);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(act.web);
    }

    /** A media file made once by ffmpeg from its arguments (inputs and codecs), in a folder of its own. */
    static synchronized File make(String name, String... args) throws Exception {
        File f = new File(DIR, name);
        if (f.exists()) return f;
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(List.of(args));
        cmd.add(f.getPath());
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new AssertionError("ffmpeg " + cmd);
        return f;
    }

    /** Runs the main looper's tasks one at a time, keeping each script evaluated, until cond holds. */
    void until(BooleanSupplier cond, long seconds) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + seconds + " s; got " + calls);
            if (!looper.isIdle()) looper.runOneTask(); else Thread.sleep(20);
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js != last) {
                last = js;
                calls.add(js);
            }
        }
    }

    /** Waits for the next callback that matches. */
    String await(Predicate<String> match, long seconds) throws InterruptedException {
        int[] next = {calls.size()};
        String[] hit = {null};
        until(() -> {
            while (hit[0] == null && next[0] < calls.size()) if (match.test(calls.get(next[0]++))) hit[0] = calls.get(next[0] - 1);
            return hit[0] != null;
        }, seconds);
        return hit[0];
    }

    /** Waits for the callback that holds all these parts. */
    String await(long seconds, String... parts) throws InterruptedException {
        return await(js -> { for (String p : parts) if (!js.contains(p)) return false; return true; }, seconds);
    }
}
