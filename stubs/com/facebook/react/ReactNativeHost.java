/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the application's package list, from which the host creates the modules and view managers. */
public abstract class ReactNativeHost {
    /**
     * The application is dropped here, while React Native's host keeps it for getApplication.
     */
    protected ReactNativeHost(Application application) {
    }

    public abstract List<ReactPackage> getPackages();
}
