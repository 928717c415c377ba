// Stand-in for NewPipe Extractor's SearchQueryHandlerFactory.
package org.schabi.newpipe.extractor.linkhandler;

import org.schabi.newpipe.extractor.StreamingService;

public class SearchQueryHandlerFactory {
    private final StreamingService service;

    public SearchQueryHandlerFactory(StreamingService service) { this.service = service; }

    /**
     * Unlike the library's, this throws no ParsingException.
     */
    public SearchQueryHandler fromQuery(String query) { return service.query(query); }
}
