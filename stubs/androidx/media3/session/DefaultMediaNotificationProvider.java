// Stand-in for AndroidX Media3's DefaultMediaNotificationProvider (androidx.media3.session): builds the media
// notification, on its own channel, from the session's current item; while playing it shows the elapsed time.
package androidx.media3.session;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

public class DefaultMediaNotificationProvider implements MediaNotification.Provider {
    public static final int DEFAULT_NOTIFICATION_ID = 1001;
    public static final String DEFAULT_CHANNEL_ID = "default_channel_id";

    private final Context context;
    private int smallIconResourceId = android.R.drawable.ic_media_play;

    public DefaultMediaNotificationProvider(Context context) { this.context = context; }

    public final void setSmallIcon(int smallIconResourceId) { this.smallIconResourceId = smallIconResourceId; }

    @Override
    public final MediaNotification createNotification(MediaSession mediaSession,
                                                      MediaNotification.ActionFactory actionFactory) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(DEFAULT_CHANNEL_ID, "Now playing", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(smallIconResourceId)
                .setContentIntent(mediaSession.getSessionActivity());
        MediaItem item = mediaSession.getPlayer().getCurrentMediaItem();
        if (item != null) {
            builder.setContentTitle(item.mediaMetadata.title).setContentText(item.mediaMetadata.artist);
        }
        addNotificationActions(mediaSession, ImmutableList.of(), builder, actionFactory);
        // While the player plays, the time since playback started is shown as a chronometer.
        boolean playing = mediaSession.getPlayer().isPlaying();
        builder.setShowWhen(playing).setUsesChronometer(playing);
        return new MediaNotification(DEFAULT_NOTIFICATION_ID, builder.build());
    }

    /** Adds an action for each button; returns the indices of the actions shown in the compact view. */
    protected int[] addNotificationActions(MediaSession mediaSession, ImmutableList<CommandButton> mediaButtons,
                                           NotificationCompat.Builder builder,
                                           MediaNotification.ActionFactory actionFactory) {
        return new int[0];
    }
}
