// Stand-in for NewPipe Extractor's AudioStream.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;

public class AudioStream extends Stream {
    private final int averageBitrate;

    AudioStream(JSONObject o) {
        super(o);
        averageBitrate = o.optInt("bitrate", -1);
    }

    public int getAverageBitrate() { return averageBitrate; }
}
