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
import com.google.android.exoplayer2.ui.g_2;

import f.b.a.c.a1.i_2;
import f.b.a.c.d1.a.a;
import f.b.a.c.i1.e0;
import f.b.a.c.i1.u;
import f.b.a.c.i1.x;
import f.b.a.c.l1.s;
import f.b.a.c.m0;
import f.b.a.c.m1.i0;
import f.b.a.c.o0;
import f.b.a.c.p;
import f.b.a.c.p0;
import f.b.a.c.x0;
import f.b.a.c.y0;
import f.b.a.c.z;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The player, session and connector are static and shared by all instances. A new instance
 * releases the previous player. Player access is posted to the main looper.
 */
public class PlayerWrapper implements o0.b {
    private static x0 sharedPlayer;
    private static MediaSessionCompat sharedSession;
    private static a sessionConnector;

    private PlaybackCallback callback;

    private Boolean started = false;
    private Boolean playing = false;

    private Timer positionTimer;
    private Handler handler;

    private f.b.a.c.l1.l.a mediaSourceFactory;

    PlayerWrapper(Context context) {
        mediaSourceFactory = new s(
                context,
                i0.a(context, "BravePlayer"));

        handler = new Handler(Looper.getMainLooper());

        // Stop and release are posted before the creation block below, so the old player is
        // released before the new one is assigned.
        if (sharedPlayer != null) {
            stop();
            release();
        }

        // sharedPlayer is assigned only once this block runs, which is why every access checks for
        // null.
        handler.post(() -> {
            sharedPlayer = z.b(context);
            sharedPlayer.a(this);

            i_2 audioAttributes = new i_2.b()
                    .b(1)
                    .a(3)
                    .a();

            sharedPlayer.a(audioAttributes, true);

            sharedSession = new MediaSessionCompat(context, context.getPackageName());
            sessionConnector = new a(sharedSession);
            sessionConnector.a(sharedPlayer);
        });
    }

    /**
     * Each type value maps to one source factory. Any other value throws IllegalStateException.
     */
    private u createMediaSource2(Uri uri) {
        int type = i0.a(uri);

        switch (type) {
            case 0:
                return new DashMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(uri);
            case 1:
                return new SsMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(uri);
            case 2:
                return new HlsMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(uri);
            case 3:
                return new x.a(mediaSourceFactory)
                        .a(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private void stopTimer() {
        if (positionTimer != null) {

            positionTimer.cancel();
            positionTimer.purge();
            positionTimer = null;
        }
    }

    /**
     * Reports the position every 1000 ms, starting at once. The timer thread only posts; the
     * position is read on the main looper, in whole seconds (65400 ms gives 65).
     */
    private void startTimer() {
        stopTimer();
        positionTimer = new Timer();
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
    public void a(y0 timeline, Object manifest, int reason) {
        p0.a(this, timeline, manifest, reason);
    }

    @Override
    public void a(e0 trackGroups, f.b.a.c.k1.k_2 trackSelections) {
        p0.a(this, trackGroups, trackSelections);
    }

    @Override
    public void a(m0 playbackParameters) {
        p0.a(this, playbackParameters);
    }

    void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Seconds to milliseconds: 90 becomes 90000.
     */
    void seekTo(long second) {
        handler.post(() -> {
            p player = PlayerWrapper.sharedPlayer;
            if (player == null) {
                return;
            }

            player.a(second * 1000L);
        });
    }

    Boolean isPlaying() {
        return PlayerWrapper.sharedPlayer.isPlaying();
    }

    /**
     * Acts only on a change. Setting false pauses; setting true does not start playback.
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
            PlayerWrapper.sharedPlayer.c(false);
        });
    }

    void play() {
        handler.post( () -> {
            if (PlayerWrapper.sharedPlayer == null) {
                return;
            }

            PlayerWrapper.sharedPlayer.c(true);
        });
    }

    /**
     * The pause is posted, so the listener hears onStop before the pause runs.
     */
    void stop() {
        pause();

        NowPlayingListener nowPlayingListener = AppState.instance.getNowPlayingListener();
        if (nowPlayingListener == null) {
            return;
        }

        nowPlayingListener.onStop();
    }

    void release() {
        handler.post( () -> {
            if (PlayerWrapper.sharedPlayer != null) {
                PlayerWrapper.sharedPlayer.b();
                PlayerWrapper.sharedPlayer = null;
            }
            sessionConnector.a(null);
        });
    }

    long getCurrentTime() {
        if (PlayerWrapper.sharedPlayer == null) {
            return 0;
        }

        return sharedPlayer.getCurrentPosition() / 1000;
    }

    void attachPlayerView(g_2 playerView) {
        playerView.setUseController(false);
        playerView.setPlayer(sharedPlayer);
    }

    @Override
    public void a(f.b.a.c.x error) {
        p0.a(this, error);
    }

    @Override
    public void a(boolean isLoading) {
        p0.b(this, isLoading);
    }

    @Override
    public void b(int repeatMode) {
        p0.c(this, repeatMode);
    }

    @Override
    public void b(boolean shuffleModeEnabled) {
        p0.c(this, shuffleModeEnabled);
    }

    @Override
    public void a(boolean playWhenReady, int state) {
        // 4: ended
        if (state == 4) {
            // Ended is reported only while playWhenReady is set.
            if (playWhenReady) {
                callback.didFinishedCurrentItemPlay(this);
            }
        }

        // 3: ready
        if (state == 3 && !started) {
            if (PlayerWrapper.sharedPlayer == null) {
                return;
            }

            // playUrl resets started, so the duration is reported once for each loaded item.
            started=true;
            // Milliseconds to whole seconds.
            callback.didStartCurrentItemPlay(
                    this,
                    PlayerWrapper.sharedPlayer.getDuration() / 1000L);
        }
    }

    @Override
    public void a() {
        p0.a(this);
    }

    @Override
    public void a(int state) {
        p0.a(this, state);
    }

    @Override
    public void c(int reason) {
        p0.b(this, reason);
    }

    @Override
    public void c(boolean isPlaying) {
        // The position timer runs only while playing.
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

    /**
     * Nothing loads unless a NowPlayingListener is registered. metaData supplies the title and the
     * resolved videoUrl. An empty resolved URL reports a failure with the original videoUrl.
     */
    void playUrl(String videoUrl, ReadableMap metaData) {
        pause();
        started = false;

        if (videoUrl == null || videoUrl.isEmpty()) {
            return;
        }

        NowPlayingListener nowPlayingListener = AppState.instance.getNowPlayingListener();
        if (nowPlayingListener == null) {
            return;
        }

        nowPlayingListener.onReset();
        nowPlayingListener.setTitle(metaData.getString("title"));

        String url = metaData.getString("videoUrl");

        Log.d("LOG", "JS 解析成功");
        if (url == null || url.equals("")) {
            // 解析網址失敗
            callback.onPlayCurrentItemFailed(this, videoUrl);
            return;
        }

        u mediaSource = createMediaSource2(Uri.parse(url));

        handler.post( () -> {
            p player = PlayerWrapper.sharedPlayer;
            if (player == null) {
                return;
            }

            // Starts at 0 ms, using the same call that seekTo uses.
            player.a(0L);
            PlayerWrapper.sharedPlayer.a(mediaSource);
            // play() posts again, so playback starts after this block has finished.
            play();
        });
    }
}
