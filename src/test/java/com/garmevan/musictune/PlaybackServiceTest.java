/*
 * Tests PlaybackService against a running PlayerTest setup. play() starts one local track through
 * the plugin and checks that the plugin asked to start PlaybackService. It then builds the service
 * from that intent, because Robolectric only records started services. The shared player from
 * PlayerHolder.get(activity) links plugin calls to the service's session, notification and
 * lifecycle. The tests cover notification contents, foreground state on pause and stop, task
 * removal, and player release on destroy.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    /**
     * Used only as a helper, for its files, WebApp, vol and queue helpers. Its own tests are not
     * run from here.
     */
    PlayerTest player = new PlayerTest();

    /** Starts playback through the plugin, then creates the service that it asked for. */
    ServiceController<PlaybackService> play() throws Exception {
        player.start();
        player.app.call("setQueue", "{tracks:[{sid:'" + player.vol + "',path:'p/a.wav',title:'Song A',artist:'Ar'}]"
                + ",play:true}");
        player.awaitPlaying(0);
        // getNextStartedService returns the oldest recorded start, which must be PlaybackService.
        Intent started = shadowOf(player.app.activity.getApplication()).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(PlaybackService.class, started).create();
    }

    NotificationManager notifications() { return player.app.activity.getSystemService(NotificationManager.class); }

    @Test public void playbackShowsThePlainMediaNotificationOverTheSharedPlayer() throws Exception {
        PlaybackService service = play().get();
        Player shared = PlayerHolder.get(player.app.activity).player();
        // The session wraps the same player instance that the plugin drives.
        assertSame(shared, service.onGetSession(null).getPlayer());

        // The notification shows the track title with no time, no chronometer and no large icon.
        // It alerts only once, and tapping it opens MainActivity.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_stat_note, n.getSmallIcon().getResId());
        assertEquals("Song A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_WHEN, true));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER, true));
        assertNull(n.getLargeIcon());
        assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Pause leaves the foreground but keeps the one notification. Stop then removes all
        // notifications.
        player.app.call("pause", "{}");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        player.app.call("stop", "{}");
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test public void taskRemovalStopsTheServiceUnlessPlaying() throws Exception {
        ServiceController<PlaybackService> controller = play();
        // While playing, task removal leaves the service running. After pause, the service stops
        // itself.
        controller.get().onTaskRemoved(null);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        player.app.call("pause", "{}");
        controller.get().onTaskRemoved(null);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A second service built without an intent. After the queue is emptied, task removal stops
        // it as well, so an empty queue counts as not playing.
        PlaybackService emptied = Robolectric.buildService(PlaybackService.class).create().get();
        player.app.call("play", "{}");
        player.app.call("setQueue", "{tracks:[]}");
        emptied.onTaskRemoved(null);
        assertTrue(shadowOf(emptied).isStoppedBySelf());
    }

    @Test public void destroyReleasesThePlayerAndLaterCallsGetAFreshOne() throws Exception {
        ServiceController<PlaybackService> controller = play();
        Player old = PlayerHolder.get(player.app.activity).player();
        // Destroying the service releases the shared player, which turns idle. Plugin calls then
        // see no current item and get a new player, which can still play.
        controller.destroy();
        assertEquals(Player.STATE_IDLE, old.getPlaybackState());
        assertEquals(-1, player.app.call("snapshot", "{}").getInt("index"));
        assertNotSame(old, PlayerHolder.get(player.app.activity).player());
        player.app.call("setQueue", "{tracks:" + player.tracks("b.wav") + ",play:true}");
        player.awaitPlaying(0);
    }
}
