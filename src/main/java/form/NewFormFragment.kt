/*
 * Builds on NewActionFragment, which calls these overrides. The NewFormViewModel comes from the
 * activity's ViewModelProvider, so the assignees page that onNextAction pushes works on the same
 * model instance that this page fills. The page title reads new or edit, depending on whether the
 * model holds a primary item.
 */
package form

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionAssigneesFragment
import com.belrazo.mepsdk.action.NewActionFragment

/**
 * The details page of a new form request: title, description, due date and files, then the
 * assignees.
 */
class NewFormFragment : NewActionFragment<NewFormViewModel>() {

    /**
     * Focus is cleared and the keyboard hidden before syncInputsToModel copies the inputs into the
     * model. While files are still pending, the alert stops the flow here.
     */
    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleInput)
        syncInputsToModel()
        if (viewModel.hasPendingFiles()) {
            showMissingFieldsAlert()
        } else {
            // add with a back-stack entry keeps this page beneath the assignees page, so Back pops
            // back to it.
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

    override fun createViewModel(): NewFormViewModel =
        ViewModelProvider(requireActivity()).get(NewFormViewModel::class.java)

    override fun getTypeIconRes() = ResourceIdsMain.ic_action_form

    /**
     * Edit shows as soon as either primaryItem is set or hasPrimaryItem reports one. New shows
     * only when both say none.
     */
    override fun getTitleText(): String =
        if (viewModel.primaryItem == null && !viewModel.hasPrimaryItem()) {
            requireContext().getString(StringRes.New_form_request)
        } else {
            requireContext().getString(StringRes.edit_form)
        }

    override fun getRequestFrom(): String = "NEW_FORM"

    companion object {
        fun newInstance(binderId: String?): Fragment {
            return NewFormFragment().apply {
                arguments = Bundle().apply {
                    // A null binder id is stored as "", and REQUEST_FROM equals getRequestFrom.
                    putString("dest_binder_id", binderId ?: "")
                    putString("REQUEST_FROM", "NEW_FORM")
                }
            }
        }
    }
}
