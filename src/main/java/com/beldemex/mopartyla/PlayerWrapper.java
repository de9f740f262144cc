/*
 * Wraps a single ExoPlayer kept in static fields, shared by every wrapper, together with a media
 * session connected to it through a MediaSessionConnector. Commands such as play, pause, seekTo
 * and playUrl are posted to the main looper, and the player is also built there. Player events are
 * turned into PlaybackCallback calls (item start with its duration, position each second, playing
 * status, item end) and into NowPlayingListener calls for the notification. Creating a wrapper
 * stops and releases any existing player, then builds a new one in a later post on the same
 * looper. Calls that run before that post find a null player and return.
 */
package com.beldemex.mopartyla;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerWrapper implements Player.EventListener {
    /**
     * Static, so one player serves every wrapper; it is null between a release and the next build,
     * and the posted tasks check for that.
     */
    private static SimpleExoPlayer sharedPlayer;
    private static MediaSessionCompat sharedSession;
    private static MediaSessionConnector sessionConnector;

    private PlaybackCallback callback;

    /**
     * Makes didStartCurrentItemPlay fire once per item; playUrl resets it.
     */
    private Boolean started = false;
    /**
     * Mirrors the last playWhenReady seen in player state events; the bridge reads it to cap the
     * volume.
     */
    private Boolean playing = false;

    /**
     * A java.util.Timer runs its tasks on its own thread, so each tick posts its work back to the
     * main looper.
     */
    private Timer positionTimer;
    private Handler handler;

    private DataSource.Factory mediaSourceFactory;

    PlayerWrapper(Context context) {
        mediaSourceFactory = new DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, "BravePlayer"));

        handler = new Handler(Looper.getMainLooper());

        // stop also calls the now-playing listener's onStop, which removes the notification before
        // the old player is released.
        if (sharedPlayer != null) {
            stop();
            release();
        }

        handler.post(() -> {
            sharedPlayer = new SimpleExoPlayer.Builder(context).build();
            // The newest wrapper becomes the player's only listener.
            sharedPlayer.addListener(this);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build();

            // True hands audio focus handling to the player.
            sharedPlayer.setAudioAttributes(audioAttributes, true);

            sharedSession = new MediaSessionCompat(context, context.getPackageName());
            sessionConnector = new MediaSessionConnector(sharedSession);
            sessionConnector.setPlayer(sharedPlayer);
        });
    }

    private MediaSource createMediaSource(Uri uri) {
        // The type is inferred from the URI, for example a ".m3u8" path gives HLS; URIs that are
        // not recognized come back as TYPE_OTHER and play as progressive media.
        int type = Util.inferContentType(uri);

        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private void stopTimer() {
        if (positionTimer != null) {

            positionTimer.cancel();
            positionTimer.purge();
            // Nulled after cancel and purge, so a repeated stop, or the stop inside startTimer,
            // does nothing.
            positionTimer = null;
        }
    }

    private void startTimer() {
        stopTimer();
        positionTimer = new Timer();
        // Delay 0 and period 1000 ms: the first position is reported at once and then once a
        // second, in whole seconds, for example 65400 ms becomes 65.
        positionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post( () -> {
                    if (PlayerWrapper.sharedPlayer == null) {
                        return;
                    }

                    PlayerWrapper.this.callback.updateCurrentTime(
                            PlayerWrapper.this,
                            PlayerWrapper.sharedPlayer.getCurrentPosition() / 1000);
                });
            }
        },0,1000);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
    }

    void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Takes seconds; for example 90 becomes 90000 ms.
     */
    void seekTo(long second) {
        handler.post(() -> {
            Player player = PlayerWrapper.sharedPlayer;
            if (player == null) {
                return;
            }

            player.seekTo(second * 1000L);
        });
    }

    Boolean isPlaying() {
        return PlayerWrapper.sharedPlayer.isPlaying();
    }

    /**
     * Acts only on a change. A change to false also posts a pause; a change to true is only
     * recorded.
     */
    void setPlaying(Boolean playWhenReady) {
        if (this.playing != playWhenReady) {
            this.playing = playWhenReady;
            if (!this.playing) {
                this.pause();
            }
        }
    }

    Boolean getPlaying() {
        return this.playing;
    }

    void pause() {
        handler.post( () -> {
            if (PlayerWrapper.sharedPlayer == null) {
                return;
            }
            PlayerWrapper.sharedPlayer.setPlayWhenReady(false);
        });
    }

    void play() {
        handler.post( () -> {
            if (PlayerWrapper.sharedPlayer == null) {
                return;
            }

            PlayerWrapper.sharedPlayer.setPlayWhenReady(true);
        });
    }

    void stop() {
        // Pauses instead of stopping the player, so the loaded item stays prepared, and then
        // removes the notification through the listener.
        pause();

        NowPlayingListener nowPlayingListener = AppState.instance.getNowPlayingListener();
        if (nowPlayingListener == null) {
            return;
        }

        nowPlayingListener.onStop();
    }

    void release() {
        // Posted, so it runs after any earlier posted commands; the connector is detached before
        // the session is released.
        handler.post( () -> {
            if (PlayerWrapper.sharedPlayer != null) {
                PlayerWrapper.sharedPlayer.release();
                PlayerWrapper.sharedPlayer = null;
            }
            sessionConnector.setPlayer(null);
            sharedSession.release();
        });
    }

    long getCurrentTime() {
        if (PlayerWrapper.sharedPlayer == null) {
            return 0;
        }

        // Whole seconds, with the fraction dropped.
        return sharedPlayer.getCurrentPosition() / 1000;
    }

    void attachPlayerView(PlayerView playerView) {
        // The built-in controls are hidden and the view is bound to the current shared player.
        playerView.setUseController(false);
        playerView.setPlayer(sharedPlayer);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Player.EventListener.super.onPlayerError(error);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.EventListener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.EventListener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Updated first so getPlaying is current before any callback below runs.
        setPlaying(playWhenReady);
        // 4: ended
        if (state == Player.STATE_ENDED) {
            // The end of an item is reported only while playWhenReady is still true.
            if (playWhenReady) {
                callback.didFinishedCurrentItemPlay(this);
            }
        }

        // 3: ready
        if (state == Player.STATE_READY && !started) {
            if (PlayerWrapper.sharedPlayer == null) {
                return;
            }

            started=true;
            // Milliseconds to whole seconds.
            // A live stream's duration is unknown and is sent as 0.
            long duration = PlayerWrapper.sharedPlayer.getDuration();
            // For example a duration of 185000 ms is sent as 185.
            callback.didStartCurrentItemPlay(
                    this,
                    duration == C.TIME_UNSET ? 0 : duration / 1000L);
        }
    }

    @Override
    public void onSeekProcessed() {
        Player.EventListener.super.onSeekProcessed();
    }

    @Override
    public void onPositionDiscontinuity(int state) {
        Player.EventListener.super.onPositionDiscontinuity(state);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        Player.EventListener.super.onPlaybackSuppressionReasonChanged(reason);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Each change is reported to the bridge, starts or stops the position timer, and switches
        // the notification button.
        callback.updatePlayingStatus(this, isPlaying);

        NowPlayingListener nowPlayingListener = AppState.instance.getNowPlayingListener();
        if (isPlaying) {
            startTimer();

            if (nowPlayingListener != null) {
                nowPlayingListener.onPlay();
            }

        } else {
            stopTimer();

            if (nowPlayingListener != null) {
                nowPlayingListener.onPause();
            }
        }
    }

    void playUrl(String videoUrl, ReadableMap metaData) {
        // The pause and the reset of started happen before validation, so an empty URL leaves the
        // player paused.
        pause();
        started = false;

        if (videoUrl == null || videoUrl.isEmpty()) {
            return;
        }

        NowPlayingListener nowPlayingListener = AppState.instance.getNowPlayingListener();
        // Without a now-playing listener nothing is loaded.
        if (nowPlayingListener == null) {
            return;
        }

        nowPlayingListener.onReset();
        nowPlayingListener.setTitle(metaData.getString("title"));

        // The URL that actually plays comes from the metadata; the videoUrl argument is used only
        // for the empty check and the failure report.
        String url = metaData.getString("videoUrl");

        Log.d("LOG", "JS 解析成功");
        if (url == null || url.equals("")) {
            // 解析網址失敗
            callback.onPlayCurrentItemFailed(this, videoUrl);
            return;
        }

        // The source is built on the calling thread, then prepared on the main looper.
        MediaSource mediaSource = createMediaSource(Uri.parse(url));

        handler.post( () -> {
            Player player = PlayerWrapper.sharedPlayer;
            if (player == null) {
                return;
            }

            // Seek to 0, then prepare, then play; play posts another task, so playWhenReady is set
            // after prepare.
            player.seekTo(0L);
            PlayerWrapper.sharedPlayer.prepare(mediaSource);
            play();
        });
    }
}
