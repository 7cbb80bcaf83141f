// Stand-in for React Native's com.facebook.react.config.ReactFeatureFlags (react-android).
package com.facebook.react.config;

public class ReactFeatureFlags {
    /** Whether the TurboModule system is used; this stand-in has only the bridge's native modules. */
    public static boolean useTurboModules = false;
}
