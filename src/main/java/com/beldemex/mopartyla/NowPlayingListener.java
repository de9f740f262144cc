/*
 * Playback events and title changes that the player pushes to its notification owner.
 */
package com.beldemex.mopartyla;

interface NowPlayingListener {
    void onPlay();
    void onPause();
    void onReset();
    void onStop();

    void setTitle(String title);
}
