// Stand-in for NewPipe Extractor's Stream: a media stream's URL and format.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String content;
    private final MediaFormat format;

    Stream(JSONObject o) {
        content = o.optString("url", null);
        MediaFormat f = null;
        try { f = MediaFormat.valueOf(o.optString("format")); } catch (IllegalArgumentException ignored) {}
        format = f;
    }

    /**
     * This stub decides by an http prefix; the library stores it as a flag.
     */
    public boolean isUrl() { return content != null && content.startsWith("http"); }
    public String getContent() { return content; }
    public MediaFormat getFormat() { return format; }
}
