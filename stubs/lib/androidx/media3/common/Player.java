// Stand-in for androidx.media3 (not served here): the player calls the app uses.
package androidx.media3.common;

public interface Player {
    interface Listener {
        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);
    void setMediaItem(MediaItem item);
    void prepare();
    void setPlayWhenReady(boolean playWhenReady);
    void play();
    void pause();
    boolean isPlaying();
    void release();
}
