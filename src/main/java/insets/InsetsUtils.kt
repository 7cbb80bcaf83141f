package insets

import android.view.View
import androidx.core.view.ViewCompat

/**
 * Helpers for the screens that apply window insets themselves.
 */
object InsetsUtils {
    /**
     * Whether the view is laid out right to left.
     */
    @JvmStatic
    fun isRtl(view: View): Boolean =
        ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL
}
