/*
 * Two named view styles, branding background and bold, with no data attached.
 */
package com.belrazo.mepsdk.util2;

public enum ViewStyle {

    BRANDING_BACKGROUND,


    BOLD
}
