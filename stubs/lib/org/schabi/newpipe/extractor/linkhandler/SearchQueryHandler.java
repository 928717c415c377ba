// Stand-in for NewPipe Extractor's SearchQueryHandler: the search page's URL.
package org.schabi.newpipe.extractor.linkhandler;

public class SearchQueryHandler {
    private final String url;

    public SearchQueryHandler(String url) { this.url = url; }

    public String getUrl() { return url; }
}
