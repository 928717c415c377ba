// Stand-in for NewPipe Extractor's Response: what the Downloader answers.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public class Response {
    private final int responseCode;
    private final String responseMessage, responseBody, latestUrl;
    private final Map<String, List<String>> responseHeaders;

    /**
     * Headers and the latest URL are stored but, unlike NewPipe Extractor's Response, have no
     * getters here.
     */
    public Response(int responseCode, String responseMessage, Map<String, List<String>> responseHeaders,
                    String responseBody, String latestUrl) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.latestUrl = latestUrl;
    }

    public int responseCode() { return responseCode; }
    public String responseMessage() { return responseMessage; }
    public String responseBody() { return responseBody; }
}
