/*
 * Each test drives the bridge module as JS would and checks the event lines in order, the
 * notification, the audio stream volume or the activity's orientation. Time-based cases advance
 * the main looper by exact amounts with idle, while cases that need real decoding wait with
 * idleUntil. Audio comes from the host's loopback server, so nothing leaves the machine.
 */
package com.beldemex.mopartyla;

import static com.beldemex.mopartyla.AppHost.ENDED;
import static com.beldemex.mopartyla.AppHost.PAUSED;
import static com.beldemex.mopartyla.AppHost.PLAYING;
import static com.beldemex.mopartyla.AppHost.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JS side's calls to TECPlayerBridgeManager and the events it hears. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Duration is reported in whole seconds; the test tone gives 3.
     */
    private static final String DURATION = "onUpdateInfo {duration=3}";
    private static final String STOP = "onCommand {command=stop}";

    private final AppHost host = new AppHost().start();
    private final TECPlayerBridgeManager player = host.player;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void playVideoReportsDurationStateAndTime() throws Exception {
        host.play("tone.mp3");
        assertTrue(host.idleUntil(() -> events().stream().anyMatch(e -> e.startsWith("onUpdateInfo {currentTime="))));
        // Duration is sent before the first playing state, and the time event only follows later.
        assertEquals(Arrays.asList(DURATION, PLAYING), events().subList(0, 2));
        assertEquals("tone.mp3", host.notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void failedResolutionIsReportedAfterASecondUnlessAnotherPlayFollows() throws Exception {
        host.playVideo("video-1", "One", "");
        // An empty resolved URL reports a parse failure after 1000 ms: nothing at 999, the event
        // at 1000.
        host.idle(999);
        assertEquals(Collections.emptyList(), events());
        host.idle(1);
        assertEquals(Collections.singletonList("onParseFailed {videoID=video-1}"), events());

        host.playVideo("video-2", "Two", "");
        host.idle(500);
        // A new play 500 ms in must cancel the pending failure for video-2, which would otherwise
        // fire at 1000.
        host.playVideo("video-3", "Three", host.url("tone.mp3"));
        host.idle(1000);
        assertFalse(events().contains("onParseFailed {videoID=video-2}"));
    }

    @Test
    public void emptyVideoUrlStopsPlayerNotificationAndSleepTimer() throws Exception {
        host.play("tone.mp3");
        player.setSleepTimer(1);
        // The empty URL also cancels the 1 s sleep timer, so after 2 s no stop command has
        // arrived.
        player.playVideo("", null);
        host.idle(2000);
        assertTrue(events().contains(PAUSED));
        assertNull(host.notification());
        assertFalse(events().contains(STOP));
    }

    @Test
    public void playPauseAndWaitForParseUrl() throws Exception {
        host.play("tone.mp3");
        player.play(false);
        host.idle(0);
        assertEquals(1, Collections.frequency(events(), PAUSED));
        player.play(true);
        host.idle(0);
        assertEquals(2, Collections.frequency(events(), PLAYING));
        // waitForParseUrl pauses the player, giving the second paused event.
        player.waitForParseUrl();
        host.idle(0);
        assertEquals(2, Collections.frequency(events(), PAUSED));
    }

    @Test
    public void seekToMovesThePosition() throws Exception {
        host.play("tone.mp3");
        player.play(false);
        // seekTo takes seconds; prev then reports currentTime=2.
        player.seekTo(2);
        host.idle(0);
        player.sendCommandEvent("prev");
        assertTrue(events().contains("onCommand {command=prev, currentTime=2}"));
    }

    @Test
    public void endOfItemSendsEnded() throws Exception {
        host.play("tone.mp3");
        assertTrue(host.idleUntil(() -> events().contains(ENDED)));
    }

    @Test
    public void sleepTimerSendsStopOnceAndCanBeReplacedOrCancelled() {
        // The 1 s timer replaces the 5 s one: stop fires once at 1000 ms and not again by 6000.
        player.setSleepTimer(5);
        player.setSleepTimer(1);
        host.idle(1000);
        assertEquals(1, Collections.frequency(events(), STOP));
        host.idle(5000);
        // A cancelled timer sends nothing.
        player.setSleepTimer(1);
        player.cancelSleepTimer();
        host.idle(2000);
        assertEquals(1, Collections.frequency(events(), STOP));
    }

    @Test
    public void rotateSetsTheRequestedOrientation() {
        player.rotate("landscapeLeft");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.get().getRequestedOrientation());
        player.rotate("portrait");
        // upsideDown leaves the portrait request from the previous call in place.
        player.rotate("upsideDown");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.get().getRequestedOrientation());
    }

    @Test
    public void volumeIsARatioAndCappedWhilePlaying() throws Exception {
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: with a max of 15, level 3 reads back as 3/15 = 0.2.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Object[] answer = new Object[1];
        player.getVolume(args -> answer[0] = args[0]);
        assertEquals(3f / max, answer[0]);

        host.play("tone.mp3");
        player.setVolume(1f);
        // While playing, a full request is capped at 70 percent: with a max of 15 that is (int)
        // 10.5 = 10.
        assertEquals((int) (max * 0.7), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.play(false);
        host.idle(0);
        player.setVolume(1f);
        // Paused, the same request reaches the maximum.
        assertEquals(max, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sendersEmitTheirEvents() {
        // A null first argument leaves duration out, so only currentTime is sent.
        player.sendUpdateInfoEvent(null, 7);
        player.sendCommandEvent("prev");
        player.sendChangeStateEvent("ended");
        player.sendOrientationChangedEvent("portrait");
        assertEquals(Arrays.asList("onUpdateInfo {currentTime=7}", "onCommand {command=prev, currentTime=0}",
                ENDED, "onOrientationChanged {orientation=portrait}"), events());
    }

    @Test
    public void viewIsAPlayerViewOnTheSharedPlayerWithoutController() {
        PlayerView view = (PlayerView) host.view;
        assertFalse(view.getUseController());
        // The shared player plays with the movie content type.
        assertEquals(C.CONTENT_TYPE_MOVIE, ((SimpleExoPlayer) view.getPlayer()).getAudioAttributes().contentType);
    }

    @Test
    public void hlsPlaylistPlaysThroughTheHlsSource() throws Exception {
        // The m3u8 playlist takes the HLS path yet reports the same duration.
        host.play("tone.m3u8");
        assertTrue(host.idleUntil(() -> events().contains(ENDED)));
        assertTrue(events().contains(DURATION));
    }

    @Test
    public void durationIsReportedOncePerLoadedItem() throws Exception {
        host.play("tone.mp3");
        // Seeking within the item does not send its duration again; loading a new item does.
        player.seekTo(1);
        assertTrue(host.idleUntil(() -> events().contains(ENDED)));
        assertEquals(1, Collections.frequency(events(), DURATION));
        host.play("tone.mp3");
        assertEquals(2, Collections.frequency(events(), DURATION));
    }
}
