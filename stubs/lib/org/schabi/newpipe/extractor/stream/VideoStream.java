// Stand-in for NewPipe Extractor's VideoStream.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public class VideoStream extends Stream {
    private final int height;

    VideoStream(JSONObject o) {
        super(o);
        height = o.optInt("height", 0);
    }

    public int getHeight() { return height; }
}
