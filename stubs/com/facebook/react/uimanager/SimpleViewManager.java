/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Adds nothing to ViewManager.
 */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
