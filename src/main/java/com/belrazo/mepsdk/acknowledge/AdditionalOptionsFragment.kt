/*
 * Shows the extra options for an action being created or edited and writes each toggle straight
 * into the ActionViewModel given to newInstance. The sequential-review switch appears only for
 * workflows that are not processed in parallel. The attachment review switch maps to forceReading
 * for acknowledgements or reviewerEnabled for file requests. The custom folder group appears for
 * file requests and eSign. Its name is edited in CustomFolderNameFragment and comes back through
 * the "set_custom_folder_name" fragment result.
 */
package com.belrazo.mepsdk.acknowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResultListener
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.pageview.sign.ESignViewModel
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.mepsdk.action.CustomFolderNameFragment
import com.belrazo.mepsdk.filerequest.FileRequestViewModel
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.util.Log

class AdditionalOptionsFragment : BaseFragment2() {
    lateinit var viewModel: ActionViewModel<*>
    private lateinit var mSwitch: MaterialSwitch
    private lateinit var customFolderSwitch: MaterialSwitch
    private lateinit var customFolderNameTextView: TextView

    // True when there is no first step, or the destination step may be placed ahead of it
    private val canSkipSequential: Boolean
        get() {
        val currentWorkflow = viewModel.currentWorkflow
        val firstStep = WorkflowUtil.getFirstStep(currentWorkflow!!) ?: return true

        return (viewModel.destStep!!.isRemovable() &&
                viewModel.destStep!!.orderNumber < firstStep.orderNumber) || (
                    viewModel.destStep!!.orderNumber <= firstStep.orderNumber &&
                    viewModel.newStepPosition == 200)
    }

