package com.garmevan.musictune;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/**
 * Playback rules kept free of Android state so they can be reasoned about in
 * isolation.
 */
final class PlaybackPolicy {

    private PlaybackPolicy() {}

    /**
     * True when the player is not set to play, or is idle or ended.
     */
    static boolean shouldPlay(Player player) {
        if (!player.getPlayWhenReady()) return true;
        int state = player.getPlaybackState();
        return state == Player.STATE_IDLE || state == Player.STATE_ENDED;
    }

    /**
     * Bring a non-empty player back: prepare it when idle, or restart the
     * current item when playback has ended.
     */
    static void revive(Player player) {
        // Buffering and ready states are left as they are.
        if (player.getMediaItemCount() == 0) return;
        int state = player.getPlaybackState();
        if (state == Player.STATE_IDLE) {
            player.prepare();
        } else if (state == Player.STATE_ENDED) {
            // Restarts the current item from its default position rather than moving to another
            // item.
            player.seekToDefaultPosition(player.getCurrentMediaItemIndex());
        }
    }

    /**
     * I/O, network and timeout errors that are treated as transient.
     */
    static boolean isTransient(int errorCode) {
        // Any other error code is treated as not transient.
        return errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
            || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            || errorCode == PlaybackException.ERROR_CODE_TIMEOUT;
    }
}
