// Stand-in for React Native's com.facebook.react.fabric.ComponentFactory (react-android): the
// Fabric renderer's registry of C++ components, which has no native side on a JVM.
package com.facebook.react.fabric;

public class ComponentFactory {
}
