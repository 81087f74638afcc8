package com.garmevan.musictune;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.collect.ImmutableList;

/**
 * MediaSessionService that hosts the MediaSession for the shared ExoPlayer
 * from PlayerHolder.
 */
public class PlaybackService extends MediaSessionService {

    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session wraps the same ExoPlayer that the plugin drives, so notification and app
        // controls act on one player.
        ExoPlayer player = PlayerHolder.get(this).player();
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. SINGLE_TOP reuses the
        // activity if it is already on top.
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(launchIntent)
                .build();
        PlainNotification notifications = new PlainNotification(this);
        notifications.setSmallIcon(R.drawable.ic_stat_note);
        // The provider sets the time, chronometer and artwork again after addNotificationActions,
        // so each notification it builds is rebuilt without them.
        setMediaNotificationProvider((mediaSession, actionFactory) -> {
            MediaNotification n = notifications.createNotification(mediaSession, actionFactory);
            return new MediaNotification(n.notificationId, Notification.Builder.recoverBuilder(this, n.notification)
                    .setShowWhen(false).setUsesChronometer(false).setLargeIcon((Bitmap) null).build());
        });
        addSession(session);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets this same session.
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Keep running while music is playing; otherwise stop the service.
        Player player = session != null ? session.getPlayer() : null;
        // Stops when there is no session, playback is paused, or the queue is empty.
        if (player == null || !player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The holder is told first, while the session and its player are still in place; then the
        // session is released.
        PlayerHolder.get(this).serviceDestroyed();
        if (session != null) {
            session.release();
            session = null;
        }
        super.onDestroy();
    }

    /**
     * Media notification without timestamp, chronometer or large icon, which
     * alerts only once.
     */
    private static class PlainNotification extends DefaultMediaNotificationProvider {
        PlainNotification(Context context) { super(context); }

        @Override
        protected int[] addNotificationActions(MediaSession mediaSession,
                ImmutableList<CommandButton> mediaButtons, NotificationCompat.Builder builder,
                MediaNotification.ActionFactory actionFactory) {
            // The builder is adjusted before the default actions are added; the provider may set the
            // time, chronometer and artwork again later, which onCreate undoes on each notification.
            builder.setShowWhen(false).setUsesChronometer(false)
                    .setLargeIcon((Bitmap) null).setOnlyAlertOnce(true);
            return super.addNotificationActions(mediaSession, mediaButtons, builder, actionFactory);
        }
    }
}
