/*
 * Base for form input views: subclasses report changes against a captured baseline and whether
 * they hold a value, push values to a model, and announce edits through onInputChangedListener.
 */
package app.input

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

abstract class InputView @JvmOverloads constructor(
    context: Context
) : ConstraintLayout(context) {

    var onInputChangedListener: OnInputChangedListener? = null

    interface OnInputChangedListener {
        fun onInputChanged()
    }

    abstract fun isChanged(): Boolean

    abstract fun hasValue(): Boolean

    abstract fun notifyValueChanged()

    abstract fun captureValue()
}
