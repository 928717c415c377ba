/*
 * Downloads a file in two steps. totalLen first probes with a two-byte range to learn the size,
 * and the caller passes that total to fetch along with a Meter. fetch sizes the output file in
 * advance and splits it into CHUNK-sized ranges. Worker threads claim chunk indexes from a shared
 * atomic counter and write each chunk at its own offset through one FileChannel. Each chunk gets
 * up to three attempts. The first error goes into a shared slot, which stops further claims, and
 * fetch rethrows it after every worker has joined. The Meter sums bytes across threads and
 * throttles progress callbacks.
 */
package com.obmeza.nazlha;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// Downloads one file as parallel Range requests (fixed-size chunks handed out
// to up to six threads) writing into one preallocated file.
public class Fetcher {

    /**
     * Called from the worker threads, not from any UI thread.
     */
    public interface Reporter { void onProgress(long got, long total, double bps); }

    /**
     * 2 MiB per Range request.
     */
    static final long CHUNK = 2L * 1024 * 1024;
    static final int THREADS = 6;

    // Small ranged probe: proves Range support AND reads Content-Range's real
    // total. Throws if the origin doesn't honor ranges.
    public static long totalLen(String url, String ua) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", ua);
        // Asks for only the first two bytes; a header such as "bytes 0-1/5000000" yields 5000000.
        c.setRequestProperty("Range", "bytes=0-1");
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        int code = c.getResponseCode();
        String cr = c.getHeaderField("Content-Range");
        c.disconnect();
        if (code == 206 && cr != null && cr.contains("/")) {
            return Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim());
        }
        throw new Exception("ranges unsupported, http " + code);
    }

    public static class Meter {
        public final long grand;
        public final AtomicLong bytes = new AtomicLong();
        public final long start = System.nanoTime();
        public volatile long lastReport = 0;
        public final Reporter rep;
        public Meter(long grand, Reporter rep) { this.grand = grand; this.rep = rep; }
        void add(long n) {
            long got = bytes.addAndGet(n);
            long now = System.nanoTime();
            // 400,000,000 ns is 400 ms. Between reports, added bytes are counted but not reported.
            if (rep != null && now - lastReport > 400_000_000L) { // at most every 400 ms
                lastReport = now;
                // Elapsed time is floored at half a second so early speeds aren't inflated: 1 MB
                // after 0.1 s reports 2 MB/s, not 10 MB/s.
                double sec = Math.max((now - start) / 1e9, 0.5);
                rep.onProgress(got, grand, got / sec);
            }
        }
    }

    public static void fetch(String url, File out, long total, String ua, Meter m) throws Exception {
        // Ceiling division: a total of 5,242,880 bytes gives n = 3, the last chunk partial. A
        // total of 0 gives n = 0, so no threads start.
        int n = (int) ((total + CHUNK - 1) / CHUNK);
        AtomicInteger next = new AtomicInteger(0);
        // A one-element array so the lambdas can write it; the synchronized block keeps only the
        // first error.
        Throwable[] err = {null};
        try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            // Sizing the file first lets each thread write its chunk at any offset, in any order.
            raf.setLength(total);
            FileChannel ch = raf.getChannel();
            // Never more threads than chunks.
            Thread[] ts = new Thread[Math.min(THREADS, n)];
            for (int t = 0; t < ts.length; t++) {
                ts[t] = new Thread(() -> {
                    byte[] buf = new byte[65536];
                    try {
                        while (err[0] == null) {
                            int i = next.getAndIncrement();
                            if (i >= n) return;
                            long s = (long) i * CHUNK;
                            // The last chunk is clipped to the file end. With total 5,242,880 and
                            // i = 2: s = 4,194,304 and end = min(6,291,455, 5,242,879) =
                            // 5,242,879.
                            long end = Math.min(s + CHUNK - 1, total - 1);
                            boolean ok = false;
                            Exception last = null;
                            for (int tries = 0; tries < 3 && !ok; tries++) {
                                HttpURLConnection c = null;
                                // Reset on each attempt, so a retry requests and rewrites the
                                // whole chunk from s.
                                long pos = s;
                                try {
                                    c = (HttpURLConnection) new URL(url).openConnection();
                                    c.setRequestProperty("User-Agent", ua);
                                    c.setRequestProperty("Range", "bytes=" + s + "-" + end);
                                    c.setConnectTimeout(20000);
                                    c.setReadTimeout(30000);
                                    int code = c.getResponseCode();
                                    // Any status other than 206 fails the attempt, so a full-body
                                    // 200 response is never written at this chunk's offset.
                                    if (code != 206) throw new Exception("http " + code);
                                    try (InputStream in = c.getInputStream()) {
                                        int r;
                                        while ((r = in.read(buf)) > 0) {
                                            // Positional writes leave the channel position
                                            // unchanged, so all threads can share one channel.
                                            ch.write(ByteBuffer.wrap(buf, 0, r), pos);
                                            pos += r;
                                            m.add(r);
                                        }
                                    }
                                    // Stopping at or before end means the server sent fewer bytes
                                    // than the range asked for.
                                    if (pos <= end) throw new Exception("short chunk");
                                    ok = true;
                                } catch (Exception e) {
                                    last = e;
                                    // pos - s bytes of this attempt were already added to the
                                    // meter. Removing them keeps the retry from counting them
                                    // twice, although progress already reported is not withdrawn.
                                    m.bytes.addAndGet(-(pos - s)); // roll back the failed attempt's bytes
                                } finally {
                                    if (c != null) c.disconnect();
                                }
                            }
                            // Reached after three failed attempts; the catch below records the
                            // error.
                            if (!ok) throw last != null ? last : new Exception("chunk failed");
                        }
                    } catch (Throwable e) {
                        // Other workers notice the error only at their next loop check, so they
                        // finish their current chunk first.
                        synchronized (err) { if (err[0] == null) err[0] = e; }
                    }
                });
                ts[t].start();
            }
            // Every thread must finish before try-with-resources closes the file under their
            // writes.
            for (Thread th : ts) th.join();
        }
        if (err[0] != null) throw new Exception("download failed: " + err[0].getClass().getSimpleName() + " " + err[0].getMessage());
    }
}
