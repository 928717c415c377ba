// Stand-in for NewPipe Extractor's StreamInfoItem: one video of a playlist or search page.
package org.schabi.newpipe.extractor.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration, viewCount;

    StreamInfoItem(JSONObject o) {
        super(o.optString("title"), o.optString("url"), thumbs(o));
        uploaderName = o.optString("uploader", null);
        duration = o.optLong("duration", -1);
        viewCount = o.optLong("views", -1);
    }

    static List<Image> thumbs(JSONObject o) {
        String t = o.optString("thumbnail");
        return t.isEmpty() ? Collections.emptyList() : Collections.singletonList(new Image(t));
    }

    /** The stream entries of a page's "items". */
    public static List<StreamInfoItem> listOf(JSONArray items) {
        List<StreamInfoItem> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // An entry with no "type" counts as a stream, and entries that are not objects or have
            // another type are dropped. NewPipe itself has no such JSON reader.
            if (o != null && "stream".equals(o.optString("type", "stream"))) out.add(new StreamInfoItem(o));
        }
        return out;
    }

    public String getUploaderName() { return uploaderName; }
    public long getDuration() { return duration; }
    public long getViewCount() { return viewCount; }
}
