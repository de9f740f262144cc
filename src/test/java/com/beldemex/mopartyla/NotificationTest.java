/*
 * Plays the test tone through the host, then reads the posted notification and the service's
 * foreground state, presses its buttons by replaying their PendingIntents into onStartCommand, and
 * checks the events that reach JS. Each test gets a new host, and startId grows so each delivered
 * intent has a fresh start id.
 */
package com.beldemex.mopartyla;

import static com.beldemex.mopartyla.AppHost.PAUSED;
import static com.beldemex.mopartyla.AppHost.PLAYING;
import static com.beldemex.mopartyla.AppHost.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

/** The media notification that MediaPlayerService shows as the NowPlayingListener. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final AppHost host = new AppHost().start();
    private final MediaPlayerService service = host.service.get();
    private final ShadowService shadowService = shadowOf(service);
    /**
     * The host already used start id 1 when it delivered the activity's start.
     */
    private int startId = 1;

    @After
    public void close() {
        host.close();
    }

    /** Delivers a notification's PendingIntent to the service, as Android would. */
    private void press(PendingIntent pendingIntent) {
        // Robolectric does not fire a service PendingIntent itself; its saved intent is handed to
        // onStartCommand, then the looper runs what that posted.
        host.service.withIntent(shadowOf(pendingIntent).getSavedIntent()).startCommand(0, ++startId);
        host.idle(0);
    }

    @Test
    public void notificationMirrorsPlayPauseTitleAndStop() throws Exception {
        host.play("tone.mp3");
        // Actions are indexed previous 0, play or pause 1, next 2, and the middle one names what a
        // press will do.
        assertEquals("tone.mp3 [Previous, Pause, Next] ongoing", host.describeNotification());
        assertFalse(shadowService.isForegroundStopped());
        assertEquals(1, shadowService.getLastForegroundNotificationId());

        host.player.play(false);
        host.idle(0);
        assertEquals("tone.mp3 [Previous, Play, Next]", host.describeNotification());
        // Pausing with the activity alive lets the service leave the foreground, and the
        // notification loses ongoing.
        assertTrue(shadowService.isForegroundStopped());

        service.setTitle("Another");
        assertEquals("Another [Previous, Play, Next]", host.describeNotification());

        // An empty URL stops playback and the notification is cancelled.
        host.player.playVideo("", null);
        assertNull(host.notification());
    }

    @Test
    public void buttonsDrivePlayerAndJs() throws Exception {
        host.play("tone.mp3");
        press(host.notification().actions[1].actionIntent);
        assertEquals(1, Collections.frequency(events(), PAUSED));
        press(host.notification().actions[1].actionIntent);
        assertEquals(2, Collections.frequency(events(), PLAYING));
        press(host.notification().actions[0].actionIntent);
        // Previous carries the current position, here 0; next carries none.
        assertTrue(events().contains("onCommand {command=prev, currentTime=0}"));
        press(host.notification().actions[2].actionIntent);
        assertTrue(events().contains("onCommand {command=next}"));

        PendingIntent content = host.notification().contentIntent;
        assertTrue(shadowOf(content).isActivityIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(content).getSavedIntent().getComponent().getClassName());
        content.send();
        content.send(); // a second tap on the same notification opens the app again

        // The delete intent leads to a stopService call for MediaPlayerService.
        press(host.notification().deleteIntent);
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unbindReleasesSessionAndCloseServiceStops() throws Exception {
        // A separate instance bound and unbound without any start must not fail.
        Robolectric.buildService(MediaPlayerService.class).create().bind().unbind(); // before any start
        host.service.unbind();
        // After unbinding, the next start command and play still drive the notification buttons.
        host.service.withIntent(new Intent(host.app, MediaPlayerService.class)).startCommand(0, ++startId);
        host.play("tone.mp3");
        press(host.notification().actions[1].actionIntent);
        assertEquals(1, Collections.frequency(events(), PAUSED));

        // closeService cancels the notification and stops the service through stopSelf.
        service.closeService();
        assertNull(host.notification());
        assertTrue(shadowService.isStoppedBySelf());
    }

    @Test
    public void nothingIsShownOrRemovedBeforeAPlay() {
        // With nothing played, both calls leave no notification.
        service.showPlayNotification();
        service.removeNotification();
        assertNull(host.notification());
    }

    @Test
    public void foregroundIsKeptWithoutActivityOrWhileSessionIsIgnored() throws Exception {
        host.play("tone.mp3");
        PlayerWrapper wrapper = AppState.instance.getPlayer();
        // With no player, shouldIgnoreMediaSession is true, and the foreground is kept.
        AppState.instance.setPlayer(null);
        service.showPlayNotification();
        assertFalse(shadowService.isForegroundStopped());
        AppState.instance.setPlayer(wrapper);

        // With the activity gone, canStopForeground is false, so even a pause keeps the
        // foreground.
        host.activity.destroy();
        host.player.play(false);
        host.idle(0);
        assertEquals(1, Collections.frequency(events(), PAUSED));
        assertFalse(shadowService.isForegroundStopped());
    }
}
