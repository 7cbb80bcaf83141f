/*
 * Exposes one int constant, set once in the static initializer.
 */
package com.soundcloud.android.crop;

public final class i_2 {
  public static final int a;

  static {
    a = 2131558517;
  }
}
