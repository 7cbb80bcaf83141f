/*
 * Starts a new approval: gathers input into an activity-scoped ApprovalViewModel and, once no
 * files are pending, hands that same view model to ActionAssigneesFragment. The title reads as
 * adding or reviewing details depending on whether a primary item exists.
 */
package app.approval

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

class ApprovalFragment : NewActionFragment<ApprovalViewModel>() {

    companion object {

        fun newInstance(binderId: String?): Fragment {
            val fragment: Fragment = ApprovalFragment()
            val args = Bundle()
            // A null binderId is stored as an empty string.
            args.putString("dest_binder_id", binderId ?: "")
            args.putString("REQUEST_FROM", "NEW_APPROVAL")
            fragment.arguments = args
            return fragment
        }
    }

    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleInput)
        // Synced first so the pending-file check and the next screen see the latest typed values.
        syncInputsToModel()
        if (viewModel.hasPendingFiles()) {
            showMissingFieldsAlert()
        } else {
            // Added over this fragment with a back stack entry, so pressing back returns here.
            parentFragmentManager
                .beginTransaction()
                .add(
                    ViewIds.fragment_container,
                    ActionAssigneesFragment.newInstance(viewModel),
                    ActionAssigneesFragment.tag
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Activity scope lets other fragments share this instance.
     */
    override fun createViewModel() =
        ViewModelProvider(requireActivity()).get(ApprovalViewModel::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun getTypeIconRes() = ResourceIdsMain.ic_approval

    /**
     * Review text appears once either primaryItem is set or hasPrimaryItem is true.
     */
    override fun getTitleText(): String =
        if (viewModel.primaryItem == null && !viewModel.hasPrimaryItem()) {
            requireContext().getString(StringRes.add_approval_details)
        } else {
            requireContext().getString(StringRes.review_approval_details)
        }

    override fun getRequestFrom(): String {
        return "NEW_APPROVAL"
    }

}
