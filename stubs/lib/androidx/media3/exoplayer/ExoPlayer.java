// Stand-in for androidx.media3's ExoPlayer (not served here). A plain player: it decodes and renders
// nothing, but keeps the state the app uses. prepare() checks that the item can be opened (a file
// or content URI must be readable, a network URI must be http or https) and otherwise reports an
// error to the listeners on the main thread; it plays while prepared, wanted and not released.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    private final Context context;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem item;
    private boolean prepared, playWhenReady, released;

    private ExoPlayer(Context context) { this.context = context; }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { return this; }

        public ExoPlayer build() { return new ExoPlayer(context); }
    }

    public MediaItem getCurrentMediaItem() { return item; }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void setMediaItem(MediaItem item) { this.item = item; prepared = false; }

    @Override public void prepare() {
        if (released || item == null) return;
        String scheme = String.valueOf(item.uri.getScheme());
        try {
            if (scheme.equals("file") || scheme.equals("content")) {
                try (InputStream in = context.getContentResolver().openInputStream(item.uri)) {
                    if (in == null) throw new java.io.FileNotFoundException(String.valueOf(item.uri));
                }
            } else if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new java.io.IOException("unsupported uri " + item.uri);
            }
            prepared = true;
        } catch (Exception e) {
            PlaybackException err = new PlaybackException("source error", e);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (Listener l : listeners) l.onPlayerError(err);
            });
        }
    }

    @Override public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }

    @Override public void play() { playWhenReady = true; }

    @Override public void pause() { playWhenReady = false; }

    @Override public boolean isPlaying() { return prepared && playWhenReady && !released; }

    @Override public void release() { released = true; prepared = false; listeners.clear(); }
}
