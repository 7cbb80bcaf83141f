/*
 * Holds state shared by the speech-to-text editing dialog and its host: optional callbacks, the
 * text to prefill, and the mention suggestion adapter, all null by default.
 */
package com.belrazo.mepsdk.chat3

import androidx.lifecycle.ViewModel
import app.mention.MentionSuggestionAdapter

class SttViewModel : ViewModel() {
    var textChangedCallback: ((CharSequence) -> Unit)? = null
    var dismissCallback: ((CharSequence) -> Unit)? = null
    var submitCallback: ((String) -> Unit)? = null
    var pendingText: String? = null
    var recognizer: MentionSuggestionAdapter<*>? = null
}
