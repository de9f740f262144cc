/*
 * Starts a host and checks that activity, player, bridge and service are all registered in
 * AppState and that modules and view managers are found under their names.
 */
package com.beldemex.mopartyla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersActivityPlayerBridgeAndService() {
        try (AppHost host = new AppHost().start()) {
            assertSame(host.activity.get(), AppState.instance.getActivity());
            assertNotNull(AppState.instance.getPlayer());
            // The bridge registered in AppState is the very module React Native created.
            assertSame(host.player, AppState.instance.getPlayerBridge());
            assertSame(host.service.get(), AppState.instance.getNowPlayingListener());
            assertEquals("ReactNativeBridgeManager", host.modules.get("ReactNativeBridgeManager").getName());
            assertEquals("RCTTECPlayer", host.viewManagers.get("RCTTECPlayer").getName());
        }
    }
}
