/*
 * Shows the file uploads for one step of a transaction and submits them as that step's action.
 * onCreate rebuilds the transaction, step and action from the arguments. onViewCreated hands the
 * transaction and step to the activity-scoped view model, wires the attachment list and file
 * picker, and observes commit state and attachment changes. onNextAction calls
 * viewModel.submitAction, and the commit-state observer then finishes the activity on success or
 * re-enables the inputs on failure. EventBus results that match this transaction or its workflow
 * step show an alert, then post code 222 and close the activity.
 */
package com.belrazo.mepsdk.filerequest

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.feed.model.ActionResult
import app.feed2.ActionObjectSubscriber
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui2.ActionTextView
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.ActionListAdapter
import com.belrazo.mepsdk.action.NewActionFragment
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.util2.BinderActionUtil
import files.FileInfo
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import dialog.AlertDialogBuilder
import org.json.JSONObject
import org.parceler.Parcels

internal class FileRequestUploadFilesFragment : NewActionFragment<FileRequestViewModel>() {

    /**
     * Set in onCreate from the parceled argument and read by onViewCreated, buildStepData and the
     * event handler, so it has to be set before the view is created.
     */
    lateinit var binderTransaction: BinderTransaction
    private lateinit var toolbar: Toolbar
    private lateinit var descriptionView: TextView
    private lateinit var actionButton: Button


    /**
     * Chosen in onCreate by matching rawSequence against the "step.sequence" argument, then passed
     * to loadAttachment and submitAction.
     */
    private lateinit var step: BinderTransaction.Step
    private var action: BinderTransaction.StepAction? = null

    /**
     * Read from the arguments on each access rather than cached, and false when the key is absent.
     */
    private val isShowAllFiles: Boolean
        get() = requireArguments().getBoolean("arg_show_all_file", false)

    /**
     * Created at the end of onViewCreated and cleaned up in onDestroyView.
     */
    private var transactionSubscription: ActionObjectSubscriber? = null

