// Stand-in for androidx.media3 (not served here): local and content URIs are read through the
// context, network ones through the HTTP factory.
package androidx.media3.datasource;

import android.content.Context;

public final class DefaultDataSource {
    private DefaultDataSource() {}

    public static final class Factory implements DataSource.Factory {
        public final Context context;
        public final DataSource.Factory http;

        public Factory(Context context, DataSource.Factory http) {
            this.context = context;
            this.http = http;
        }
    }
}
