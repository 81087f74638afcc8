// Stand-in for AndroidX Media3's Player (androidx.media3.common): the player interface the project and the session
// use, with its listener and constants.
package androidx.media3.common;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int MEDIA_ITEM_TRANSITION_REASON_REPEAT = 0;
    int MEDIA_ITEM_TRANSITION_REASON_AUTO = 1;
    int MEDIA_ITEM_TRANSITION_REASON_SEEK = 2;
    int MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3;

    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;

    /**
     * Only an item index and position; Media3's PositionInfo also carries window and period
     * identities, the media item and ad indexes, and takes many more constructor arguments.
     */
    final class PositionInfo {
        public final int mediaItemIndex;
        public final long positionMs;

        public PositionInfo(int mediaItemIndex, long positionMs) {
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
        }
    }

    /**
     * Only these five callbacks exist, while Media3's Listener has many more, onEvents among them.
     */
    interface Listener {
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {}
        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);
    void addMediaItems(List<MediaItem> mediaItems);
    void addMediaItems(int index, List<MediaItem> mediaItems);
    void removeMediaItem(int index);
    void moveMediaItem(int currentIndex, int newIndex);
    void clearMediaItems();
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();

    void prepare();
    void stop();
    void release();
    int getPlaybackState();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    boolean isPlaying();

    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    void seekToDefaultPosition(int mediaItemIndex);
    boolean hasNextMediaItem();
    boolean hasPreviousMediaItem();
    void seekToNextMediaItem();
    void seekToPreviousMediaItem();
    long getCurrentPosition();
    long getDuration();
    long getBufferedPosition();

    void setRepeatMode(int repeatMode);
    int getRepeatMode();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);
    boolean getShuffleModeEnabled();
}