    /**
     * Not cancelable, so only the OK button closes it, and OK also finishes the activity. It is
     * reached from event code 244 when the step status is 40.
     */
    private fun showFinishDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(getString(StringRes.Finish_Process))
            .setMessage(StringRes.Step_reject_send_cancel_request).setCancelable(false)
            .setPositiveButton(StringRes.OK) { _, _ -> requireActivity().finish() }
            .show()
    }

    /**
     * Once the confirmation alert's callback runs, posts ActionResult 222 before finishing the
     * activity.
     */
    private fun showCompletedDialog() {
        val context = requireContext()
        BinderActionUtil.showConfirmationAlert(context) {
            EventBus.getDefault().post(ActionResult(222))
            requireActivity().finish()
        }
    }

    /**
     * Whether the transaction has a workflow step picks the alert variant. The callback ignores
     * its dialog and which arguments.
     */
    private fun showFileRequestConfirm() {
        val context = requireContext()
        val isWorkflowTransaction = binderTransaction.getWorkflowStep() != null
        val message = getString(StringRes.File_Request)
        BinderActionUtil.showTypeConfirmAlert(context, isWorkflowTransaction, message) { dialog, which ->
            EventBus.getDefault().post(ActionResult(222))
            requireActivity().finish()
        }
    }

    /**
     * A step with rawSequence 3 gives {"step":3}. onViewCreated stores the result as
     * viewModel.note.
     */
    private fun buildStepData(): String {
        val json = JSONObject()
        json.put("step", step.rawSequence)
        return json.toString()
    }

    /**
     * Looks up the uploaded attachment by the file's uuid. Files with no entry in uploadedFiles do
     * nothing. The attachment's object id goes into a new BinderEntity for navigation.
     */
    override fun onSelected(fileInfo: FileInfo) {
        val attachmentObj = viewModel.uploadedFiles[fileInfo.uuid]
        attachmentObj?.let {
            val binder = BinderEntity()
            binder.setObjectId(it.getObjectId())
            Navigator.navigateToMandatoryAttachments(
                activity, binder, viewModel.transaction, it,
                null, true, true, false, false, true
            )
        }
    }

    override fun getTitleText(): String = ""

    override fun getTypeIconRes(): Int = ResourceIdsMain.ic_file_request

    override fun getRequestFrom(): String = "FILE_REQUEST_ADD_FILE"

    /**
     * Scoped to the activity, so any fragment of the same activity that asks the same provider
     * gets this instance.
     */
    override fun createViewModel(): FileRequestViewModel =
        ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = requireArguments()
        // binderTransaction is only assigned when this argument is present.
        if (bundle.containsKey("BinderTransactionVO")) {
            val args = super.requireArguments()
            // On API 33 (TIRAMISU) and above the typed getParcelable overload is used; older
            // versions use the untyped one.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("BinderTransactionVO", Parcelable::class.java)
            } else {
                args.getParcelable<Parcelable>("BinderTransactionVO")
            }
            // Parceler restores the value object, which is then converted to the entity the rest
            // of the fragment uses.
            val entityVO = Parcels.unwrap<BinderTransactionVO>(parcelable)
            binderTransaction = entityVO.toBinderTransaction()
        }
        if (bundle.containsKey("step.sequence")) {
            val stepSeq = bundle.getLong("step.sequence")
            // If no step has this sequence, the !! throws a NullPointerException.
            step = binderTransaction.getSteps().firstOrNull { it.rawSequence == stepSeq }!!
        }

        if (bundle.containsKey("action.mId")) {
            val mId = bundle.getString("action.mId")
            // Stays null when no action id matches; onNextAction then leaves the inputs enabled
            // and submits nothing.
            action = step.getActions()?.firstOrNull { it.id == mId }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_file_request_upload_files, container, false)
    }


    /**
     * Unregisters from the EventBus registration made in onViewCreated, so events stop with the
     * view, and releases the transaction subscription.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        transactionSubscription?.cleanup()
    }

    /**
     * Replaces the next menu item's view with a Submit label that calls onNextAction, then sets
     * its enabled state from the uploaded files.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        nextMenuItem?.let {
            val view = ActionTextView(requireContext()).apply {
                text = getString(StringRes.Submit)
                setOnClickListener { onNextAction() }
            }
            it.actionView = view
        }
        updateNextButtonState()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button finishes the activity, and the item still falls through to super.
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Codes 224, 223 and 227 act only when the payload equals this fragment's workflow step or
     * transaction, so events for other transactions are ignored. Code 244 checks only the step
     * status: 40 shows the finish dialog, 20 finishes the activity, and any other status does
     * nothing.
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        when (event.code) {
            224 -> {
                val payload = event.payload as WorkflowStep
                if (payload == binderTransaction.getWorkflowStep()) {
                    val context = requireContext()
                    BinderActionUtil.showUnableToAddStepAlert(context) {
                        EventBus.getDefault().post(ActionResult(222))
                        requireActivity().finish()
                    }
                }
            }
            223 -> {
                val payload = event.payload as BinderTransaction
                if (payload == binderTransaction) {
                    val context = requireContext()
                    BinderActionUtil.showActionBlockedAlert(context, StringRes.File_Request) {
                        EventBus.getDefault().post(ActionResult(222))
                        requireActivity().finish()
                    }
                }
            }
            244 -> {
                if (step.status == 40) {
                    showFinishDialog()
                } else if (step.status == 20) {
                    requireActivity().finish()
                }
            }
            227 -> {
                val payload = event.payload as BinderTransaction
                if (payload == binderTransaction) {
                    showCompletedDialog()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(ViewIds.toolbar)
        val activity = activity as AppCompatActivity?
        activity?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
                setTitle(this@FileRequestUploadFilesFragment.getString(StringRes.Upload_Files))
                setHasOptionsMenu(true)
            }
        }

        // Registered before the view model is set up, and unregistered in onDestroyView.
        EventBus.getDefault().register(this)

        initViewModel()

        // The transaction and note are assigned before reloadAttachments and loadAttachment run
        // below.
        viewModel.transaction = binderTransaction
        viewModel.note = buildStepData()
        viewModel.setLoading(true)

        descriptionView = view.findViewById(ViewIds.tv_description)
        actionButton = view.findViewById(ViewIds.tv_add_file)

        attachmentsRecycler = view.findViewById(ViewIds.rv_attachments)
        attachmentsRecycler.layoutManager = LinearLayoutManager(requireContext())
        attachmentsAdapter =
            ActionListAdapter(requireContext(), viewModel, true, this)
        attachmentsRecycler.adapter = attachmentsAdapter

        addFileGroup = view.findViewById(ViewIds.add_file_group)
        addFileGroup.visibility = View.GONE

        view.findViewById<Button>(ViewIds.btn_add_file).setOnClickListener {
            toggleFileSelector()
        }

        // Three cases. At the file limit, an alert is shown. With no temp binder object id yet, a
        // dialog is shown whose positive answer creates the temp conversation. Otherwise, the file
        // selector toggles.
        actionButton.setOnClickListener {
            if (viewModel.hasReachedFileLimit()) {
                showMaxFilesLimitAlert()
            } else if (TextUtils.isEmpty(viewModel.tempBinder.objectId)) {
                Log.w(TAG, "onViewCreated: temp binder is not ready!")
                AndroidUtils.showYesNoDialog(
                    activity!!,
                    false,
                    { _: DialogInterface?, _: Int -> viewModel.createTempConversation() },
                    null
                )
            } else {
                toggleFileSelector()
            }
        }

        // TextUtils.isEmpty covers both null and empty subtitles, which hide the description.
        descriptionView.visibility =
            if (TextUtils.isEmpty(binderTransaction.getSubTitle())) View.GONE else View.VISIBLE
        descriptionView.text = binderTransaction.getSubTitle()

        viewModel.reloadAttachments()
        viewModel.loadAttachment(step, isShowAllFiles)

        // COMMITTING swaps the menu item for a progress view. FAILED clears that view and
        // re-enables the button and attachment editing that onNextAction disabled.
        // FLOW_STEP_INVALID_STATUS shows the confirmation alert. Other states are ignored.
        viewModel.commitState.observe(
            getViewLifecycleOwner(),
            LiveDataObserverAdapter { state: ActionCommitState? ->
                when (state) {
                    ActionCommitState.COMMITTING -> nextMenuItem?.setActionView(LayoutRes.layout_menu_progress)

                    ActionCommitState.COMMITTED -> requireActivity().finish()

                    ActionCommitState.FAILED -> {
                        nextMenuItem?.setActionView(null)
                        actionButton.isEnabled = true
                        viewModel.setAttachable(true)
                        attachmentsAdapter.notifyDataSetChanged()
                    }

                    ActionCommitState.FLOW_STEP_INVALID_STATUS -> showFileRequestConfirm()
                    else -> {}
                }
            }
        )

        viewModel.attachmentsChanged.observe(
            getViewLifecycleOwner(),
            LiveDataObserverAdapter {
                // The reload is posted to the RecyclerView's queue, so it runs later on the main
                // thread rather than inside the observer callback.
                attachmentsRecycler.post {
                    viewModel.loadAttachment(step, isShowAllFiles)
                }
            }
        )

        createFileSelector()

        // Subscribes to updates for this transaction and keeps the subscriber so onDestroyView can
        // clean it up.
        transactionSubscription = ActionObjectSubscriber().also {
            it.subscribeBaseObject(binderTransaction)
        }
    }

    /**
     * Pending files block submission with an alert. Otherwise, the button and attachment editing
     * are disabled before submitAction, and the FAILED commit state turns them back on.
     */
    override fun onNextAction() {
        if (viewModel.hasPendingFiles()) {
            showMissingFieldsAlert()
        } else {
            if (action == null) return
            actionButton.isEnabled = false
            viewModel.setAttachable(false)
            attachmentsAdapter.notifyDataSetChanged()
            action?.run {
                viewModel.submitAction(step, this)
            }
        }
    }

    /**
     * Enabled only when at least one file has been uploaded; a null or empty map disables it.
     */
    override fun updateNextButtonState() {
        val uploadFiles = viewModel.uploadedFiles
        if (uploadFiles.isNullOrEmpty()) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    companion object {
        private const val TAG = "FileRequestUploadFilesFragment"
    }
}
