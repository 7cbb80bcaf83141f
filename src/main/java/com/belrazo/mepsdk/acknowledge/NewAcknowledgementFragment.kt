/*
 * Drives the details screen for a new or edited acknowledgement on top of NewActionFragment. It
 * uses an activity-scoped AcknowledgementViewModel, so the assignee and additional options screens
 * it opens work on the same state. Moving on first clears forceReading when there are no files and
 * copies the inputs into the model. It then either shows the missing-fields alert or pushes
 * ActionAssigneesFragment.
 */
package com.belrazo.mepsdk.acknowledge

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionAssigneesFragment
import com.belrazo.mepsdk.action.NewActionFragment

class NewAcknowledgementFragment : NewActionFragment<AcknowledgementViewModel>() {

    override fun onNextAction() {
        // Repeats the reset done in AdditionalOptionsFragment, since that screen may never be
        // opened or files may have been removed since.
        if (!viewModel.hasUnmappedFiles()) {
            viewModel.forceReading = false
        }
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleInput)

        // Must run before hasPendingFiles, so the check sees the text currently entered.
        syncInputsToModel()

        if (viewModel.hasPendingFiles()) {
            showMissingFieldsAlert()
        } else {
            parentFragmentManager
                .beginTransaction()
                .add(ViewIds.fragment_container, ActionAssigneesFragment.newInstance(viewModel),
                        ActionAssigneesFragment.tag)
                .addToBackStack(null).commit()
        }
    }

    /**
     * Activity scope gives every fragment in the same activity one shared instance.
     */
    override fun createViewModel(): AcknowledgementViewModel {
        return ViewModelProvider(requireActivity()).get(AcknowledgementViewModel::class.java)
    }

    /**
     * The edit title is used when a primary item is already present, by either check.
     */
    override fun getTitleText(): String =
        if (viewModel.primaryItem != null
            || viewModel.hasPrimaryItem()) {
            requireContext().getString(StringRes.acknowledgement_edit_details_title)
        } else {
            requireContext().getString(StringRes.acknowledgement_details_title)
        }

    override fun getTypeIconRes(): Int = ResourceIdsMain.ic_acknowledgement

    override fun getRequestFrom(): String = "NEW_ACKNOWLEDGEMENT"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        additionalOptionsButton.visibility = View.VISIBLE
    }

    companion object {
        /**
         * A null destination id is stored as an empty string; the REQUEST_FROM value matches
         * getRequestFrom.
         */
        fun newInstance(destBinderId: String?): Fragment {
            return NewAcknowledgementFragment().apply {
                arguments = Bundle().apply {
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_ACKNOWLEDGEMENT")
                }
            }
        }
    }
}
