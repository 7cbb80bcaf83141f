/*
 * Forwards mention dropdown events from the input field to the view model's suggestion adapter,
 * and does nothing while no adapter is set.
 */
package com.belrazo.mepsdk.chat3

import com.belrazo.binder.ui.widget.AutoMentionedTextView
import com.belrazo.mepsdk.util2.BinderMemberListHelper

class MentionListener(private val viewModel: SttViewModel) :
    AutoMentionedTextView.OnAutoMentionedListener {
    override fun onDropDownShown() {
        viewModel.recognizer?.let {
            // Opening the dropdown asks the helper to load member data into the adapter.
            BinderMemberListHelper.queryBinderMembers(it)
        }
    }

    override fun onMentionQuery(searchText: CharSequence) {
        viewModel.recognizer?.search(searchText.toString())
    }
}
