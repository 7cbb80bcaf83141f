/*
 * Makes an activity edge-to-edge: its decor view gets the keyboard-aware insets listener, and its
 * status and navigation bars become transparent.
 */
package com.belrazo.mepsdk.helpers

import android.app.Activity
import android.graphics.Color

object WindowEdgeUtils {
    @JvmStatic
    fun applyEdgeToEdge(activity: Activity, listener: InsetsListener?) {
        KeyboardInsetsHandler.attachInsetsListener(activity.window.decorView, listener)
        activity.window.navigationBarColor = Color.TRANSPARENT
        activity.window.statusBarColor = Color.TRANSPARENT
    }
}
