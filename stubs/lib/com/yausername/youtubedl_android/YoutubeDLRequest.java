// Stand-in for youtubedl-android (its engine can't run on this host): a yt-dlp command line.
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

public class YoutubeDLRequest {
    private final String url;
    private final List<String> options = new ArrayList<>();

    public YoutubeDLRequest(String url) { this.url = url; }

    public YoutubeDLRequest addOption(String option) { options.add(option); return this; }

    public YoutubeDLRequest addOption(String option, String argument) {
        options.add(option);
        options.add(argument);
        return this;
    }

    public List<String> buildCommand() {
        List<String> cmd = new ArrayList<>(options);
        cmd.add(url);
        return cmd;
    }
}
