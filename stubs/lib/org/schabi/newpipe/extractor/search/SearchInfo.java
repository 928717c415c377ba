// Stand-in for NewPipe Extractor's SearchInfo: fetches the search page through NewPipe's Downloader.
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public class SearchInfo {
    private final List<InfoItem> items;

    private SearchInfo(List<InfoItem> items) { this.items = items; }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query) throws IOException {
        // Only streams are kept; NewPipe Extractor's search results can also hold channels and
        // playlists.
        List<StreamInfoItem> found = StreamInfoItem.listOf(service.fetch(query.getUrl()).optJSONArray("items"));
        return new SearchInfo(new ArrayList<>(found));
    }

    public List<InfoItem> getRelatedItems() { return items; }
}
