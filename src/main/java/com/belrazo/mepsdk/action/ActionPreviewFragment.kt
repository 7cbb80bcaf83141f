/*
 * Shows a read-only preview of an action held by an ActionViewModel and sends or saves it from a
 * menu button. createFragment stores the view model. onViewCreated then registers observers on
 * commitState and errorEvent, calls bindViews to find views and build the attachment list and, for
 * type 40, a meeting-request panel, and finally calls refreshHeader. refreshHeader fills the
 * header, due date, title and description, then calls buildActionSteps, which adds one step
 * section per assignee role through addProcessStep and shows disabled buttons for the first step
 * through showActionButtons. The send button calls viewModel.commit(), and the resulting commit
 * state either swaps in a progress view, rebuilds the menu, or posts events and finishes the
 * activity.
 */
package com.belrazo.mepsdk.action

import org.greenrobot.eventbus.EventBus
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import app.feed.model.ActionResult
import app.resources.R
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import richtext.ItemEntry
import binder.steps.StepRowViews
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.mepsdk.acknowledge.AcknowledgementViewModel
import com.belrazo.mepsdk.filerequest.FileRequestViewModel
import com.belrazo.mepsdk.meeting.MeetRequestViewModel
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import feed.text.FeedIconStyle
import feed.text.FeedItemFactoryImpl
import workflow.ActionStep
import files.FileInfo
import theme.ThemeColors
import form.FormType

/**
 * Passes itself to ActionListAdapter as the FileActionListener, so a selected attachment comes
 * back through onSelected.
 */
open class ActionPreviewFragment : BaseFragment2(), FileActionListener {

