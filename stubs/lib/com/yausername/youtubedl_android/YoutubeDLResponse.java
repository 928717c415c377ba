// Stand-in for youtubedl-android (its engine can't run on this host): what one yt-dlp run gave.
package com.yausername.youtubedl_android;

public class YoutubeDLResponse {
    private final int exitCode;
    private final String out, err;

    public YoutubeDLResponse(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    public int getExitCode() { return exitCode; }
    public String getOut() { return out; }
    public String getErr() { return err; }
}
