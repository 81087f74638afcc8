// Stand-in for AndroidX Media3's MediaNotification (androidx.media3.session): a notification and its id, and the
// provider that builds it for a session.
package androidx.media3.session;

import android.app.Notification;

public final class MediaNotification {
    /** Makes the notification's actions; the plain notification has none. */
    public interface ActionFactory {}

    public interface Provider {
        MediaNotification createNotification(MediaSession mediaSession, ActionFactory actionFactory);
    }

    public final int notificationId;
    public final Notification notification;

    public MediaNotification(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        this.notification = notification;
    }
}
