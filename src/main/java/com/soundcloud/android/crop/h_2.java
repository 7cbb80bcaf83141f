/*
 * Exposes three int constants, each set in the static initializer.
 */
package com.soundcloud.android.crop;

public final class h_2 {
  public static final int a;

  public static final int b;

  public static final int c;

  static {
    a = 2131362167;
    b = 2131362193;
    c = 2131362554;
  }
}
