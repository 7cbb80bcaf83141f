// Stand-in for React Native's com.facebook.react.ReactApplication (react-android): the
// application hands its ReactNativeHost to ReactActivityDelegate.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
