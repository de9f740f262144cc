/*
 * Every call builds new module and view manager objects, so calling it twice yields two bridge
 * managers; callers look them up by the names these objects report.
 */
package com.beldemex.mopartyla;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands the player and analytics modules and the RCTTECPlayer view manager to React Native.
 */
public class PlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // ReactNativeBridgeManager carries the analytics calls that AnalyticsTest drives.
        return Arrays.asList(
                new TECPlayerBridgeManager(reactContext),
                new ReactNativeBridgeManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new VideoViewManager());
    }
}
