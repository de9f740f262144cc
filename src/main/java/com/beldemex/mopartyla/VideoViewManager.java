/*
 * Registers a React Native view type in which each instance is an ExoPlayer PlayerView attached to
 * the shared player taken from AppState.
 */
package com.beldemex.mopartyla;

import android.view.View;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.exoplayer2.ui.PlayerView;

public class VideoViewManager extends SimpleViewManager<View> {

    @Override
    public String getName() {
        return "RCTTECPlayer";
    }

    @Override
    protected View createViewInstance(ThemedReactContext reactContext) {
        PlayerView playerView = new PlayerView(reactContext);

        // AppState must already hold a player, which the TECPlayerBridgeManager constructor stores
        // there.
        PlayerWrapper wrapper = AppState.instance.getPlayer();
        wrapper.attachPlayerView(playerView);
        return playerView;
    }
}
