package insets

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Hands a view's window insets of the persistent types (e.g. system bars) and the animated types
 * (e.g. the IME), combined into one Insets, to onInsets: when the window insets change, and on
 * each frame while an animation of an animated type runs. For a right-to-left layout left and
 * right are swapped, so left is the start side. Install it both as the view's insets listener and
 * as its insets animation callback.
 */
class WindowInsetsCallback(
    private val isRtl: Boolean,
    private val persistentTypes: Int,
    private val animatedTypes: Int,
    private val onInsets: (View, WindowInsetsCompat, Insets) -> WindowInsetsCompat
) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE),
    OnApplyWindowInsetsListener {

    private var view: View? = null
    private var animating = false

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view = v
        // While an animation runs, its frames hand the insets on; onEnd applies the final ones.
        return if (animating) WindowInsetsCompat.CONSUMED else dispatch(v, insets)
    }

    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and animatedTypes != 0) {
            animating = true
        }
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: MutableList<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        view?.let { dispatch(it, insets) }
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        if (animating && animation.typeMask and animatedTypes != 0) {
            animating = false
            view?.let { v -> ViewCompat.getRootWindowInsets(v)?.let { dispatch(v, it) } }
        }
    }

    private fun dispatch(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val combined = insets.getInsets(persistentTypes or animatedTypes)
        val oriented = if (isRtl) {
            Insets.of(combined.right, combined.top, combined.left, combined.bottom)
        } else {
            combined
        }
        return onInsets(v, insets, oriented)
    }
}