    /**
     * Compares the workflow's first step with selectedStep by equality; no first step means false.
     */
    private val isCurrentFolder: Boolean get() {
        val currentWorkflow = viewModel.currentWorkflow
        val firstStep = WorkflowUtil.getFirstStep(currentWorkflow!!)

        return firstStep != null && firstStep == viewModel.selectedStep
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Results are delivered once this fragment is started, after onViewCreated has set
        // customFolderSwitch and customFolderNameTextView. A blank name, or a switch turned off
        // meanwhile, leaves flowType unchanged.
        setFragmentResultListener("set_custom_folder_name") { _, result ->
            val name = result.getString("name")

            if (!name.isNullOrBlank() && customFolderSwitch.isChecked) {
                customFolderNameTextView.text = name
                viewModel.flowType.customFolderEnabled = true
                viewModel.flowType.customFolderName = name
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items the host added, so this screen shows no menu entries of
        // its own.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(LayoutRes.fragment_additional_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        val isFileRequest = viewModel is FileRequestViewModel
        val isESign = viewModel is ESignViewModel
        val isAcknowledgement = viewModel is AcknowledgementViewModel

        val sequentialOptionsGroupView = view.findViewById<View>(ViewIds.cl_skip_sequential)
        val reviewerReviewSwitch = view.findViewById<MaterialSwitch>(ViewIds.ms_skip_sequential)

        mSwitch = view.findViewById(ViewIds.attachment_review_switch)

        var reviewOptionsDisabled: Boolean
        // Both the null check and the parallel check must pass, or the whole sequential group is
        // hidden and reviewOptionsDisabled starts as true.
        if (viewModel.currentWorkflow != null && !viewModel.currentWorkflow!!.isProcessInParallel) {
            sequentialOptionsGroupView.visibility = View.VISIBLE

            // With no selected step the value is the negation of canSkipSequential; when the
            // selected step is the first step it is false; otherwise it is true while that step's
            // status is below 10.
            val disableToggle = when {
                viewModel.selectedStep == null -> !canSkipSequential
                isCurrentFolder -> false
                else -> viewModel.selectedStep!!.getStatus() < 10
            }

            reviewerReviewSwitch.isEnabled = disableToggle
            // A null reviewFlag shows the switch as off.
            reviewerReviewSwitch.isChecked = (viewModel.reviewFlag == true)

            reviewOptionsDisabled = false
        } else {
            sequentialOptionsGroupView.visibility = View.GONE
            reviewOptionsDisabled = true
        }

        // Attached after the initial isChecked so that setting the starting state does not write
        // back into the view model.
        reviewerReviewSwitch.setOnCheckedChangeListener { _, checked ->
            viewModel.reviewFlag = checked
        }

        val attachmentReviewGroupView = view.findViewById<View>(ViewIds.attachment_review_group)
        val atctachmentReviewMainText = view.findViewById<TextView>(ViewIds.attachment_review_title)
        val atctachmentReviewSubText = view.findViewById<TextView>(ViewIds.attachment_review_subtitle)

        val lockedOptionText = view.findViewById<View>(ViewIds.locked_option_text)

        // Shown only when the sequential group is visible, because reviewOptionsDisabled has not
        // yet been changed by the branches below.
        lockedOptionText.visibility = if (reviewOptionsDisabled) View.GONE else View.VISIBLE

        if (isAcknowledgement) {
            attachmentReviewGroupView.visibility = View.VISIBLE
            atctachmentReviewMainText.setText(StringRes.acknowledgement_review_title)
            atctachmentReviewSubText.setText(StringRes.acknowledgement_review_description)

            // Without unmapped files the switch is disabled and forceReading is cleared, so a true
            // loaded from a template cannot stay set with nothing to read.
            val hasAttachments = viewModel.hasUnmappedFiles()

            Log.d("AdditionalOptions", "onViewCreated: hasUploadedFiles=$hasAttachments")

            mSwitch.isEnabled = hasAttachments

            if (!hasAttachments) {
                Log.d("AdditionalOptions", "onViewCreated: no attachments, reset force reading flag.")

                (viewModel as AcknowledgementViewModel).forceReading = false
            }

            mSwitch.isChecked = (viewModel as AcknowledgementViewModel).forceReading
            // Registered after isChecked for the same reason as the review switch listener.
            mSwitch.setOnCheckedChangeListener { _, checked ->
                (viewModel as AcknowledgementViewModel).forceReading = checked
            }

            reviewOptionsDisabled = false
        } else if (isFileRequest) {
            attachmentReviewGroupView.visibility = View.VISIBLE
            atctachmentReviewMainText.setText(StringRes.file_request_review_title)
            atctachmentReviewSubText.setText(StringRes.file_request_review_description)

            mSwitch.isChecked = (viewModel as FileRequestViewModel).reviewerEnabled
            mSwitch.setOnCheckedChangeListener { _, checked ->
                (viewModel as FileRequestViewModel).reviewerEnabled = checked
            }

            reviewOptionsDisabled = false
        } else {
            attachmentReviewGroupView.visibility = View.GONE
        }

        val customFolderGroupView = view.findViewById<View>(ViewIds.cl_custom_folder)
        customFolderSwitch = view.findViewById(ViewIds.ms_custom_folder)
        val customFolderNameGroupView = view.findViewById<View>(ViewIds.cl_custom_folder_name)
        customFolderNameTextView = view.findViewById(ViewIds.tv_custom_folder_name)
        val feature_locked_text = view.findViewById<View>(ViewIds.feature_locked_text)
        // By this point reviewOptionsDisabled is also false for acknowledgements and file
        // requests, so this text shows for them even when the sequential group is hidden.
        feature_locked_text.visibility = if (reviewOptionsDisabled) View.GONE else View.VISIBLE

        // Title and description below are still set when the group is hidden.
        if (isFileRequest || isESign) {
            customFolderGroupView.visibility = View.VISIBLE
        } else {
            customFolderGroupView.visibility = View.GONE
        }

        val title: TextView = view.findViewById(ViewIds.tv_custom_folder_title)
        title.setText(if (isESign) {
            StringRes.esign_custom_folder_title
        } else {
            StringRes.custom_folder_title
        })

        val description: TextView = view.findViewById(ViewIds.tv_custom_folder_description)
        description.setText(if (isESign) {
            StringRes.esign_custom_folder_description
        } else {
            StringRes.custom_folder_description
        })

        val customFolderName = viewModel.flowType.customFolderName

        // An enabled folder with a blank name shows as switched off.
        if (viewModel.flowType.customFolderEnabled &&
                        !customFolderName.isNullOrBlank()) {
            customFolderSwitch.isChecked = true
            customFolderNameGroupView.visibility = View.VISIBLE
        } else {
            customFolderSwitch.isChecked = false
            customFolderNameGroupView.visibility = View.GONE
        }

        // Opens the name editor with the current name, or empty when none, on the back stack of
        // the parent manager; the edited name returns through the listener set in onCreate.
        customFolderNameGroupView.setOnClickListener {
            val name = viewModel.flowType.customFolderName ?: ""

            val childFragment = CustomFolderNameFragment.newInstance(name)
            val childFM: FragmentManager = parentFragmentManager

            childFM.beginTransaction()
                .add(ViewIds.fragment_container, childFragment, "CustomFolderFragment")
                .addToBackStack(null)
                .commit()
        }

        if (!viewModel.flowType.customFolderName.isNullOrBlank()) {
            customFolderNameTextView.text = viewModel.flowType.customFolderName
        } else {
            customFolderNameTextView.setText(StringRes.custom_folder_name_not_set)
        }

        // Turning the switch on enables the folder only if a name already exists; otherwise
        // enabling waits for a name from the result listener. Turning it off keeps the stored
        // name.
        customFolderSwitch.setOnCheckedChangeListener { _, checked ->
            customFolderNameGroupView.visibility = if (checked) View.VISIBLE else View.GONE

            if (!checked) {
                viewModel.flowType.customFolderEnabled = false
            } else if (!viewModel.flowType.customFolderName.isNullOrBlank()) {
                viewModel.flowType.customFolderEnabled = true
            }
        }
    }

    companion object {
        /**
         * The view model is assigned to the instance, not passed through arguments, and must be
         * set before onViewCreated because the lateinit is read there.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return AdditionalOptionsFragment().apply {
                this.viewModel = viewModel
            }
        }
    }
}
