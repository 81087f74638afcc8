// Stand-in for AndroidX Media3's MediaSessionService (androidx.media3.session): a service that holds sessions and,
// while a session's player is set to play, keeps the media notification in the foreground; when it pauses the
// notification stays without the foreground, and when it stops or ends it is taken down.
package androidx.media3.session;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

public abstract class MediaSessionService extends Service {
    private MediaNotification.Provider provider;
    private int notificationId;
    private final MediaNotification.ActionFactory actionFactory = new MediaNotification.ActionFactory() {};

    public abstract MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo);

    public final void setMediaNotificationProvider(MediaNotification.Provider provider) { this.provider = provider; }

    public final void addSession(MediaSession session) {
        session.listen(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) { updateNotification(session); }
            @Override public void onIsPlayingChanged(boolean isPlaying) { updateNotification(session); }
            @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { updateNotification(session); }
        });
        updateNotification(session);
    }

    private void updateNotification(MediaSession session) {
        Player player = session.getPlayer();
        int state = player.getPlaybackState();
        if (state == Player.STATE_IDLE || state == Player.STATE_ENDED || player.getMediaItemCount() == 0) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            getSystemService(NotificationManager.class).cancel(notificationId);
            return;
        }
        MediaNotification n = provider.createNotification(session, actionFactory);
        notificationId = n.notificationId;
        if (player.getPlayWhenReady()) {
            startForeground(n.notificationId, n.notification);
        } else {
            stopForeground(STOP_FOREGROUND_DETACH);
            getSystemService(NotificationManager.class).notify(n.notificationId, n.notification);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
