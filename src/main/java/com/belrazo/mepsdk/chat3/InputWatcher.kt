/*
 * Relays edits from the speech-to-text editing field to the view model's textChangedCallback
 * unless the shared skip flag is set; the before and after hooks only log. The flag is a
 * Ref.BooleanRef, so the dialog can change it after registering the watcher.
 */
package com.belrazo.mepsdk.chat3

import android.text.Editable
import android.text.TextWatcher
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref

class InputWatcher(
    private val skipTextChange: Ref.BooleanRef,
    private val viewModel: SttViewModel
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        Log.d("STTEditingDialog", "afterTextChanged: ")
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        Log.d("STTEditingDialog", "beforeTextChanged: ")
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        // While the flag is true, changes are dropped without reaching the view model.
        if (skipTextChange.element) {
            return
        }
        viewModel.textChangedCallback?.invoke(s)
    }
}
