/*
 * Installs a window insets listener that treats the bottom system inset as a keyboard when it
 * exceeds a quarter of the screen height. The listener gets the top inset, and it gets the bottom
 * inset only when no keyboard is detected. The view receives insets with only a bottom value,
 * which is the keyboard height or zero.
 */
package com.belrazo.mepsdk.helpers

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object KeyboardInsetsHandler {
    private fun applyKeyboardInset(
        view: View,
        navigationInset: Int,
        imeInset: Int,
        listener: InsetsListener?
    ): Int {
        val keyboardVisible = isKeyboardVisible(view, imeInset)
        val keyboardInset = if(keyboardVisible) imeInset else 0

        val navInset = if(!keyboardVisible) imeInset else 0
        listener?.onInsetsChanged(navigationInset, navInset)
        return keyboardInset
    }

    private fun onApplyWindowInsets(
        view: View,
        listener: InsetsListener?,
        targetView: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val statusBarInset = insets.systemWindowInsetTop
        val navigationInset = insets.systemWindowInsetBottom
        // On a 2000 px screen, a bottom inset of 800 (ratio 0.4) gives the listener 0 and gives
        // the view 800. A bottom inset of 120 gives the listener 120 and gives the view 0.
        val heightInset = applyKeyboardInset(view, statusBarInset, navigationInset, listener)
        return ViewCompat.onApplyWindowInsets(view, insets.replaceSystemWindowInsets(0, 0, 0, heightInset))
    }

    fun attachInsetsListener(view: View, listener: InsetsListener?) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { targetView: View, insets: WindowInsetsCompat ->
            onApplyWindowInsets(view, listener, targetView, insets)
        }
    }

    // The keyboard counts as visible when the inset exceeds a quarter of the screen height
    private  fun isKeyboardVisible(view: View, height: Int): Boolean {
        val screenHeight = view.resources.displayMetrics.heightPixels
        return height.toDouble() / screenHeight > 0.25
    }
}
