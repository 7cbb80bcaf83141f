/*
 * File-request flavour of the shared new-action screen, backed by an activity-scoped
 * FileRequestViewModel. It turns on file support and always shows the additional-options button.
 * Proceeding syncs inputs, stops with an alert while files are pending, then marks the uploader
 * role and pushes the assignee picker with the same model.
 */
package com.belrazo.mepsdk.filerequest

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionAssigneesFragment
import com.belrazo.mepsdk.action.NewActionFragment
import app.resources.R

class NewFileRequestFragment : NewActionFragment<FileRequestViewModel>() {

    override fun createViewModel(): FileRequestViewModel {
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set again on every view creation, so file support holds even if the model was changed
        // elsewhere.
        viewModel.supportFiles = true
        additionalOptionsButton.visibility = View.VISIBLE
    }

    override fun getTypeIconRes(): Int {
        return R.drawable.ic_file_request
    }

    override fun getTitleText(): String {
        return if (viewModel.primaryItem == null && !viewModel.hasPrimaryItem()) {
            requireContext().getString(R.string.File_request_pending)
        } else {
            requireContext().getString(R.string.File_request_needed)
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_FILE_REQUEST"
    }

    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleInput)
        syncInputsToModel()
        // Pending files block the transition and show the missing-fields alert instead.
        if (viewModel.hasPendingFiles()) {
            showMissingFieldsAlert()
            return
        }

        // The role is stored on the shared model before the assignees screen is pushed with it.
        viewModel.uploaderRole = AssigneeType.UPLOADER

        val transaction = parentFragmentManager.beginTransaction()
        transaction.add(
                R.id.fragment_container,
                ActionAssigneesFragment.newInstance(viewModel),
                ActionAssigneesFragment.tag
        ).addToBackStack(null).commit()
    }

    companion object {
        fun newInstance(binderId: String?): Fragment {
            val fragment = NewFileRequestFragment()
            val args = Bundle()
            // A null binderId is stored as an empty string.
            args.putString("dest_binder_id", binderId ?: "")
            args.putString("REQUEST_FROM", "NEW_FILE_REQUEST")
            fragment.arguments = args
            return fragment
        }
    }

}
