/*
 * Exposes one int constant, set once in the static initializer.
 */
package com.soundcloud.android.crop;

public final class g_2 {
  public static final int a;

  static {
    a = 2130968989;
  }
}
