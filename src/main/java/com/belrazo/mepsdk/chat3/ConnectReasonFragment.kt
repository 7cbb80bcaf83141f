/*
 * Collects a free-text reason in a full-screen form and returns it to the host activity as its
 * result. onCreateView inflates the layout, and onViewCreated wires the toolbar. The navigation
 * button cancels with RESULT_CANCELED. A text action view placed in the next menu item sends the
 * trimmed text under the "reason_to_connect" extra with RESULT_OK. Both paths finish the activity.
 * Edge-to-edge drawing is switched on, and inset padding is applied by hand to the app bar and the
 * root.
 */
package com.belrazo.mepsdk.chat3

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText

/**
 * ConnectReasonFragment to let user input a message as the reason to connect and return it to the calling activity.
 */
class ConnectReasonFragment : BaseFragment2() {

    /**
     * Assigned in onViewCreated; because it is lateinit, reading it before then throws.
     */
    private lateinit var etMessage: TextInputEditText

    private fun sendReasonAndFinish() {
        // Leading and trailing whitespace is dropped, so "  hi " becomes "hi"; a blank field is
        // still sent as an empty string.
        val text = etMessage.text.toString().trim()
        val intent = Intent()
        intent.putExtra("reason_to_connect", text)
        // The result is set before finish so the caller receives it with the activity's result.
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    private fun applyWindowInsets(
        toolbar: AppBarLayout,
        root: ViewGroup,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // System bars and the keyboard are merged, so the bottom value is the larger of the
        // navigation bar and IME heights. For example, a 48 px bar and an 800 px keyboard give a
        // bottom of 800, which lifts the content above the keyboard.
        val statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        // Only the top padding changes, which keeps the toolbar content below the status bar.
        toolbar.setPadding(
            toolbar.paddingLeft,
            statusBars.top,
            toolbar.paddingRight,
            toolbar.paddingBottom
        )
        root.setPadding(
            root.paddingLeft,
            root.paddingTop,
            root.paddingRight,
            statusBars.bottom
        )
        // Insets are returned unconsumed, so child views still receive them.
        return insets
    }

    private fun onCancelClicked(view: View) {
        requireActivity().setResult(Activity.RESULT_CANCELED)
        requireActivity().finish()
    }

    private fun onSendClicked(view: View) {
        sendReasonAndFinish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutRes.fragment_connect_reason, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lets the window draw under the system bars; without the insets listener below, the
        // toolbar would sit under the status bar.
        WindowCompat.setDecorFitsSystemWindows(requireActivity().window, false)
        etMessage = view.findViewById(ViewIds.et_reason)
        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.topAppBar)
        toolbar.setNavigationOnClickListener { onCancelClicked(it) }
        val root = view.findViewById<ViewGroup>(ViewIds.layout_root)
        val appBarLayout = view.findViewById<AppBarLayout>(ViewIds.app_bar_layout)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            applyWindowInsets(appBarLayout, root, v, insets)
        }
        val actionSend = toolbar.menu.findItem(ViewIds.menu_item_next)
        // The send action view is attached only when the menu actually contains the item.
        if (actionSend != null) {
            val actionView: ActionTextView = ActionTextView(requireContext())
            val name: String = getString(StringRes.Send)
            actionView.text = name
            actionView.setOnClickListener { onSendClicked(it) }
            actionSend.actionView = actionView
        }
    }
}
