/*
 * Exposes two int constants, both set in the static initializer.
 */
package com.soundcloud.android.crop;

public final class j_2 {
  public static final int a;

  public static final int b;

  static {
    a = 2132019625;
    b = 2132019626;
  }
}
