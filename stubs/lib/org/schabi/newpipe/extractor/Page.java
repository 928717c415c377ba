// Stand-in for NewPipe Extractor's Page: the URL of a list's next page.
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;

    public Page(String url) { this.url = url; }

    public String getUrl() { return url; }

    public static boolean isValid(Page page) { return page != null && page.url != null && !page.url.isEmpty(); }
}
