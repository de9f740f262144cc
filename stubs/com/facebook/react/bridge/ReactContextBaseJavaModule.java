/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react.bridge;

/**
 * Lacks getCurrentActivity, which React Native's class provides.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
