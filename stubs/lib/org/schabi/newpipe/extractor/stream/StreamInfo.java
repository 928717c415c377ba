// Stand-in for NewPipe Extractor's StreamInfo: fetches the watch page of a video from the YouTube
// service's base URL through NewPipe's Downloader and reads its title, uploader, length, thumbnail
// and streams.
package org.schabi.newpipe.extractor.stream;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.StreamingService;

public class StreamInfo {
    private final JSONObject json;
    private final List<AudioStream> audio = new ArrayList<>();
    /**
     * Unlike NewPipe Extractor's StreamInfo, this stub has no muxed video streams and no
     * getVideoStreams.
     */
    private final List<VideoStream> videoOnly = new ArrayList<>();

    private StreamInfo(JSONObject json) {
        this.json = json;
        JSONArray a = json.optJSONArray("audio"), v = json.optJSONArray("video");
        for (int i = 0; a != null && i < a.length(); i++) audio.add(new AudioStream(a.optJSONObject(i)));
        for (int i = 0; v != null && i < v.length(); i++) videoOnly.add(new VideoStream(v.optJSONObject(i)));
    }

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        return new StreamInfo(service.fetch(service.base() + "watch?v=" + Uri.encode(service.videoId(url))));
    }

    public String getName() { return json.optString("title"); }
    public long getDuration() { return json.optLong("duration", 0); }
    public String getUploaderName() { return json.optString("uploader", null); }
    public List<Image> getThumbnails() { return StreamInfoItem.thumbs(json); }
    public List<AudioStream> getAudioStreams() { return audio; }
    public List<VideoStream> getVideoOnlyStreams() { return videoOnly; }
}
