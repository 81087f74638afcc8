// Stand-in for AndroidX Media3's MediaSession (androidx.media3.session): a player and the activity that opens it.
// No media controller connects to it here.
package androidx.media3.session;

import android.app.PendingIntent;
import android.content.Context;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * listen records each service listener so that release can detach it from the player; release does
 * nothing else, and unlike Media3 no session ID is checked for uniqueness.
 */
public class MediaSession {
    public static final class ControllerInfo {
        private ControllerInfo() {}
    }

    public static final class Builder {
        private final Player player;
        private PendingIntent sessionActivity;

        public Builder(Context context, Player player) { this.player = player; }

        public Builder setSessionActivity(PendingIntent sessionActivity) {
            this.sessionActivity = sessionActivity;
            return this;
        }

        public MediaSession build() { return new MediaSession(player, sessionActivity); }
    }

    private final Player player;
    private final PendingIntent sessionActivity;
    private final List<Player.Listener> listeners = new ArrayList<>();

    private MediaSession(Player player, PendingIntent sessionActivity) {
        this.player = player;
        this.sessionActivity = sessionActivity;
    }

    public Player getPlayer() { return player; }

    public PendingIntent getSessionActivity() { return sessionActivity; }

    /** Listens to the player until the session is released. */
    void listen(Player.Listener listener) {
        listeners.add(listener);
        player.addListener(listener);
    }

    public void release() {
        for (Player.Listener l : listeners) player.removeListener(l);
        listeners.clear();
    }
}
