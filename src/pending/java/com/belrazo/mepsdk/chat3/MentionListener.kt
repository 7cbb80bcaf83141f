package com.belrazo.mepsdk.chat3

import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView
import com.belrazo.mepsdk.util2.BinderMemberListHelper

/**
 * Both hooks do nothing while the view model has no recognizer.
 */
class MentionListener(private val viewModel: SttViewModel) :
    EmojiconAutoMentionedTextView.OnAutoMentionedListener {
    override fun onMentionStarted() {
        viewModel.recognizer?.let {
            BinderMemberListHelper.queryBinderMembers(it)
        }
    }

    override fun onMentionTextChanged(searchText: CharSequence) {
        viewModel.recognizer?.search(searchText.toString())
    }
}
