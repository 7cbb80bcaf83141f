/*
 * Declares no members, and final means it cannot be subclassed.
 */
package com.belrazo.mepsdk.workflow;

public final class MemberConstants {
}
