/*
 * Editor screen for integration actions that takes over Next handling for flow type 78 unless the
 * title equals the fixed literal. It pushes the view inputs into the activity-scoped
 * IntegrationViewModel, rebuilds the action data and opens a preview on top of the editor. Under
 * the same condition, when an existing pending item is being edited, view creation shows that
 * item's icon and an edit notice. The inputs fragment found by tag is handed the shared view
 * model, so both fragments edit one instance. Other flow types fall through to the
 * NewActionFragment defaults.
 */
package com.belrazo.mepsdk.integration

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionPreviewFragment
import com.belrazo.mepsdk.action.NewActionFragment
import com.belrazo.mepsdk.util2.BinderActionUtil

import feed.text.FeedIconStyle
import feed.text.FeedItemFactoryImpl
import feed.text.HandlerRegistry

import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds

/**
 * NewActionFragment variant for integration actions.
 */
class JumioIntegrationFragment : NewActionFragment<IntegrationViewModel>() {
    override fun onNextAction() {
        if (viewModel.flowType.type == 78 && viewModel.title != "Jumio") {
            val root = rootView
            root?.clearFocus()

            AndroidUtils.hideSoftKeyboard2(requireContext(), titleInput)

            // The model must hold the current inputs before prepareActionData rebuilds the steps,
            // and both the pending-files check and the preview read the rebuilt data.
            syncInputsToModel()

            viewModel.prepareActionData()
            if (viewModel.hasPendingFiles()) {
                // While files are still pending the user only sees the alert and stays on the
                // editor.
                showMissingFieldsAlert()
                return
            }

            val context: Context = requireContext()
            // The callback finishes the activity; navigation continues only when
            // checkDeletingStatus returns false.
            var destroyed = BinderActionUtil.checkDeletingStatus(context, viewModel, { requireActivity().finish() })
            if (!destroyed) {
                // Using add rather than replace keeps this editor under the preview, and the
                // back-stack entry makes Back return to it.
                parentFragmentManager.beginTransaction()
                    .add(
                        ViewIds.fragment_container,
                        ActionPreviewFragment.createFragment(viewModel), "ActionPreviewFragment"
                    )
                    .addToBackStack(null)
                    .commit()
            }
        } else {
            super.onNextAction()
        }
    }

    override fun createViewModel(): IntegrationViewModel {
        return ViewModelProvider(requireActivity()).get(IntegrationViewModel::class.java)
    }

    /**
     * File attachments are allowed only when the model title equals the fixed literal.
     */
    override fun isAddFileAllowed(): Boolean {
        return viewModel.title == "Jumio"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fm = parentFragmentManager
        val inputsFrag = fm.findFragmentByTag(IntegrationInputsFragment.getTag())
        if (inputsFrag is IntegrationInputsFragment) {
            inputsFrag.viewModel = viewModel
        }

        if (viewModel.flowType.type == 78 && viewModel.title != "Jumio") {
            val pItem = viewModel.pendingItem
            // Edit case only: both a primary item and a pending item must exist, and the pending
            // item is cast to BinderTransaction for the icon and label lookups.
            if (viewModel.hasPrimaryItem() && pItem != null) {
                val context = requireContext()
                val tx = viewModel.pendingItem as BinderTransaction
                FeedItemFactoryImpl.loadIcon(context, tx, typeIcon, FeedIconStyle.ACTION_ICON)

                // Show the edit message for the existing action
                val layoutDiscard = view.findViewById<ConstraintLayout>(ViewIds.edit_message_layout)
                layoutDiscard.visibility = View.VISIBLE
                val descriptionTextView: TextView = view.findViewById(ViewIds.tv_action_edit_msg)
                val h = HandlerRegistry.handlerForType(tx.type);

                val context2 = requireContext()
                val actionName = h.createDetails(context2, tx.subType)
                    .withTransaction(viewModel.pendingItem)
                    .label
                // The action label fills both placeholders of the edit-message string.
                descriptionTextView.text = getString(StringRes.action_edit_message, actionName, actionName)
            }
        }
    }

    override fun getTypeIconRes(): Int {
        return ResourceIdsMain.integration_type_icon
    }

    override fun getTitleText(): String {
        // New items get newTitle; for an existing item the title is read after the pending item is
        // attached through withTransaction.
        if (viewModel.primaryItem == null && !viewModel.hasPrimaryItem()) {
            val h = HandlerRegistry.handlerForType(viewModel.flowType.type)
            val context = requireContext()
            return h.createDetails(context, viewModel.title).newTitle
        } else {
            val h = HandlerRegistry.handlerForType(viewModel.flowType.type)
            val context = requireContext()
            return (h.createDetails(context, viewModel.title)
                .withTransaction(viewModel.pendingItem)
                .title)
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_INTEGRATION"
    }

    companion object {
        /**
         * Same arguments as IntegrationFragment.newInstance: a null binder id becomes an empty
         * string and REQUEST_FROM matches getRequestFrom.
         */
        fun newInstance(dest_binder_id: String?): Fragment {
            val f: Fragment = JumioIntegrationFragment()
            val args = Bundle()
            args.putString("dest_binder_id", dest_binder_id ?: "")
            args.putString("REQUEST_FROM", "NEW_INTEGRATION")
            f.arguments = args
            return f
        }
    }
}
