// Stand-in for React Native's com.facebook.react.bridge.NativeModule (react-android): a Java
// module that JS finds by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
