/*
 * Shows a full-screen dialog for editing recognized speech text before it is sent. It shares the
 * activity-scoped SttViewModel with its host. pendingText seeds the field and recognizer feeds
 * mention suggestions. The three callbacks report edits, cancellation with the current text, and
 * submission of trimmed, non-empty text. Callers open the dialog through show, which stores the
 * hint and caret position in the arguments that onViewCreated reads back.
 */
package com.belrazo.mepsdk.chat3

import android.os.Bundle
import android.text.Selection
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.resources.LayoutRes
import app.resources.MenuRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.res.StyleIds
import app.resources.ViewIds
import app.ui2.ActionTextView
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView
import kotlin.jvm.internal.Ref

class SttEditingDialog : DialogFragment() {
    private lateinit var toolbar: Toolbar
    private lateinit var miSend: MenuItem
    private lateinit var etInput: EmojiconAutoMentionedTextView
    private fun getCaretPosition(): Int {
        // Missing arguments give 0, and getInt also returns 0 when the key is absent.
        return if (arguments != null) arguments!!.getInt("caret_position") else 0
    }

    private fun onSendClicked(viewModel: SttViewModel, view: View) {
        val editable = etInput.text
        // Because of trimming, whitespace-only input is never submitted, but the dialog still
        // closes.
        val content = editable.trim()
        if (!TextUtils.isEmpty(content)) {
            viewModel.submitCallback?.invoke(content.toString())
        }
        dismiss()
    }

    private fun onCancelClicked(viewModel: SttViewModel, view: View) {
        // Cancel passes the untrimmed text, so the host can keep the draft.
        viewModel.dismissCallback?.invoke(etInput.text)
        dismiss()
    }

    private fun getHintText(): String {
        // A missing hint falls back to the Send_message string.
        return arguments?.getString("hint") ?: getString(StringRes.Send_message)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The style is set in onCreate, before the dialog is built, so it takes effect.
        setStyle(STYLE_NORMAL, StyleIds.FullScreenDialog)
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        return layoutInflater.inflate(LayoutRes.dialog_stt_editing, viewGroup, false)
    }

    override fun onStart() {
        super.onStart()
        val dialog = this.dialog
        if (dialog != null) {
            val window = dialog.window
            window?.let {
                // Stretches the window to fill the screen; this happens in onStart because the
                // dialog window exists by then.
                it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                it.setWindowAnimations(android.R.style.Animation_Translucent)
            }
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val acti = requireActivity()
        // The view model is scoped to the activity, so the host and this dialog share one instance
        // and its callbacks.
        val viewModel = ViewModelProvider(acti).get(
            SttViewModel::class.java
        )
        toolbar = view.findViewById(ViewIds.topAppBar)
        toolbar.setNavigationOnClickListener { v -> onCancelClicked(viewModel, v) }
        toolbar.setNavigationIcon(ResourceIdsMain.ic_close)
        toolbar.setTitle(StringRes.stt_editing_title)
        toolbar.inflateMenu(MenuRes.menu_next)
        miSend = toolbar.menu.findItem(ViewIds.menu_item_next)
        val actionSend = miSend
        val actionView = ActionTextView(requireContext())
        val name = getString(StringRes.Send)
        actionView.text = name
        actionView.setOnClickListener { v -> onSendClicked(viewModel, v) }
        actionSend.actionView = actionView
        etInput = view.findViewById(ViewIds.et_input)
        if (!TextUtils.isEmpty(getHintText())) {
            etInput.hint = getHintText()
        }
        etInput.setAdapter(viewModel.recognizer)
        etInput.setOnAutoMentionedListener(MentionListener(viewModel))
        // The flag starts as true so that the setText below does not report the seeded text as a
        // user edit; it is cleared only after pending text has been loaded.
        val skipTextChange = Ref.BooleanRef()
        skipTextChange.element = true
        etInput.addTextChangedListener(InputWatcher(skipTextChange, viewModel))
        if (!TextUtils.isEmpty(viewModel.pendingText)) {
            etInput.setText(viewModel.pendingText)
            skipTextChange.element = false
        }
        etInput.requestFocus()
        // The caret index must not exceed the text length, or Selection throws
        // IndexOutOfBoundsException.
        Selection.setSelection(etInput.text, getCaretPosition())
    }

    companion object {
        fun show(fragmentManager: FragmentManager, hintText: String?, caretPosition: Int) {
            val dialog = SttEditingDialog()
            if (hintText != null) {
                val bundle = Bundle()
                bundle.putString("hint", hintText)
                dialog.setArguments(bundle)
            }
            // Creates arguments when no hint was given, so the caret position always has a bundle
            // to go into.
            if (dialog.getArguments() == null) {
                dialog.setArguments(Bundle())
            }
            dialog.getArguments()?.putInt("caret_position", caretPosition)
            dialog.show(fragmentManager, "stt_editing_dialog")
        }
    }
}
