package com.obmeza.nazlha;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Server;

/**
 * The start: `mvn test -Dtest=Start [-Dserve=DIR] [-Dlink=URL -Dkind=video|audio -Dquality=720]`.
 * Starts the stand-in server (serving DIR's files at media/NAME), launches MainActivity under
 * Robolectric and prints the page's URL and the bridges; given a link, plays the page's part for
 * one download and prints each event until end or err.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Server server = Server.start();
        String serve = System.getProperty("serve", "");
        File[] files = serve.isEmpty() ? null : new File(serve).listFiles();
        if (files != null) for (File f : files) System.out.println("serving " + server.media(f.getName(), f));
        Page page = new Page();
        System.out.println("page: " + page.web.getLastLoadedUrl());
        for (String name : new String[]{"Android", "Vault"})
            System.out.println("bridge: " + name + " -> " + page.web.getJavascriptInterface(name).getClass().getName());
        String link = System.getProperty("link", "");
        if (link.isEmpty()) return;
        page.act.bridge.start("start", link, System.getProperty("kind", "video"), System.getProperty("quality", "720"), false);
        String last = "";
        while (!last.contains("\"state\":\"end\"") && !last.contains("\"state\":\"err\"")) {
            last = page.await(js -> js.contains("__nzEv"), 600);
            System.out.println("event: " + last.substring(last.indexOf('{'), last.length() - 1));
            if (last.contains("\"state\":\"done\"")) {
                JSONObject done = new JSONObject(last.substring(last.indexOf('{'), last.length() - 1));
                ContentResolver cr = page.act.getContentResolver();
                try (InputStream in = cr.openInputStream(Uri.parse(done.getString("uri")))) {
                    System.out.println("saved: Download/" + done.getString("file") + " (" + in.readAllBytes().length
                            + " bytes) at " + done.getString("uri"));
                }
            }
        }
    }
}
