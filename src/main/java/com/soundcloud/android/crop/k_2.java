/*
 * Groups an eighteen-entry int array with four int constants, b through e, which hold 14 to 17.
 */
package com.soundcloud.android.crop;

public final class k_2 {
  public static final int b;

  public static final int c;

  public static final int d;

  public static final int e;

  public static final int[] a;

  static {
    // Values 14 to 17 are valid positions in array a, covering its last four entries.
    b = 14;
    c = 15;
    d = 16;
    e = 17;
    a = new int[] {
      2130968839, 2130968840, 2130968841, 2130968842, 2130968843, 2130968844,
      2130968845, 2130968846, 2130968847, 2130968848, 2130968849, 2130968850,
      2130968851, 2130968852, 2130969253, 2130969879, 2130969882, 2130969886,
    };
  }
}
