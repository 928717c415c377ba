// Stand-in for youtubedl-android (its engine can't run on this host).
package com.yausername.youtubedl_android;

public class YoutubeDLException extends Exception {
    public YoutubeDLException(String message) { super(message); }

    public YoutubeDLException(Throwable cause) { super(cause); }
}