    companion object {
        /**
         * viewModel is lateinit and onViewCreated reads it at once, so it must be set before the
         * view is created; this factory sets it directly on the new instance.
         */
        fun <T: ActionViewModel<*>> createFragment(viewModel: T ) : Fragment {
            val fragment = ActionPreviewFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }

    private var extraPanel: View? = null
    /**
     * ViewStub that bindViews inflates only for actions of type 40.
     */
    private lateinit var mCustomLayout: ViewStub
    private var descriptionText: TextView? = null
    private var subDescriptionText: TextView? = null
    private var statusText: TextView? = null
    private var statusIcon: ImageView? = null
    private var titleText: TextView? = null
    private var contentText: FlexibleRichTextView? = null
    private var buttonBar: LinearLayout? = null
    private var buttonContainer: LinearLayout? = null
    private var processingView: ProcessingView? = null
    /**
     * The form preview link; refreshHeader makes it visible only for type 50, and its click
     * handler is set in bindViews.
     */
    private lateinit var mPreviewTv: TextView
    /**
     * Null until onCreateOptionsMenu runs; it is recreated every time the menu is rebuilt.
     */
    private var sendMenuItem: MenuItem? = null
    /**
     * Remembered so that the enabled state survives a menu rebuild; it is applied in
     * onCreateOptionsMenu through updateSendMenu.
     */
    private var sendMenuEnabled = true
    private var dueDateText: TextView? = null

    /**
     * updateAttachments dereferences this with !!, so bindViews must assign it before
     * refreshHeader runs.
     */
    open var attachmentsLayout: LinearLayout? = null
    open lateinit var mRvAttachments: RecyclerView
    private var actionsContainer: LinearLayout? = null
    private lateinit var mAttachmentsAdapter: ActionListAdapter
    /**
     * Code in this fragment downcasts this to TransactionViewModel, FileRequestViewModel,
     * AcknowledgementViewModel or MeetRequestViewModel based on type checks or on the action type.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * Chooses the header label and icon by actionData.type, then fills the due date, title and
     * description, updates attachment visibility and rebuilds the step sections. It uses
     * mPreviewTv and attachmentsLayout, so it must run after bindViews.
     */
    private fun refreshHeader() {
        val type = viewModel.actionData.type
        when(type) {
            // Type 30 passes a null title to the label lookup and also shows the extra info panel
            // with the action info strings.
            30 -> {
                statusText?.text = BinderActionUtil.getActionLabel(type, null)
                statusIcon?.setImageResource(BinderActionUtil.getActionTitleRes(type))
                extraPanel?.visibility = View.VISIBLE
                descriptionText?.setText(R.string.Action_info_title)
                subDescriptionText?.setText(R.string.Action_info_message)
            }
            // When a primary item exists and the title is not "Jumio", the label and icon come
            // from pendingItem. pendingItem is forced non-null and cast to BinderTransaction, and
            // statusIcon is forced too. Otherwise the lookup uses the type and title, the same as
            // the else branch.
            78 -> if(viewModel.hasPrimaryItem() && viewModel.title != "Jumio") {
                statusText?.text = BinderActionUtil.getTransactionLabel(viewModel.pendingItem!! as BinderTransaction)
                FeedItemFactoryImpl.loadIcon(requireContext(), viewModel.pendingItem as BinderTransaction, statusIcon!!, FeedIconStyle.ACTION_ICON)
            }else{
                statusText?.text = BinderActionUtil.getActionLabel(type, viewModel.title)
                statusIcon?.setImageResource(BinderActionUtil.getActionTitleRes(type, viewModel.title))
            }
            // Forms also show the extra panel and the preview link that opens FormActivity.
            50 -> {
                statusText?.setText(R.string.Form)
                statusIcon?.setImageResource(R.drawable.ic_action_form)
                extraPanel?.visibility = View.VISIBLE
                descriptionText?.setText(R.string.Form_info_title)
                subDescriptionText?.setText(R.string.Form_info_message)
                mPreviewTv.visibility = View.VISIBLE
            }
            200 -> {
                statusText?.setText(R.string.To_Do)
                statusIcon?.setImageResource(R.drawable.ic_action_todo)
            }
            else -> {
                statusText?.text = BinderActionUtil.getActionLabel(type, viewModel.title)
                statusIcon?.setImageResource(BinderActionUtil.getActionTitleRes(type, viewModel.title))
            }
        }

        // A due date of zero or less counts as none and hides the text. Any positive value is
        // shown in one of the two formats below.
        val dueDate = viewModel.actionData.dueDate
        dueDateText?.visibility = if(dueDate > 0) View.VISIBLE else View.GONE
        if(dueDate > 0){
            // In-flight actions show "Due in" plus a duration in the secondary colour. Other
            // actions show a relative label, which turns alertColor when the date is today or
            // already earlier than System.currentTimeMillis().
            if(viewModel.isInFlight()){
                dueDateText?.apply {
                    setTextColor(ThemeColors.getColor(this, R.attr.secondaryTextColor))
                    text = requireContext().resources.getString(R.string.Due_in_x, DateFormatter.formatDuration(this@ActionPreviewFragment.context, dueDate))
                }
            }else{
                dueDateText?.text = DateFormatter.formatRelativeLabel(context, dueDate, false)
                dueDateText?.setTextColor(ThemeColors.getColor(dueDateText!!,
                                if (DateFormatter.isToday(dueDate) || dueDate < System.currentTimeMillis()) R.attr.alertColor else R.attr.secondaryTextColor))
            }
        }

        titleText?.text = viewModel.actionData.title
        contentText?.setText(viewModel.actionData.description)
        // TextUtils.isEmpty treats null and "" alike, so a missing description hides the rich text
        // view.
        contentText?.visibility = if(TextUtils.isEmpty(viewModel.actionData.description)) View.GONE else View.VISIBLE
        titleText?.text = viewModel.actionData.title

        updateAttachments(viewModel.fileInfos)

        buildActionSteps()
    }

    /**
     * Picks the steps to display and rebuilds the process sections. For type 200 it builds one
     * step with sequence 1, the first members3 assignee if there is one, and a single branding
     * "Mark Completed" action. Other types use actionData.steps as they are, which may be null.
     */
    private fun buildActionSteps(){
        val steps: List<ActionStep>?
        if (viewModel.actionData.type == 200) {
            val step = ActionStep()
            step.sequence = 1
            if(viewModel.members3.isNotEmpty()){
                step.assignee = viewModel.members3[0].assignee
            }
            val action = BinderTransaction.StepAction("1", "branding", getString(R.string.Mark_Completed), "",
                "", false, false, false,
                "ACTION_TYPE_TODO_MARK_COMPLETED"
            )
            step.actions = ArrayList<BinderTransaction.StepAction>()
            step.actions.add(action)
            steps = ArrayList<ActionStep>()
            steps.add(step)
        }else{
            steps = viewModel.actionData.steps
        }

        // Cleared first so that calling this again replaces the sections instead of stacking them.
        actionsContainer?.removeAllViews()
        // File requests get separate uploader and reviewer sections. A step goes to the uploader
        // list if any of its actions is ACTION_TYPE_UPLOAD, and to the reviewer list if any action
        // is of another type. A step with [UPLOAD, APPROVE] therefore appears in both, and a step
        // with no actions appears in neither.
        if(viewModel is FileRequestViewModel){
            // uploader
            if(steps != null){
                val uploaderSteps = ArrayList<ActionStep>()
                for(step in steps){
                    val actions = step.actions
                    if(actions.isEmpty()){
                        continue
                    }
                    for(action in actions){
                        if(action.type == "ACTION_TYPE_UPLOAD"){
                            uploaderSteps.add(step)
                            break
                        }
                    }
                }
                addProcessStep(uploaderSteps, AssigneeType.UPLOADER)
            }
            // The reviewer section is added only when the view model has reviewerEnabled set.
            if((viewModel as FileRequestViewModel).reviewerEnabled && steps != null){
                val reviewerSteps = ArrayList<ActionStep>()
                for(step in steps){
                    val actions = step.actions
                    if(actions.isEmpty()){
                        continue
                    }
                    for(action in actions){
                        if(action.type != "ACTION_TYPE_UPLOAD"){
                            reviewerSteps.add(step)
                            break
                        }
                    }
                }
                addProcessStep(reviewerSteps, AssigneeType.REVIEWER)
            }

        }else {
            if(steps != null){
                addProcessStep(steps, AssigneeType.NORMAL)
            }
        }

        // Buttons are shown only for the first step in the chosen list; for type 200 that is the
        // step built above.
        if (steps != null && steps.isNotEmpty()) {
            showActionButtons(steps[0])
        }
    }

    /**
     * Inflates one layout_process_steps section, titles it by role, sets a "0/N" counter, binds
     * one summary row per step and, if there is more than one step, a completion-type label. The
     * section is then appended to actionsContainer.
     */
    private fun addProcessStep(steps: List<ActionStep>?, assignType: AssigneeType){
        val processStepLayout = LayoutInflater.from(requireContext()).inflate(R.layout.layout_process_steps, null, false)
        val processTitle: TextView = processStepLayout.findViewById(R.id.tv_process_info)
        val assigneeInfo: TextView = processStepLayout.findViewById(R.id.tv_completion_type)
        val approveText: TextView = processStepLayout.findViewById(R.id.progress_count)
        val stepLayout: LinearLayout = processStepLayout.findViewById(R.id.step_container)
        when(assignType){
            AssigneeType.NORMAL -> processTitle.text = getString(R.string.Process)
            AssigneeType.UPLOADER -> processTitle.text = getString(R.string.Upload_Process)
            AssigneeType.REVIEWER -> processTitle.text = getString(R.string.Review_Process)
            else -> {}
        }

        if (steps != null) {
            approveText.setTextColor(ThemeColors.getColor(approveText, R.attr.secondaryTextColor))
            // The preview always counts zero completed steps; three steps give "0/3".
            approveText.text = "0/" + steps.size
            // Group steps by sequence number
            val step_grouped = LinkedHashMap<Int, MutableList<ActionStep>>()
            for (step in steps) {
                val key = step.sequence
                val l = step_grouped.getOrPut(key) {
                    ArrayList<ActionStep>()
                }
                l.add(step)
            }
            // True only when every step shares one sequence number, including the single-step
            // case; an empty list gives false.
            val isSerial = step_grouped.size == 1
            val assignees = ArrayList<ActionStep>()
            for(step in steps){
                if(step.assignee != null){
                    assignees.add(step)
                }
            }

            // Set when any step with an assignee has a user id that WorkflowUtil.isPlaceholder
            // reports as a placeholder.
            var hasPlaceholder = false
            if(assignees.isNotEmpty()){
                for(step in assignees){
                    if(WorkflowUtil.isPlaceholder(step.assignee!!.getUserId())){
                        hasPlaceholder = true
                        break
                    }
                }
            }
            // Read from the stored steps, not from the filtered list. Type 75 takes the sequence
            // of the first step with status 0, reviewer sections use -1, and other cases take the
            // first stored step's sequence. A null or empty list also yields -1.
            val actionSteps = viewModel.actionData.steps
            var completedSequence = -1
            if (!actionSteps.isNullOrEmpty()) {
                completedSequence = if(viewModel.actionData.type == 75){
                    actionSteps.firstOrNull { step -> step.status == 0 }?.sequence ?: -1
                }else if (assignType == AssigneeType.REVIEWER) {
                    -1
                } else {
                    actionSteps[0].sequence
                }
            }
            // i is a 1-based index that goes up each time the sequence changes from the previous
            // step, so sequences 1,1,2 give i = 1,1,2. Because lastSequence starts at -1, a first
            // step whose sequence is -1 would get i = 0.
            var lastSequence = -1
            var i = 0
            for (step in steps) {
                val sequence = step.sequence
                if(sequence != lastSequence){
                    i++
                }
                // The final flag is computed only when there is a primary item or no destStep. It
                // is then true if the selected step's status is 0 or a placeholder assignee
                // exists. When adding to a destStep without a primary item, it is always true.
                StepRowViews.bindStepSummary(requireContext(), stepLayout, step,
                        viewModel.actionData.type, completedSequence, i, isSerial,  if(viewModel.hasPrimaryItem() || viewModel.destStep == null) {
                                viewModel.selectedStep?.run { getStatus() == 0 } == true || hasPlaceholder
                            } else {
                                true
                            })
                lastSequence = sequence
            }
            // The group is found by the first step's groupUuid. If no group matches, assigneeInfo
            // keeps whatever visibility the layout gives it.
            if (!steps.isNullOrEmpty() && steps.size > 1) {
                val stepGroups = viewModel.actionData.stepGroups
                val stepGroup = stepGroups.firstOrNull { it.uuid == steps[0].groupUuid }
                if (stepGroup != null) {
                    val completionText = StepRowViews.getAssigneeLabel(
                        requireContext(),
                        viewModel.actionData.type,
                        stepGroup.completionType,
                        assignType
                    )
                    if (completionText != null && completionText.isNotEmpty()) {
                        assigneeInfo.visibility = View.VISIBLE
                        assigneeInfo.text = completionText
                    } else {
                        assigneeInfo.visibility = View.GONE
                    }
                }
            }
        }
        actionsContainer?.addView(processStepLayout)
    }

    /**
     * Rebuilds the button bar for one step. Every button created here is disabled, because the
     * preview only shows what the assignee will see.
     */
    private fun showActionButtons(step: ActionStep) {
        buttonBar?.visibility = View.GONE
        buttonContainer?.removeAllViews()

        // This flag is false when the action has no stored steps, so a built step keeps its
        // buttons.
        val isAllDocusignCCStep = viewModel.actionData.steps.isNotEmpty() && viewModel.actionData.steps.any { it.ccFlag == 0 }.not()
        Log.d("ActionPreviewFragment", "showButtons: isAllDocusignCCStep = $isAllDocusignCCStep")

        val actions = step.actions
        // The bar stays hidden when the step has no actions, or when every stored step has a
        // nonzero ccFlag.
        if (actions == null || actions.isEmpty() || isAllDocusignCCStep) {
            buttonBar?.visibility = View.GONE
            return
        }
        buttonBar?.visibility = View.VISIBLE

        // The orientation is decided from the full action count before DECLINE actions are
        // skipped. [APPROVE, DECLINE, SIGN] has three actions, so its two visible buttons stack
        // vertically.
        val useHorizontal = actions.size <= 2
        buttonContainer?.orientation = if (useHorizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

        for (action in actions) {
            // DECLINE actions get no button in this preview.
            if(action.type == "ACTION_TYPE_DECLINE")
                continue;
            // A "branding" style selects the branded button layout; any other style, including
            // null, uses the plain one.
            val resId = if (TextUtils.equals(
                    action.style,
                    "branding"
                )
            ) R.layout.item_action_button_branding else R.layout.item_action_button

            val actionItemLayout = LayoutInflater.from(requireContext()).inflate(resId, null, false)
            val button = actionItemLayout.findViewById<Button>(R.id.btn_action)
            // Horizontal buttons split the width equally by weight and get side margins only;
            // vertical buttons fill the width and get margins on all four sides.
            val margin = UiUtils.dpToPx(ApplicationDelegate.getContext(), 8f)
            val params: LinearLayout.LayoutParams
            if (useHorizontal) {
                params = LinearLayout.LayoutParams(
                 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                params.setMargins(margin, 0, margin, 0)
            } else {
                params = LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(margin, margin, margin, margin)
            }
            button.layoutParams = params
            button.isEnabled = false

            button.tag = action
            when (action.type) {
                "ACTION_TYPE_START_VERIFICATION" -> button.setText(R.string.Start_Verification)
                "ACTION_TYPE_APPROVE" -> button.setText(R.string.Approve)
                "ACTION_TYPE_FILL_FORM" -> button.setText(R.string.Fill_Form)
                "ACTION_TYPE_TODO_MARK_COMPLETED" -> button.setText(R.string.Mark_Completed)
                "ACTION_TYPE_CONFIRM" -> button.setText(R.string.Confirm)
                "ACTION_TYPE_DONE" -> button.setText(R.string.Mark_Completed)
                "ACTION_TYPE_SIGN" -> button.setText(R.string.Sign)
                "ACTION_TYPE_DECLINE" -> button.setText(R.string.Decline)
                "ACTION_TYPE_REOPEN" -> button.setText(R.string.Reopen)
                "ACTION_TYPE_UPLOAD" -> button.setText(R.string.Upload)
                "ACTION_TYPE_ACKNOWLEDGE" -> if ((viewModel as AcknowledgementViewModel).forceReading) {
                    if(viewModel.hasUnmappedFiles()){
                        button.setText(R.string.Review_and_Acknowledge)
                    }else{
                        button.setText(R.string.Acknowledge)
                    }
                } else {
                    button.setText(R.string.Acknowledge)
                }

                else -> if (!TextUtils.isEmpty(action.text)) {
                    button.text = action.text
                }
            }
            buttonContainer?.addView(actionItemLayout)

            // A disabled "more" button follows the upload button when there is more than one
            // stored step and no files have been added yet.
            if(action.type == "ACTION_TYPE_UPLOAD" && viewModel.actionData.steps.size > 1 && viewModel.fileInfos.size == 0){
                val additionalItemLayout = LayoutInflater.from(requireContext()).inflate(R.layout.item_action_button_more, null, false)

                val moreButton = additionalItemLayout.findViewById<Button>(R.id.btn_action_more)
                if(moreButton != null){
                    val moreParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    moreParams.setMargins(0, 0, UiUtils.dpToPx(requireContext(), 4f), 0)
                    moreButton.layoutParams = moreParams
                    moreButton.isEnabled = false
                }
                buttonContainer?.addView(additionalItemLayout)
            }
        }
        buttonContainer?.visibility = View.VISIBLE
    }

    /**
     * Enables or disables the custom action view rather than the MenuItem, because clicks are
     * wired to that view.
     */
    private fun updateSendMenu(enable: Boolean) {
        Log.d("ActionPreviewFragment", "updateSendMenu: enabled=" + enable)
        sendMenuItem?.actionView?.isEnabled = enable
    }

    /**
     * Only toggles visibility. The list contents come from the adapter, which bindViews builds on
     * the view model.
     */
    open fun updateAttachments(attachments: List<FileInfo>){
        if(attachments.isNotEmpty()){
            attachmentsLayout!!.visibility = View.VISIBLE
        }else{
            attachmentsLayout!!.visibility = View.GONE
        }
    }

    /**
     * Looks up the uploaded document by the file's uuid. A missing entry passes null to
     * openAttachment.
     */
    override fun onSelected(fileInfo: FileInfo) {
        val file = viewModel.uploadedFiles[fileInfo.uuid] as Document2?
        FileItemViewHolder.openAttachment(requireContext(), file)
    }

    /**
     * Only stores the flag; an existing menu picks it up when onCreateOptionsMenu runs again.
     */
    fun setSendMenuEnabled(enabled: Boolean) {
        sendMenuEnabled = enabled
    }

    /**
     * Finds and configures the views, sets up the attachment RecyclerView and, for meeting
     * requests, inflates and fills the custom stub. The three `as` casts throw if their ids are
     * missing from the layout.
     */
    open fun bindViews(itemView: View) {
        attachmentsLayout = itemView.findViewById<View>(R.id.layout_attachments) as LinearLayout
        dueDateText = itemView.findViewById<View>(R.id.tv_due_date) as TextView
        actionsContainer = itemView.findViewById<View>(R.id.layout_process_container) as LinearLayout
        titleText = itemView.findViewById<TextView>(R.id.tv_title)
        contentText = itemView.findViewById<FlexibleRichTextView>(R.id.tv_rich_content)?.apply {
            setImgClickable(true)
            setTextColor(ThemeColors.getColor(this, R.attr.primaryTextColor))
            // The width is the screen width minus dpToPx(32); if dpToPx returns 96, a screen 1080
            // pixels wide gives 984.
            val contentWidth = UiUtils.getScreenSize(requireContext()).width.toInt() - UiUtils.dpToPx(context, 32f)
            setContentWidth(contentWidth)
            // Long presses on the rich text are forwarded to the item view; all other rich-text
            // clicks do nothing.
            setOnViewClickListener(object : FlexibleRichTextView.OnRichTextClickListener {
                override fun onViewClick(view: View) {
                }

                override fun onViewLongClick(view: View): Boolean {
                    itemView.performLongClick()
                    return true
                }

                override fun onImageClick(imageView: ImageView) {
                }

                override fun onSpanClick(attachment: ItemEntry) {

                }

                override fun onButtonClick(view: View) {
                }

            })
            setOnLongClickListener {
                itemView.performLongClick()
                true
            }
        }
        mRvAttachments = itemView.findViewById(R.id.rv_attachments)
        buttonBar = itemView.findViewById<LinearLayout>(R.id.layout_buttons)
        buttonContainer = itemView.findViewById<LinearLayout>(R.id.button_container)
        processingView = itemView.findViewById<ProcessingView>(R.id.processing_view)
        mPreviewTv = itemView.findViewById(R.id.tv_preview_form)
        // Works only for a TransactionViewModel. It opens FormActivity in FORM_PREVIEW mode with
        // the pending item when a primary item exists, otherwise the secondary item, forced
        // non-null and cast to BinderTransaction.
        mPreviewTv.setOnClickListener {
            if(viewModel is TransactionViewModel){
                val transactionViewModel = viewModel as TransactionViewModel
                startActivity(FormActivity.createIntent(requireContext(), FormType.FORM_PREVIEW,
                    transaction = (if(transactionViewModel.hasPrimaryItem())
                        transactionViewModel.pendingItem
                    else
                        transactionViewModel.secondaryItem)!! as BinderTransaction))
            }
        }
        statusText = itemView.findViewById<TextView>(R.id.tv_type)
        statusIcon = itemView.findViewById<ImageView>(R.id.iv_type)
        extraPanel = itemView.findViewById(R.id.layout_extra_info)
        descriptionText = itemView.findViewById<TextView>(R.id.tv_extra_title)
        subDescriptionText = itemView.findViewById<TextView>(R.id.tv_extra_message)
        mRvAttachments.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        // Passes this fragment as the listener, which routes selections to onSelected.
        mAttachmentsAdapter = ActionListAdapter(requireContext(), viewModel, false, this, false)
        mRvAttachments.setAdapter(mAttachmentsAdapter)
        mCustomLayout = itemView.findViewById(R.id.custom_layout)
        // Meeting requests inflate the stub into a read-only date picker showing the view model's
        // time slots, a participant count and a participant grid.
        if(viewModel.actionData.type == 40){
            mCustomLayout.layoutResource = R.layout.layout_meet_request_preview
            mCustomLayout.inflate()
            val datePickerView = itemView.findViewById<MrDatePickerView>(R.id.date_picker)!!
            datePickerView.fragmentManager = childFragmentManager
            datePickerView.availabilities = (viewModel as MeetRequestViewModel).timeSlots
            datePickerView.selectable = false
            // When containsPhoneNumbers is set, the empty-slot message says slots appear after
            // roles are assigned.
            if((viewModel as MeetRequestViewModel).containsPhoneNumbers){
                datePickerView.setNoSlotsText(getString(R.string.After_the_roles_are_assigned_))
            }
            val title = itemView.findViewById<TextView>(R.id.tv_meet_title)
            val participants = itemView.findViewById<TextView>(R.id.tv_participants)
            val cover = itemView.findViewById<MXCoverView>(R.id.cover_participants)
            title.text = getString(R.string.Participants_title_x, (viewModel as MeetRequestViewModel).meetInputData.participants?.size ?: 0)
            val numParticipants: Int =  (viewModel as MeetRequestViewModel).meetInputData.participants?.size ?: 0
            participants.text = ApplicationDelegate.getQuantityString2(R.plurals.participants_x, numParticipants, numParticipants)

            // A participant whose target is not a User2 gets a blank User2, so the grid holds one
            // entry per participant.
            val list = ArrayList<User2>()
            for (participant in (viewModel as MeetRequestViewModel).meetInputData.participants.orEmpty()) {
                val target = participant.target
                if (target is User2) {
                    list.add(target)
                } else {
                    val fake = User2()
                    list.add(fake)
                }
            }
            CoverViews.showMemberGrid(cover, list)

            // Opens the participant list with the participants and the host id. Assignees map to
            // groupId when they are board-member-type BoardUsers, and to userId otherwise.
            itemView.findViewById<View>(R.id.layout_participants).setOnClickListener {
                startActivity(MeetRequestParticipantActivity.createIntent(requireContext(),
                                    (viewModel as MeetRequestViewModel).meetInputData.participants.orEmpty().toList(),
                    (viewModel as MeetRequestViewModel).meetInputData.host?.userId,
                    (viewModel as MeetRequestViewModel).meetInputData.assigneeList?.map { if(it is BoardUser && it.isBoardMemberType) it.groupId else it.userId }))}
        }
    }

    /**
     * Rebuilds the menu from scratch and replaces the send item with an ActionTextView. It reads
     * "Add" when a destStep is set, otherwise "Save" with a primary item or "Send" without one.
     * The view's click is passed to onOptionsItemSelected, because a custom action view does not
     * trigger the item's selection itself.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_action_preview, menu)
        sendMenuItem = menu.findItem(R.id.menu_send)
        if (sendMenuItem != null) {
            val sendView = ActionTextView(requireContext())
            if(viewModel.destStep != null){
                sendView.text = getString(R.string.Add)
            }else{
                sendView.text = getString(if(viewModel.hasPrimaryItem()) R.string.Save else R.string.Send)
            }
            sendView.setOnClickListener {
                onOptionsItemSelected(sendMenuItem!!)
            }
            sendMenuItem!!.actionView = sendView
        }
        updateSendMenu(sendMenuEnabled)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_preview, container, false)
    }

    /**
     * BinderActionUtil.checkEditingStatus gets a callback that finishes the activity. Only when it
     * reports the tap as not handled does the view model commit, and the outcome then arrives
     * through commitState.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_send) {

            val handled = BinderActionUtil.checkEditingStatus(requireContext(), viewModel) {
                requireActivity().finish()
            }

            Log.d("ActionPreviewFragment", "onOptionsItemSelected: handled=$handled")
            if(!handled){
                viewModel.commit()
            }
        }


        return super.onOptionsItemSelected(item)
    }

    /**
     * The observers are registered before the views are bound. bindViews must run before
     * refreshHeader, which relies on the views it assigns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)

        viewModel.commitState.observe(viewLifecycleOwner, Observer { state ->
            when (state) {
                ActionCommitState.COMMITTING -> {
                    // Replacing the action view removes the clickable send view while the commit
                    // is running.
                    sendMenuItem?.setActionView(R.layout.layout_menu_progress)
                }

                ActionCommitState.FAILED -> {
                    // Invalidating the menu makes onCreateOptionsMenu run again, which restores
                    // the send view and its stored enabled state.
                    activity?.invalidateOptionsMenu()
                }

                ActionCommitState.COMMITTED -> {
                    // Event 213 is posted only when a primary item exists, and event 234 is posted
                    // on every successful commit; the activity is then finished.
                    if (viewModel.primaryItem != null) {
                        EventBus.getDefault().post(ActionResult(this, 213))
                    }
                    EventBus.getDefault().post(ActionResult(this, 234))
                    requireActivity().finish()
                }

                else -> {
                    Log.d("ActionPreviewFragment", "onViewCreated: unknown status!")
                }
            }
        })

        // Each error shows a dialog, and the dialog's callback finishes the activity.
        viewModel.errorEvent.observe(viewLifecycleOwner, Observer { result ->
            CommitErrorDialogs.showCommitErrorDialog(result, requireContext(), viewModel) {
                requireActivity().finish()
            }
        })

        bindViews(view)

        refreshHeader()
    }
}
