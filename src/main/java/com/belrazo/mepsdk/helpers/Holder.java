/*
 * Declares an empty final class with no members or behavior.
 */
package com.belrazo.mepsdk.helpers;

public final class Holder {
}
