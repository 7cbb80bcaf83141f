package com.belrazo.mepsdk.helpers

/**
 * Listens to window insets changes for edge-to-edge UI.
 *
 * This callback is triggered whenever window insets are applied to the attached view.
 * [navigationBarHeight] is `0` while the keyboard is shown.
 */
fun interface InsetsListener {
    /**
     * Called on every insets dispatch, even when the values have not changed.
     */
    fun onInsetsChanged(statusBarHeight: Int, navigationBarHeight: Int)
}
