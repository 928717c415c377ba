// Stand-in for androidx.media3 (not served here): keeps the HTTP settings a player was given.
package androidx.media3.datasource;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    /**
     * Only stores these settings, while media3's factory builds HTTP data sources from them.
     */
    public static final class Factory implements DataSource.Factory {
        public String userAgent;
        public boolean allowCrossProtocolRedirects;
        public final Map<String, String> requestProperties = new HashMap<>();

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }

        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.clear();
            requestProperties.putAll(properties);
            return this;
        }
    }
}
