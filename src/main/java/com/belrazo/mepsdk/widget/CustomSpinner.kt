package com.belrazo.mepsdk.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.belrazo.util.Log

// Popup state and display are handed to the delegate instead of the built-in dropdown.
class CustomSpinner(context: Context, attrs: AttributeSet?) : MaterialAutoCompleteTextView(context, attrs) {

    interface PopupDelegate {
        fun isShowing(): Boolean
        fun show()
    }

    var delegate: PopupDelegate? = null

    /**
     * With no delegate the popup always reads as closed, matching showDropDown below, which then
     * opens nothing.
     */
    override fun isPopupShowing(): Boolean {
        return delegate?.isShowing() ?: false
    }

    /**
     * Super is never called, so the built-in dropdown list never appears.
     */
    override fun showDropDown() {
        Log.d("CustomSpinner", "showDropDown: ")
        delegate?.show()
    }
}
