package com.belrazo.mepsdk.helpers

import android.app.Activity
import android.graphics.Color

fun Activity.applyEdgeToEdge(listener: InsetsListener?) {
    KeyboardInsetsHandler.attachInsetsListener(window.decorView, listener)
    // Transparent bars let window content show beneath the status and navigation bars.
    window.navigationBarColor = Color.TRANSPARENT
    window.statusBarColor = Color.TRANSPARENT
}
