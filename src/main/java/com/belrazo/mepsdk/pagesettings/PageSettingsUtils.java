/*
 * An empty final class in the page settings package; it declares no members.
 */
package com.belrazo.mepsdk.pagesettings;

public final class PageSettingsUtils {
}
