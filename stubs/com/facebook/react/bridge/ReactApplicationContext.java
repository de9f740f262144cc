/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/** With no JS engine here, each event is handed to the JS side as one log line (tag ReactNativeJS). */
public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            (eventName, data) -> Log.i("ReactNativeJS", eventName + " " + data);

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // Any interface but RCTDeviceEventEmitter fails the cast with ClassCastException here,
        // while React Native returns a proxy that forwards calls to the JS module.
        return jsInterface.cast(eventEmitter);
    }
}
