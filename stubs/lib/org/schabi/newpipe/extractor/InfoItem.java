// Stand-in for NewPipe Extractor's InfoItem: one entry of a list.
package org.schabi.newpipe.extractor;

import java.util.List;

public class InfoItem {
    private final String name, url;
    private final List<Image> thumbnails;

    public InfoItem(String name, String url, List<Image> thumbnails) {
        this.name = name;
        this.url = url;
        this.thumbnails = thumbnails;
    }

    public String getName() { return name; }
    public String getUrl() { return url; }
    public List<Image> getThumbnails() { return thumbnails; }
}
