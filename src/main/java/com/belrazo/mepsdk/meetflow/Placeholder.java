/*
 * Declares an empty final class with no members or behavior.
 */
package com.belrazo.mepsdk.meetflow;

public final class Placeholder {

}
