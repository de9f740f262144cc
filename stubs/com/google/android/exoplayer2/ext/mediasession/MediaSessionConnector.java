/*
 * Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector, which is served only at
 * 2.19.1 and does not fit ExoPlayer 2.14.2. Only what PlayerWrapper calls.
 */
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;

/** Joins a media session to a player: the session's play, pause, seekTo and stop drive it. */
public final class MediaSessionConnector {
    private final MediaSessionCompat mediaSession;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /** A null player clears the session's callback. */
    public void setPlayer(Player player) {
        if (player == null) {
            mediaSession.setCallback(null);
            return;
        }
        // Only these four callbacks; unlike ExoPlayer's connector, no playback state or metadata
        // reaches the session.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                player.play();
            }

            @Override
            public void onPause() {
                player.pause();
            }

            @Override
            public void onSeekTo(long positionMs) {
                player.seekTo(positionMs);
            }

            @Override
            public void onStop() {
                player.stop();
            }
        });
    }
}
