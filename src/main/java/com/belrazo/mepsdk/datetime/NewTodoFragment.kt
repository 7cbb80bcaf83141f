/*
 * To-do flavour of the shared new-action screen, backed by a NewTodoViewModel scoped to the
 * activity. The additional-options button is shown unless the current workflow runs in parallel,
 * and opens AdditionalOptionsFragment with the same view model. After recreation, any options
 * fragment already in the manager gets the view model reattached. Proceeding either pushes the
 * assignee picker when the group allows multiple assignees, or defers to the base class.
 */
package com.belrazo.mepsdk.datetime

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionAssigneesFragment
import com.belrazo.mepsdk.action.NewActionFragment
import app.feed.CoreManager
import app.resources.R

class NewTodoFragment: NewActionFragment<NewTodoViewModel>() {

    override fun createViewModel(): NewTodoViewModel {
        // Activity scope lets this screen, the options screen and the assignees screen share one
        // model instance.
        return ViewModelProvider(requireActivity()).get(NewTodoViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Visible when there is no workflow, or when the workflow is not processed in parallel.
        val isVisible = viewModel.currentWorkflow == null || !(viewModel.currentWorkflow!!.isProcessInParallel)
        additionalOptionsButton.visibility = if (isVisible) View.VISIBLE else View.GONE

        // The click handler is attached only when there is no workflow at all.
        if (viewModel.currentWorkflow == null) {
            additionalOptionsButton.setOnClickListener {
                val fragment = AdditionalOptionsFragment.newInstance(viewModel)

                parentFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, fragment, "fragment_additional_opts")
                        .addToBackStack(null)
                        .commit()

            }
        }
        // Reattaches the model to an options fragment restored from the back stack, since its
        // lateinit field is not saved in arguments.
        val optionsFragment = parentFragmentManager.findFragmentByTag("fragment_additional_opts") as? AdditionalOptionsFragment
        optionsFragment?.viewModel = viewModel
    }

    override fun getTypeIconRes(): Int {
        return R.drawable.ic_todo
    }

    override fun getTitleText(): String {
        // The pending title is used only when both the primaryItem field is null and
        // hasPrimaryItem() is false.
        val textId = if (viewModel.primaryItem == null && !viewModel.hasPrimaryItem()) {
            R.string.For_Your_Eyes_Only_pending
        } else {
            R.string.add_details
        }
        return requireContext().getString(textId)
    }

    override fun getRequestFrom(): String {
        return "NEW_TODO"
    }

    override fun isBlackListEnabled(): Boolean {
        return false
    }

    override fun onNextAction() {
        if (CoreManager.getInstance().userManager.currentGroup.isMultipleAssigneesEnabled) {
            rootView?.clearFocus()
            AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
            // Inputs are copied into the model first so the pending-file check sees the current
            // state.
            syncInputsToModel()
            if (viewModel.hasPendingFiles()) {
                showMissingFieldsAlert()
                return
            }

            val transaction = parentFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_container, ActionAssigneesFragment.newInstance(viewModel),
                    ActionAssigneesFragment.tag).addToBackStack(null).commit()
        } else {
            super.onNextAction()
        }
    }

    companion object {
        /**
         * A null binderId is stored as an empty string.
         */
        fun newInstance(binderId: String?): Fragment {
            val fragment = NewTodoFragment()
            val args = Bundle()
            args.putString("dest_binder_id", binderId ?: "")
            args.putString("REQUEST_FROM", "NEW_TODO")
            fragment.arguments = args
            return fragment
        }
    }
}
