/*
 * Shared lookup of the app's live components: each owner writes its own field when it starts and
 * clears it to null when it goes, and readers treat null as absent, which is all the two
 * predicates below test.
 */
package com.beldemex.mopartyla;

/**
 * Process-wide registry through which the activity, the player, the JS bridge and the media
 * notification service find each other.
 */
public class AppState {
    /**
     * Eager static instance, so every caller in the process sees the same fields.
     */
    static final AppState instance = new AppState();

    private MainActivity activity;
    private PlayerWrapper player;
    private TECPlayerBridgeManager playerBridge;
    /**
     * Set by MainActivity's service connection once the service binds.
     */
    private NowPlayingListener nowPlayingListener;

    MainActivity getActivity() {
        return activity;
    }

    void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    PlayerWrapper getPlayer() {
        return player;
    }

    void setPlayer(PlayerWrapper player) {
        this.player = player;
    }

    TECPlayerBridgeManager getPlayerBridge() {
        return playerBridge;
    }

    void setPlayerBridge(TECPlayerBridgeManager playerBridge) {
        this.playerBridge = playerBridge;
    }

    NowPlayingListener getNowPlayingListener() {
        return nowPlayingListener;
    }

    void setNowPlayingListener(NowPlayingListener nowPlayingListener) {
        this.nowPlayingListener = nowPlayingListener;
    }

    /**
     * With no player registered, the session's callbacks have nothing to mirror.
     */
    boolean shouldIgnoreMediaSession() {
        return player == null;
    }

    /**
     * With the activity gone, the service keeps the foreground so that it is not killed while
     * paused.
     */
    boolean canStopForeground() {
        return activity != null;
    }
}
