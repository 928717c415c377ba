package com.obmeza.nazlha;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.Server;

/** Plays the page's part: launches MainActivity as the app starts and reads each callback it evaluates. */
class Page {
    final MainActivity act;
    final ShadowWebView web;
    final List<String> calls = new ArrayList<>();
    private String last;

    Page() throws Exception {
        Server.start();
        standin.Media.register();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(act.web);
    }

    /** Runs the main looper's tasks one at a time, keeping each script evaluated, until one matches. */
    String await(Predicate<String> until, long seconds) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            if (!looper.isIdle()) looper.runOneTask(); else Thread.sleep(20);
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js != last) {
                last = js;
                calls.add(js);
                if (until.test(js)) return js;
            }
        }
        throw new AssertionError("no matching callback in " + seconds + " s; got " + calls);
    }

    /** Waits for the callback that holds all these parts. */
    String await(long seconds, String... parts) throws InterruptedException {
        return await(js -> { for (String p : parts) if (!js.contains(p)) return false; return true; }, seconds);
    }
}
