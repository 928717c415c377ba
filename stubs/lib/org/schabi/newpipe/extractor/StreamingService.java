// Stand-in for NewPipe Extractor's YouTube service. Its setting "newpipe.youtube" (a Java system
// property) is the base URL that watch, playlist and search requests go to; it defaults to YouTube's
// own, and runs and tests point it at the YouTube stand-in on this machine.
package org.schabi.newpipe.extractor;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

public class StreamingService {
    private final SearchQueryHandlerFactory searchQHFactory = new SearchQueryHandlerFactory(this);

    public SearchQueryHandlerFactory getSearchQHFactory() { return searchQHFactory; }

    public String base() { return System.getProperty("newpipe.youtube", "https://www.youtube.com/"); }

    /** The video id of a watch, shorts or youtu.be link. */
    public String videoId(String url) throws IOException {
        Uri u = Uri.parse(url);
        String id = u.getQueryParameter("v");
        if (id == null && u.getLastPathSegment() != null
                && ("youtu.be".equals(u.getHost()) || url.contains("/shorts/"))) id = u.getLastPathSegment();
        if (id == null || id.isEmpty()) throw new IOException("not a video link: " + url);
        return id;
    }

    public String playlistId(String url) throws IOException {
        String id = Uri.parse(url).getQueryParameter("list");
        if (id == null || id.isEmpty()) throw new IOException("not a playlist link: " + url);
        return id;
    }

    /** Fetches a page through the Downloader handed to NewPipe.init and parses its JSON. */
    public JSONObject fetch(String url) throws IOException {
        if (NewPipe.getDownloader() == null) throw new IOException("NewPipe.init was not called");
        Response r = NewPipe.getDownloader().get(url);
        if (r.responseCode() != 200) throw new IOException("HTTP " + r.responseCode() + " for " + url);
        try {
            return new JSONObject(r.responseBody());
        } catch (JSONException e) {
            throw new IOException("unreadable answer from " + url, e);
        }
    }

    public SearchQueryHandler query(String q) {
        return new SearchQueryHandler(base() + "results?search_query=" + Uri.encode(q));
    }
}
