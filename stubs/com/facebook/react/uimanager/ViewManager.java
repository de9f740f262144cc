/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Its createView only calls createViewInstance, with no props or listeners.
 */
public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Called by the host for each new view of this manager's type. */
    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
