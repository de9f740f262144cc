/*
 * Events a PlayerWrapper reports to its owner: item start with its duration, item end, position
 * each second, playing status, and a failed item with its URL.
 */
package com.beldemex.mopartyla;

interface PlaybackCallback {
    void didFinishedCurrentItemPlay(PlayerWrapper player);

    void didStartCurrentItemPlay(PlayerWrapper player, long duration);

    void updateCurrentTime(PlayerWrapper player, long currentTime);

    void updatePlayingStatus(PlayerWrapper player, Boolean hasPlayWhenReady);

    void onPlayCurrentItemFailed(PlayerWrapper player, String videoUrl);
}
