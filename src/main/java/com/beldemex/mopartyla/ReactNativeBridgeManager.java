/*
 * Exposes three analytics calls to JS and forwards them to the analytics object of the activity
 * held in AppState. Each call returns without effect when no activity is registered. Otherwise it
 * moves to the UI thread and looks up the activity again inside the runnable.
 */
package com.beldemex.mopartyla;

import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ReactNativeBridgeManager extends ReactContextBaseJavaModule {
    ReactNativeBridgeManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS finds this module under this name.
        return "ReactNativeBridgeManager";
    }

    @ReactMethod
    public void sendFirebaseEvent(String id, String eventName) {
        Bundle bundle = new Bundle();
        // For example, id "42" with event "share" logs select_content with item_id "id-42",
        // item_name "42" and content_type "share".
        bundle.putString("item_id", "id-" + id);
        bundle.putString("item_name", id);
        bundle.putString("content_type", eventName);

        if (AppState.instance.getActivity() == null) {
            return;
        }

        AppState.instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppState.instance.getActivity().getAnalytics().logEvent("select_content", bundle);
            }
        });
    }

    @ReactMethod
    public void sendScreenName(String screenName) {
        if (AppState.instance.getActivity() == null) {
            return;
        }

        AppState.instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing null as the class override keeps the screen class that analytics records
                // by default.
                AppState.instance.getActivity().getAnalytics().setCurrentScreen(AppState.instance.getActivity(), screenName, null);
            }
        });
    }

    @ReactMethod
    public void sendUserProperty(String name, String value) {
        if (AppState.instance.getActivity() == null) {
            return;
        }

        AppState.instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets a user property on the activity's analytics object.
                AppState.instance.getActivity().getAnalytics().setUserProperty(name, value);
            }
        });
    }
}
