// Stand-in for com.facebook.soloader.SoLoader: loads the app's native libraries. On a JVM none
// of React Native's Android libraries exist, so loadLibrary fails as SoLoader does for a missing
// library (UnsatisfiedLinkError).
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
        // Nothing to unpack: the app carries no native libraries here.
    }

    public static boolean loadLibrary(String shortName) {
        System.loadLibrary(shortName);
        return true;
    }
}
