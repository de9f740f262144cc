/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react.uimanager;

import android.content.Context;
import android.content.ContextWrapper;

/** The context that views are created in: the activity's, so that they inflate with its theme. */
public class ThemedReactContext extends ContextWrapper {
    /**
     * Takes only a base context, no ReactApplicationContext.
     */
    public ThemedReactContext(Context base) {
        super(base);
    }
}
