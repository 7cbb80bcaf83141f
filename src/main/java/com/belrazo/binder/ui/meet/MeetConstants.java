/*
 * Declares an empty final class with no constants or other members.
 */
package com.belrazo.binder.ui.meet;

public final class MeetConstants {
}
