// Stand-in for youtubedl-android (its engine can't run on this host): yt-dlp's --dump-json fields.
package com.yausername.youtubedl_android.mapper;

import org.json.JSONObject;

public class VideoInfo {
    private final JSONObject json;

    public VideoInfo(JSONObject json) { this.json = json; }

    public String getTitle() { return json.optString("title"); }
    public String getThumbnail() { return json.optString("thumbnail"); }
    public int getDuration() { return (int) json.optDouble("duration", 0); }
}
