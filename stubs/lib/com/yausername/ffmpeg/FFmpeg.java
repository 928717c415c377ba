// Stand-in for youtubedl-android's FFmpeg module (its engine can't run on this host): yt-dlp finds
// Debian's ffmpeg on the PATH, so init only checks that it is there.
package com.yausername.ffmpeg;

import android.content.Context;

import com.yausername.youtubedl_android.YoutubeDLException;

public final class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    private FFmpeg() {}

    public static FFmpeg getInstance() { return INSTANCE; }

    public void init(Context context) throws YoutubeDLException {
        try {
            if (new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start().waitFor() != 0)
                throw new YoutubeDLException("ffmpeg failed to start");
        } catch (java.io.IOException | InterruptedException e) {
            throw new YoutubeDLException(e);
        }
    }
}
