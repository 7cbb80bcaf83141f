// Stand-in for fbjni's com.facebook.jni.HybridData: the holder of a C++ peer object, which has
// no native side on a JVM.
package com.facebook.jni;

public class HybridData {
}
