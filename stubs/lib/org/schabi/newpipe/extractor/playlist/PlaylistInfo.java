// Stand-in for NewPipe Extractor's PlaylistInfo: fetches a playlist's pages from the YouTube
// service's base URL through NewPipe's Downloader; each page names the next one.
package org.schabi.newpipe.extractor.playlist;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class PlaylistInfo {
    private final ListExtractor.InfoItemsPage<StreamInfoItem> first;

    private PlaylistInfo(ListExtractor.InfoItemsPage<StreamInfoItem> first) { this.first = first; }

    private static ListExtractor.InfoItemsPage<StreamInfoItem> page(StreamingService service, String url)
            throws IOException {
        JSONObject j = service.fetch(url);
        String next = j.optString("next", "");
        return new ListExtractor.InfoItemsPage<>(StreamInfoItem.listOf(j.optJSONArray("items")),
                next.isEmpty() ? null : new Page(next));
    }

    public static PlaylistInfo getInfo(StreamingService service, String url) throws IOException {
        return new PlaylistInfo(page(service, service.base() + "playlist?list=" + Uri.encode(service.playlistId(url))));
    }

    /**
     * Unlike NewPipe Extractor, this ignores the url argument and fetches only the page's own URL.
     */
    public static ListExtractor.InfoItemsPage<StreamInfoItem> getMoreItems(StreamingService service, String url,
                                                                          Page page) throws IOException {
        return page(service, page.getUrl());
    }

    public List<StreamInfoItem> getRelatedItems() { return first.getItems(); }
    public Page getNextPage() { return first.getNextPage(); }
}
