/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react.bridge;

/**
 * Declares only getName; React Native's interface also declares initialize.
 */
public interface NativeModule {
    String getName();
}
