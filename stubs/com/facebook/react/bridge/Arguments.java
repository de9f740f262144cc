/* Stand-in for React Native (com.facebook.react), whose runtime needs native libraries and a JS engine built only for devices. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        // Returns an insertion-ordered Java map where React Native builds a WritableNativeMap, so
        // events print keys in the order they were put.
        return new JavaMap();
    }

    /** A map of the values that cross to JS; it prints as {key=value, ...}. */
    private static class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public String getString(String name) {
            return (String) get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            put(key, value);
        }
    }
}
