/*
 * Binds the detail card of one transaction action: its title and icon, due date, note, step groups
 * with assignee covers, attachments or integration documents, action buttons and an error banner.
 * bind() runs one pass, refreshing file size, banners and the per-type attachment section, and the
 * overrides of TransactionStatusBinder hooks such as bindContent, bindLinkedItems and
 * bindActionButtons fill in the rest. Every action click goes through handleActionClick, which may
 * first reassign a team step, then calls prepareAction and then onActionButtonClick, whose
 * branches hand the step and action to actionListener, open a screen or call one of the injected
 * callbacks. selectedStep, selectedAction and selectedView are saved at click time so retryAction,
 * onItemsChanged and updateButtons can finish the same action later. viewType, read from the
 * fragment arguments, switches covers, previews and the slot picker between the values 100, 101
 * and 102.
 */
package com.belrazo.mepsdk.action

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.FragmentActivity

import model.RecipientViewRequest
import model.RecipientViewResponse

import com.google.gson.Gson
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.AssigneeType
import com.belrazo.binder.model.SyncState
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.files.WorkFlowFilesActivity
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.docusign.DocuSignClient
import com.belrazo.mepsdk.acknowledge.AcknowledgeReviewFragment
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.binderlist.WebApp
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.model.DocumentTemplate
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.mepsdk.transaction2.TransactionViewHolder
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.helpers.MeetJsonUtils
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.meeting.CreateMeetRequest
import com.belrazo.mepsdk.meeting.MrAvailability
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.filerequest.FileRequestUploadFilesFragment
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.FileUtils
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import app.chat.TransactionStatusBinder
import app.feed2.BaseFeedViewHolder
import app.resources.ColorIds
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.PluralRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds

import binder.steps.StepRowViews
import binder.steps.TransactionSteps

import core.ResourceUtil

import dialog.AlertDialogBuilder

import form.FormType

import feed.text.FeedIconStyle
import feed.text.HandlerRegistry
import feed.text.creatorUserId
import feed.text.creatorUserName
import feed.text.displayId
import feed.text.FeedItemFactoryImpl

import launch.LaunchParams

import org.json.JSONObject
import org.parceler.Parcels

import app.feed.CoreManager

import theme.ThemeColors

import java.util.Calendar
import java.util.regex.Pattern

/**
 * Shows the details of a transaction action: its steps, attachments, action buttons and error banners.
 */
class ActionDetailsViewHolder(
    context: Context?,
    view: View?,
    listener: BaseFeedViewHolder.FeedItemListener?,
    actionCallback: TransactionViewHolder.TransactionActionListener?,
    isEditable: Boolean,
    internal val callback: FileActionView?,
    private val integrationCallback: TransactionCallbacks?,
    private val meetRequestCallback: MeetRequestCallback?,
    private val mFragmentArgs: Bundle
) : TransactionStatusBinder(context, view, listener, actionCallback, isEditable), CoverRenderer {

    companion object {
        private const val TAG = "ActionDetailsViewHolder"

        /** Click of a step's action button: runs the action as handleActionClick does. */
        @JvmStatic
        fun onActionButtonBridge(
            holder: ActionDetailsViewHolder, button: Button, transaction: BinderTransaction,
            step: BinderTransaction.Step, action: BinderTransaction.StepAction, view: View
        ) {
            holder.handleActionClick(button, transaction, step, action)
        }

        /** Click of a transaction-level action button (complete, confirm): the same action path. */
        @JvmStatic
        fun onTransactionButtonBridge(
            holder: ActionDetailsViewHolder, button: Button, transaction: BinderTransaction,
            step: BinderTransaction.Step, action: BinderTransaction.StepAction, view: View
        ) {
            holder.handleActionClick(button, transaction, step, action)
        }

        /** Click of the more button: the reassign menu, whose item runs the action. */
        @JvmStatic
        fun onMenuButtonBridge(
            holder: ActionDetailsViewHolder, button: Button, transaction: BinderTransaction,
            step: BinderTransaction.Step, action: BinderTransaction.StepAction, view: View
        ) {
            // The menu built by showReassignMenu holds a single item, so any item tap runs the
            // action; returning true marks the tap as handled.
            holder.showReassignMenu(button) { _ ->
                holder.handleActionClick(button, transaction, step, action)
                true
            }
        }
    }

    /**
     * True while updateButtons shows the approved or declined badge. While it is true, neither
     * updateButtons nor changeActionBtnLayoutWithInterimUi brings the processing view back, and a
     * second result timer is not started; it clears after the 3000 ms delay.
     */
    private var isResultShowing = false
    /**
     * The confirm button of a type 40 action, kept so the date picker's onSlotSelected can enable
     * it and store the chosen slot time in its tag, which onActionButtonClick later casts to Long
     * for onMeetRequestConfirmed.
     */
    private var confirmButton: Button? = null
    /**
     * Only written by setRefreshNeeded and read by isRefreshNeeded; no other method in this class
     * acts on it.
     */
    private var refreshNeeded = false
    /**
     * Real transaction behind a template, set by setRealTransactionFromTempBoard. bindContent and
     * addStepsView read its uploader and reviewer steps and its step groups when the template
     * itself does not provide them.
     */
    private var mRealTransaction: BinderTransaction? = null
    /**
     * Set when a type 40 action is clicked and cleared again if reassignment fails. While it is
     * true, bind() stops calling listener.onRetry on each pass.
     */
    private var isActionClicked = false
    /**
     * These views come from findViewById in init and are nullable, so most uses go through safe
     * calls and a layout without one of these ids just skips that part.
     */
    private val titleView: TextView?
    private val errorView: TextView?
    private val iconView: ImageView?
    private val attachmentSection: View?
    private val attachmentsLayout: LinearLayout?
    private val previewView: TextView?
    private val attachmentTitleView: TextView?
    private val noAttachmentView: TextView?
    private val uploadView: TextView?
    private val customLayout: LinearLayout
    private val fileSizeView: AppCompatTextView?
    private val stepsLayout: LinearLayout?

    init {
        // Throws a NullPointerException when no view is given; after this line view is treated as
        // non-null for every lookup below.
        view!!
        titleView = view.findViewById(ViewIds.tv_action_title)
        errorView = view.findViewById(ViewIds.tv_error_banner)
        iconView = view.findViewById(ViewIds.iv_action_icon)
        attachmentSection = view.findViewById(ViewIds.layout_attachment_section)
        attachmentsLayout = view.findViewById(ViewIds.layout_attachments)
        previewView = view.findViewById(ViewIds.tv_preview)
        attachmentTitleView = view.findViewById(ViewIds.tv_attachment_title)
        noAttachmentView = view.findViewById(ViewIds.tv_no_attachment)
        uploadView = view.findViewById(ViewIds.tv_upload)
        // Falls back to 102 when the arguments hold no workflow_preview_type. bindCover, bind,
        // bindContent, bindAmount, bindMeetingRequest and showPreviewActionButtons all branch on
        // this value.
        viewType = mFragmentArgs.getInt("workflow_preview_type", 102)
        // The preview reads model at click time, so it shows whatever transaction the holder is
        // bound to when tapped; isP2F is true only for viewType 100.
        previewView?.setOnClickListener { _ ->
            val intent = FormActivity.createIntent(
                this.context, FormType.FORM_PREVIEW, transaction = model,
                isP2F = viewType == 100
            )
            this.context.startActivity(intent)
        }
        // onUploadClick decides which uploader steps the listener receives.
        uploadView?.setOnClickListener { onUploadClick() }
        customLayout = view.findViewById(ViewIds.custom_layout)
        fileSizeView = view.findViewById(ViewIds.tv_file_size)
        // The cast throws if layout_steps is absent, unlike the nullable lookups above.
        stepsLayout = view.findViewById<View>(ViewIds.layout_steps) as LinearLayout
    }

    /**
     * Shows a banner only for a template seen with viewType 102. The message depends on whether
     * any step is still assigned to a placeholder id. Every other case leaves the banner as
     * updateBannerErrorViews left it, which is hidden.
     */
    private fun showNotStartedError() {
        Log.d(TAG, "showNotStartedError")
        if (model.isTemplate() && viewType == 102) {
            val hasRoleAssignee = model.getSteps().any { it.getAssignee().isPlaceholderId() }
            val msg = context.getString(
                if (hasRoleAssignee) StringRes.flow_not_started_pending_roles
                else StringRes.flow_not_started_and_awaiting_execution
            )
            updateErrorMessageViews(msg)
            return
        }
    }

    /**
     * Null credentials show nothing. Otherwise the content container and actions panel are hidden
     * and the wording depends on the viewer: the credential owner sees the account email with a
     * Got it link that only hides progress, a user whose settings do not report isInternal sees
     * the creator's name and email, and the rest see a generic message.
     */
    internal fun showDisconnectedCreatorError(credentials: IntegrationInfo?) {
        if (credentials != null) {
            contentContainer2?.visibility = View.GONE
            actionsPanel?.visibility = View.GONE
            if (credentials.getUserId() == MyProfileInteractorImpl.getInstance().getSettings().getUserId()) {
                val msg = context.getString(StringRes.trying_connect_again, credentials.getEmail())
                updateErrorMessageViews(msg, context.getString(StringRes.common_got_it)) {
                    callback?.hideProgress()
                }
            } else {
                if (!MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
                    // A fresh BinderEntity with only the object id is used to read members. The
                    // creator is the first filtered member whose user id equals the credential's;
                    // when none matches, ActorNames receives null.
                    val binder = BinderEntity()
                    binder.setObjectId(model.getObjectId())
                    val creator = binder.getFilteredMembers(true).firstOrNull { credentials.getUserId() == it.getUserId() }
                    val msg = context.getString(
                        StringRes.sep_connection_expired_member, ActorNames.getName(creator), credentials.getEmail()
                    )
                    updateErrorMessageViews(msg)
                    return
                }
                val msg = context.getString(StringRes.internal_error_msg_for_detail)
                updateErrorMessageViews(msg)
            }
        }
    }

    /**
     * Adds a row linking to the transaction's attachment folder. The colored span covers the last
     * name.length characters, so the formatted string is expected to end with the folder name: for
     * a name of four characters in a twelve-character text, characters 8 to 12 are colored. A null
     * folder name becomes an empty string and colors nothing.
     */
    private fun addCustomFolderView() {
        val view = LayoutInflater.from(context).inflate(LayoutRes.item_custom_folder, null)
        attachmentsLayout?.addView(view)
        val folderNameView: TextView = view.findViewById(ViewIds.tv_custom_folder_name)
        val name = model.getCustomFolderName() ?: ""
        val text = context.getString(StringRes.File_Folder_x, name)
        val spannable = SpannableString(text)
        val color = ThemeColors.getColor(folderNameView, ColorIds.colorPrimary)
        spannable.setSpan(ForegroundColorSpan(color), text.length - name.length, text.length, 0)
        folderNameView.text = spannable
        // The folder is looked up at click time; when getAttachmentFolder returns null the tap
        // does nothing.
        folderNameView.setOnClickListener { _ ->
            val binder = BinderEntity(model.getObjectId())
            val folder = model.getAttachmentFolder()
            if (folder != null) {
                context.startActivity(WorkFlowFilesActivity.createIntent(context, binder.getUserBinder(), folder))
            }
        }
    }

    /**
     * Requests a recipient view for the envelope through the file callback and opens the returned
     * URL in QuickLinkBrowser. Both outcomes hide the progress the caller showed. Error 2083 turns
     * into the disconnected-creator banner, 110001 into a dialog whose message depends on whether
     * the integration data's creator_user_id is the current user, and any other code into the
     * generic error message.
     */
    internal fun createRecipientView(credentials: IntegrationInfo, envelopeId: String, request: RecipientViewRequest) {
        callback?.downloadPreview(credentials, envelopeId, request, { response: RecipientViewResponse? ->
            Log.d(TAG, "createRecipientView: ${response?.getUrl()}")
            ProgressHelper.hide()
            // The WebApp is built with identity default and screenshot flag 1; a null response
            // passes a null URL on to the browser intent.
            val webApp = WebApp()
            webApp.setIdentity("default")
            webApp.setShowScreenshot(1)
            webApp.setUrl(response?.getUrl())
            val intent = QuickLinkBrowser.newIntent(context, webApp)
            context.startActivity(intent)
        }, { errorCode: Int, _: String? ->
            ProgressHelper.hide()
            if (errorCode != 2083) {
                if (errorCode != 110001) {
                    AndroidUtils.showErrorMessage(context)
                } else {
                    val data = model.getIntegrationData()
                    val message = if (TextUtils.equals(
                            data?.optString("creator_user_id"),
                            MyProfileInteractorImpl.getInstance().getSettings().getUserId()
                        )
                    ) {
                        context.getString(StringRes.Integration_Expired_msg)
                    } else {
                        context.getString(StringRes.Integration_Expired_msg_client)
                    }
                    AndroidUtils.showCustomDialog(
                        context, context.getString(StringRes.Integration_Expired), message,
                        context.getString(StringRes.common_ok), null, null, null, true
                    )
                }
            } else {
                showDisconnectedCreatorError(credentials)
            }
        })
    }

    /**
     * Adds one integration document row to itemsContainer, with a dash as its info text. Tapping
     * shows progress and calls openFile with the credentials; success only hides progress, error
     * 2083 switches to the disconnected-creator banner and other codes show the generic message.
     * The thumbnail is loaded by the callback from the envelope and template ids.
     */
    private fun addDocuSignDocumentView(
        document: DocumentTemplate.Document,
        envelopeId: String,
        templateId: String,
        credentials: IntegrationInfo
    ) {
        val view = LayoutInflater.from(context).inflate(LayoutRes.item_attachment_file, null)
        itemsContainer.addView(view)
        val nameView = view.findViewById<TextView>(ViewIds.tv_file_name)
        val infoView = view.findViewById<TextView>(ViewIds.tv_file_info)
        val thumbView = view.findViewById<ImageView>(ViewIds.iv_thumbnail)
        infoView.visibility = View.VISIBLE
        infoView.text = "-"
        nameView.text = document.name
        view.setOnClickListener { _ ->
            ProgressHelper.show(context)
            callback?.openFile(credentials, {
                ProgressHelper.hide()
            }, { errorCode: Int, _: String? ->
                ProgressHelper.hide()
                if (errorCode == 2083) {
                    showDisconnectedCreatorError(credentials)
                } else {
                    AndroidUtils.showErrorMessage(context)
                }
            })
        }
        callback?.loadThumbnail(credentials, envelopeId, templateId, document, 1, thumbView)
    }

    /**
     * True only for type 75 when DocuSignClient reports no linked account and the integration
     * data's user id is the current user, so only the credential owner counts as disconnected. A
     * null model or missing integration data gives false.
     */
    private fun isDisconnectedForCreator(): Boolean {
        val transaction = model
        if (transaction != null && transaction.getType() == 75 && !DocuSignClient.isLinked()) {
            val data = model.getIntegrationData()
            if (data != null && IntegrationInfo(data).getUserId() == MyProfileInteractorImpl.getInstance().getSettings().getUserId()) {
                return true
            }
        }
        return false
    }

    /**
     * Opens AcknowledgeReviewFragment in a stack activity with a parcel-wrapped copy of the model
     * and the fromOverview flag. When a step is selected, the read history kept in its custom data
     * for its assignee is passed under extra_is_acknowledge_read_attachments; an empty history is
     * left out.
     */
    private fun openAcknowledgeAttachments() {
        val bundle = Bundle()
        val vo = BinderTransactionVO()
        vo.copyFrom(model)
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo))
        bundle.putBoolean("extra_is_from_transaction_overview", fromOverview)
        val step = selectedStep
        if (step != null) {
            val customData = step.getCustomData()
            val userId: String = selectedStep.getAssignee().getUserId()
            val readAttachments = MeetJsonUtils.getReadHistory(customData, userId)
            if (readAttachments.isNotEmpty()) {
                bundle.putString("extra_is_acknowledge_read_attachments", readAttachments)
            }
        }
        UiUtils.startStackActivity(context, MXStackActivity::class.java, AcknowledgeReviewFragment::class.java.name, bundle)
    }

    /**
     * This path only calls listener.onDismissed; no action is submitted from this method.
     */
    private fun acknowledge() {
        listener?.onDismissed()
    }

    /**
     * Builds disabled buttons that show a template's actions without letting them run. For type 75
     * nothing is added when, under viewType 102, the first step has type 100 and an assignable
     * assignee, or, under any other view type, no step has type 0. Types 10 to 79 each get their
     * own labels, type 30 adds a disabled more button when there are several steps, and types 77
     * and 78 take labels from the first step's actions.
     */
    private fun showPreviewActionButtons() {
        var horizontal = true
        if (model != null && model.getType() == 75) {
            val steps = model.getSteps()
            if (viewType == 102) {
                if (steps != null && steps.isNotEmpty()) {
                    val step = steps[0]
                    if (step.getType() == 100 && StepRowViews.isAssignable(step.getAssignee())) {
                        return
                    }
                }
            } else {
                if (steps.none { it.getType() == 0 }) {
                    return
                }
            }
        }
        actionsPanel?.visibility = View.VISIBLE
        actionButtons?.visibility = View.VISIBLE
        actionButtons?.removeAllViews()
        // One params object gives each button equal weight and 8 dp side margins, so buttons split
        // the row evenly.
        val margin = UiUtils.dpToPx(ResourceUtil.getAppContext(), 8.0f)
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        params.setMargins(margin, 0, margin, 0)
        when (model.getType()) {
            10 -> {
                val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                button.isEnabled = false
                button.setText(StringRes.Approve)
                actionButtons.addView(view)
                button.layoutParams = params
            }
            20 -> {
                val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                button.isEnabled = false
                val steps = model.getSteps()
                if (steps.isNotEmpty()) {
                    // The label follows forceRead of the first step's first action; an empty step
                    // list or action list falls back to the plain Acknowledge label.
                    val actions = model.getSteps()[0].getActions()
                    if (actions.isNotEmpty()) {
                        if (model.getSteps()[0].getActions()[0].forceRead) {
                            button.setText(StringRes.Acknowledge_after_reading)
                        } else {
                            button.setText(StringRes.Acknowledge)
                        }
                    } else {
                        button.setText(StringRes.Acknowledge)
                    }
                } else {
                    button.setText(StringRes.Acknowledge)
                }
                button.layoutParams = params
                actionButtons.addView(view)
            }
            30 -> {
                val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                button.isEnabled = false
                button.setText(StringRes.Upload)
                button.layoutParams = params
                actionButtons.addView(view)
                if (model.getSteps().size > 1) {
                    val moreView = LayoutInflater.from(context).inflate(LayoutRes.btn_action_more, null, false)
                    val moreButton: View? = moreView.findViewById<Button>(ViewIds.btn_action_more)
                    moreButton?.isEnabled = false
                    actionButtons.addView(moreView)
                }
            }
            40 -> {
                val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                button.isEnabled = false
                button.setText(StringRes.Confirm)
                actionButtons.addView(view)
                button.layoutParams = params
            }
            50 -> {
                val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                button.isEnabled = false
                button.setText(StringRes.Fill_Form)
                button.layoutParams = params
                actionButtons.addView(view)
            }
            75 -> {
                val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                button.isEnabled = false
                button.setText(StringRes.Sign)
                button.layoutParams = params
                actionButtons.addView(view)
            }
            77 -> {
                if (model.getSteps().isNotEmpty()) {
                    for (action in model.getSteps()[0].getActions()) {
                        if (action.type == "ACTION_TYPE_LAUNCH") {
                            val button = createActionButton(true, false)
                            button.text = action.text
                            actionButtons.addView(button)
                        }
                    }
                }
            }
            78 -> {
                // The Jumio subtype shows one Start Verification button; other type 78 subtypes
                // show one disabled button per action of the first step.
                if (model.getSubType() == "Jumio") {
                    val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                    val button = view.findViewById<Button>(ViewIds.btn_action)
                    button.isEnabled = false
                    button.setText(StringRes.Start_Verification)
                    actionButtons.addView(view)
                    button.layoutParams = params
                } else if (model.getSteps().isNotEmpty()) {
                    // More than two actions stack vertically at full width with margins on all
                    // sides; up to two share the row at equal width.
                    if (model.getSteps()[0].getActions().size > 2) {
                        horizontal = false
                    }
                    actionButtons.orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    for (action in model.getSteps()[0].getActions()) {
                        val layout = if (TextUtils.equals(action.style, "branding")) LayoutRes.btn_action_primary else LayoutRes.btn_action_secondary
                        val view = LayoutInflater.from(context).inflate(layout, null, false)
                        val button = view.findViewById<Button>(ViewIds.btn_action)
                        val buttonMargin = UiUtils.dpToPx(ResourceUtil.getAppContext(), 8.0f)
                        val buttonParams: ViewGroup.MarginLayoutParams
                        if (horizontal) {
                            buttonParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                            buttonParams.setMargins(buttonMargin, 0, buttonMargin, 0)
                        } else {
                            buttonParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            buttonParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin)
                        }
                        button.layoutParams = buttonParams
                        button.isEnabled = false
                        button.tag = action
                        button.text = action.text
                        actionButtons.addView(view)
                    }
                }
            }
            79 -> {
                val view = LayoutInflater.from(context).inflate(LayoutRes.btn_action_primary, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                button.isEnabled = false
                button.setText(StringRes.Done)
                actionButtons.addView(view)
                button.layoutParams = params
            }
        }
    }

    /**
     * Runs on the RESPONSE_ERROR_CENTRAL_OAUTH2 code and returns early without credentials. For
     * the credential owner it first tries openFile: success shows the banner with a Retry link
     * that emits a start event, error 2083 shows it with Got it, and other errors show nothing. A
     * user whose settings report isInternal sees a message naming the owner; anyone else goes
     * through showErrorForInternal with Retry.
     */
    private fun showErrorForDocuSignCreatorAuthError() {
        Log.d(TAG, "showErrorForDocuSignCreatorAuthError start")
        val credentials = getDocuSignCredentials() ?: return
        val binder = BinderEntity()
        binder.setObjectId(model.getObjectId())
        val user = binder.getFilteredMembers(true).firstOrNull { credentials.getUserId() == it.getUserId() }
        contentContainer2?.visibility = View.GONE
        actionsPanel?.visibility = View.GONE
        if (credentials.getUserId() == MyProfileInteractorImpl.getInstance().getSettings().getUserId()) {
            val msg = context.getString(StringRes.DocuSign_creator_auth_error_msg, credentials.getEmail())
            getDocuSignCredentials()
            callback?.openFile(getDocuSignCredentials()!!, {
                updateErrorMessageViews(msg, context.getString(StringRes.Retry)) {
                    retryActionForDocuSign()
                }
            }, { errorCode: Int, _: String? ->
                if (errorCode == 2083) {
                    updateErrorMessageViews(msg, context.getString(StringRes.common_got_it)) {
                        callback?.hideProgress()
                    }
                }
            })
            return
        }
        if (MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
            val msg = context.getString(StringRes.DocuSign_auth_error_msg_internal, ActorNames.getName(user))
            updateErrorMessageViews(msg)
            return
        }
        showErrorForInternal(user, credentials, true)
    }

    /**
     * Called from showErrorForDocuSignCreatorAuthError for users who are neither the credential
     * owner nor flagged isInternal. The message names the owner and the account email; with
     * hasRetry false no link text is passed, so the retry lambda is never attached to a span.
     */
    private fun showErrorForInternal(user: BoardUser?, credentials: IntegrationInfo, hasRetry: Boolean) {
        Log.d(TAG, "showErrorForDocuSignCreatorAuthError showErrorForInternal hasRetry = $hasRetry")
        val msg = context.getString(StringRes.DocuSign_auth_error_msg, ActorNames.getName(user), credentials.getEmail())
        updateErrorMessageViews(msg, if (hasRetry) context.getString(StringRes.Retry) else null) {
            retryActionForDocuSign()
        }
    }

    /**
     * Hides content and actions and builds the banner from the label HandlerRegistry gives for
     * this type and subtype, plus the transaction's display id. The creator gets a Got it link
     * that reports reconnection through integrationCallback; other users get a plain message whose
     * wording depends on isInternal, with the app name used twice in the member variant.
     */
    private fun showErrorForIntegrationAppsDisconnected() {
        Log.d(TAG, "showErrorForIntegrationAppsDisconnected")
        contentContainer2?.visibility = View.GONE
        actionsPanel?.visibility = View.GONE
        val appName = HandlerRegistry.handlerForType(model.getType())
            .createDetails(context, model.getSubType()).withTransaction(model).label
        val account = model.displayId
        if (model.creatorUserId == MyProfileInteractorImpl.getInstance().getSettings().getUserId()) {
            val msg = context.getString(StringRes.integration_disconnected_msg, appName, account)
            updateErrorMessageViews(msg, context.getString(StringRes.common_got_it)) {
                integrationCallback?.doIntegrationAppReconnected()
            }
        } else if (MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
            val msg = context.getString(StringRes.integration_internal_error_msg_for_detail)
            updateErrorMessageViews(msg)
        } else {
            val msg = context.getString(
                StringRes.integration_disconnected_msg_for_member,
                appName, model.creatorUserName, appName, account
            )
            updateErrorMessageViews(msg)
        }
    }

    /**
     * Shows the banner and, when buttonText is non-empty, appends it after a space and turns that
     * part into a colored clickable span running action. The text is compiled as a pattern and the
     * last match wins: for the message Retry failed with button Retry, the text Retry failed Retry
     * gets the span on characters 13 to 18, not on the first word. LinkMovementMethod is what lets
     * the span receive taps.
     */
    private fun updateErrorMessageViews(msg: String, buttonText: String? = null, action: (() -> Unit)? = null) {
        Log.d(TAG, "updateErrorMessageViews msg = $msg buttonText = ${buttonText ?: ""}")
        val view = errorView
        if (view != null) {
            var start = 0
            view.visibility = View.VISIBLE
            var text = msg
            if (!buttonText.isNullOrEmpty()) {
                text = String.format("%s %s", msg, buttonText)
            }
            if (!buttonText.isNullOrEmpty()) {
                val matcher = Pattern.compile(buttonText).matcher(text)
                val builder = SpannableStringBuilder().append(text)
                var end = 0
                while (matcher.find()) {
                    start = matcher.start()
                    end = matcher.end()
                }
                builder.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        action?.invoke()
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(
                    ForegroundColorSpan(ThemeColors.getColor(view, ColorIds.colorPrimary)),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                view.movementMethod = LinkMovementMethod.getInstance()
                view.text = builder
            } else {
                view.text = text
            }
        }
    }

    /**
     * Shows the attachments container only when a reference exists and relabels it for type 75,
     * then rebuilds group with one unlabelled row per reference through addLinkedItem.
     */
    private fun showSupportFiles(references: List<BinderEntity>, group: ViewGroup) {
        Log.d(TAG, "showSupportFiles: ")
        if (references.isNotEmpty()) {
            contentContainer2.visibility = View.VISIBLE
            if (model.getType() == 75) {
                val label = contentContainer2?.findViewById<AppCompatTextView>(ViewIds.label_attachments)
                label?.text = context.getString(StringRes.transaction_docusign_attachment_label)
            }
        } else {
            contentContainer2.visibility = View.GONE
        }
        group.removeAllViews()
        if (references.isNotEmpty()) {
            for (reference in references) {
                addLinkedItem(reference, group, null)
            }
        }
    }

    /**
     * Adds one titled group of step rows to stepsLayout; an empty list adds nothing, so a
     * transaction without uploader or reviewer steps gets no header for them. The progress text is
     * picked in order: status 40 or 50 reads Canceled, 30 Completed, then isSelected reads
     * Canceled, isExpanded Skipped, an uploader group with all steps finished Completed, and
     * otherwise a count such as 2/5 for two finished of five.
     */
    private fun addStepsView(
        steps: List<BinderTransaction.Step>,
        groupType: AssigneeType,
        highlightCurrent: Boolean = true
    ) {
        if (steps.isEmpty()) {
            return
        }
        val view = LayoutInflater.from(context).inflate(LayoutRes.layout_step_group, null, false)
        val processInfoView: TextView = view.findViewById(ViewIds.tv_process_info)
        val completionTypeView: TextView = view.findViewById(ViewIds.tv_completion_type)
        val progressView: TextView = view.findViewById(ViewIds.progress_count)
        val container: LinearLayout = view.findViewById(ViewIds.step_container)
        when (groupType) {
            AssigneeType.NORMAL -> processInfoView.text = context.getString(StringRes.Process)
            AssigneeType.UPLOADER -> processInfoView.text = context.getString(StringRes.Upload_files)
            AssigneeType.REVIEWER -> processInfoView.text = context.getString(StringRes.Review_files)
        }
        val completedCount = steps.filter { it.isFinished() }.size
        val total = steps.size
        val status = model.getStatus()
        val progressText: String
        val color: Int
        if (status == 40 || status == 50) {
            progressText = context.getString(StringRes.Canceled)
            color = context.resources.getColor(ColorRes.color_canceled)
        } else if (status == 30) {
            progressText = context.getString(StringRes.Completed)
            color = context.resources.getColor(ColorRes.color_completed)
        } else if (isSelected()) {
            progressText = context.getString(StringRes.Canceled)
            color = context.resources.getColor(ColorRes.color_canceled)
        } else if (isExpanded()) {
            progressText = context.getString(StringRes.Skipped)
            color = ThemeColors.getColor(progressView, ColorIds.colorTextSecondary)
        } else if (groupType == AssigneeType.UPLOADER && completedCount == total) {
            progressText = context.getString(StringRes.Completed)
            color = context.resources.getColor(ColorRes.color_completed)
        } else {
            color = ThemeColors.getColor(progressView, ColorIds.colorTextSecondary)
            progressText = "$completedCount/$total"
        }
        progressView.setTextColor(color)
        progressView.text = progressText
        // The first unfinished step sets the order number to highlight; with highlightCurrent
        // false, or when every step is finished, -1 is passed instead.
        val currentStep = steps.firstOrNull { !it.isFinished() }
        val currentOrder = currentStep?.getOrderNumber() ?: -1
        val highlightOrder = if (!highlightCurrent) -1 else currentOrder
        // groupIndex counts runs of equal order numbers in list order: orders 1, 1, 2 give indexes
        // 1, 1, 2 with singleGroup false, and orders 3, 3 give 1, 1 with singleGroup true. Steps
        // are expected to arrive grouped by order, since a repeated order after a different one
        // starts a new index.
        val singleGroup = steps.groupBy { it.getOrderNumber() }.size == 1
        container.removeAllViews()
        var lastOrder = Int.MIN_VALUE
        var groupIndex = 0
        for (step in steps) {
            if (step.getOrderNumber() != lastOrder) {
                groupIndex++
                lastOrder = step.getOrderNumber()
            }
            StepRowViews.bindStepView(context, container, model, highlightOrder, groupIndex, singleGroup, step, this, listener)
        }
        // The completion-type label is considered only for groups of more than one step. A
        // template reads the step group from mRealTransaction, matching the group id of the first
        // real step of this group type; a live transaction reads its own groups. When no group is
        // found the label keeps its inflated visibility.
        if (steps.size > 1) {
            val stepGroup: BinderTransaction.StepGroup? = if (model.isTemplate() && mRealTransaction != null) {
                val realSteps: List<BinderTransaction.Step> = when (groupType) {
                    AssigneeType.NORMAL -> mRealTransaction!!.getSteps()
                    AssigneeType.UPLOADER -> mRealTransaction!!.getUploaderSteps()
                    AssigneeType.REVIEWER -> mRealTransaction!!.getReviewerSteps()
                }
                if (realSteps.isNotEmpty()) {
                    mRealTransaction!!.getStepGroups().firstOrNull { it.getGroupId() == realSteps[0].getStepGroupId() }
                } else {
                    null
                }
            } else if (!model.isTemplate() && steps.isNotEmpty()) {
                model.getStepGroups().firstOrNull { it.getGroupId() == steps[0].getStepGroupId() }
            } else {
                null
            }
            if (stepGroup != null) {
                val description = StepRowViews.getAssigneeLabel(
                    context, model.getType(), stepGroup.getCompletionType(), groupType
                )
                if (!description.isNullOrEmpty()) {
                    completionTypeView.visibility = View.VISIBLE
                    completionTypeView.text = description
                } else {
                    completionTypeView.visibility = View.GONE
                }
            }
        }
        stepsLayout?.addView(view)
    }

    /**
     * Runs the chosen action after reassignment and preparation, branching on the transaction
     * type. The option integers handed to actionListener differ by branch, such as 30 for a type
     * 10 decline and 20 otherwise, or 50 for a type 79 reopen. Branches that set actionInProgress
     * and selectedStep also start the button animation, which updateButtons later replaces with a
     * result.
     */
    private fun onActionButtonClick(
        button: Button,
        transaction: BinderTransaction,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction
    ) {
        when (model.getType()) {
            10 -> {
                actionInProgress = true
                selectedStep = step
                changeActionBtnLayoutWithInterimUi(button, false)
                val option = if (action.type == "ACTION_TYPE_DECLINE") 30 else 20
                actionListener?.onActionError(step, action, option, null, null)
            }
            20 -> {
                // selectedStep, selectedAction and selectedView are saved so retryAction and
                // onItemsChanged can later submit this acknowledgement together with the read
                // history.
                selectedStep = step
                selectedAction = action
                selectedView = button
                // Expects the step to have at least one action. Forced reading opens the review
                // screen only when the transaction has references; without references, or without
                // forceRead, it acknowledges directly.
                if (step.getActions()[0].forceRead) {
                    if (transaction.getReferences(null).isNotEmpty()) {
                        openAcknowledgeAttachments()
                        return
                    }
                }
                acknowledge()
            }
            30 -> {
                // The more button submits with option 20 regardless of action type; upload opens
                // the upload screen, reopen sends the uploader steps through onStepsUpdated, and
                // confirm submits with option 20, the last two behind the processing animation.
                if (button.id == ViewIds.btn_action_more) {
                    actionListener?.onActionError(step, action, 20, null, null)
                } else if (action.type == "ACTION_TYPE_UPLOAD") {
                    openUploadFiles(step, action)
                } else if (action.type == "ACTION_TYPE_REOPEN") {
                    actionInProgress = true
                    selectedStep = step
                    changeActionBtnLayoutWithInterimUi(button, false)
                    actionListener?.onStepsUpdated(transaction.getUploaderSteps(), step, action)
                } else if (action.type == "ACTION_TYPE_CONFIRM") {
                    actionInProgress = true
                    selectedStep = step
                    changeActionBtnLayoutWithInterimUi(button, false)
                    actionListener?.onActionError(step, action, 20, null, null)
                }
            }
            40 -> {
                if (action.type == "ACTION_TYPE_CONFIRM") {
                    // The tag holds the slot time stored by the date picker's onSlotSelected; the
                    // confirm button stays disabled until a slot is chosen, so the tag is set by
                    // then.
                    meetRequestCallback?.onMeetRequestConfirmed(button.tag as Long)
                }
            }
            50 -> {
                if (action.type == "ACTION_TYPE_FILL_FORM") {
                    // prepareAction runs a second time here; either outcome opens form filling, so
                    // a failed preparation does not block the form.
                    prepareAction(model.getType(), object : Callback<Void> {
                        override fun onError(errorCode: Int, message: String?) {
                            openFormFilling(transaction)
                        }

                        override fun onCompleted(result: Void?) {
                            openFormFilling(transaction)
                        }
                    })
                }
            }
            75 -> {
                if (action.type == "ACTION_TYPE_SIGN") {
                    // Without network the tap is dropped after logging. Otherwise the credentials
                    // are opened first and, on success, a recipient view is requested for the
                    // data's envelope_id; createRecipientView hides the progress shown here.
                    if (!AndroidUtils.checkNetworkAvailable(context)) {
                        Log.d(TAG, "TRANSACTION_TYPE_DOCUSIGN, network unavailable")
                        return
                    }
                    val data = transaction.getIntegrationData()
                    if (data != null) {
                        ProgressHelper.show(context)
                        val credentials = IntegrationInfo(data)
                        callback?.openFile(credentials, {
                            val request = RecipientViewRequest()
                            createRecipientView(credentials, data.optString("envelope_id"), request)
                        }, { errorCode: Int, _: String? ->
                            ProgressHelper.hide()
                            if (errorCode == 2083) {
                                showDisconnectedCreatorError(credentials)
                            } else {
                                AndroidUtils.showErrorMessage(context)
                            }
                        })
                    }
                }
            }
            77 -> {
                if (action.type == "ACTION_TYPE_LAUNCH") {
                    val assignee: User2 = step.getAssignee()
                    // Without a workflow step, sequence is null and toString turns it into the
                    // text null. MeetJsonUtils combines the transaction's custom data with these
                    // launch parameters into the payload; option is 20 with several steps and -1
                    // with one.
                    val sequence: Long? = if (transaction.getWorkflowStep() != null) transaction.getWorkflowStep().getSequence() else null
                    val timestamp = transaction.getUpdatedTime()
                    val params = LaunchParams(
                        transaction.getCustomFolderNameOrDefault(),
                        transaction.getObjectRef().getClientUuid(),
                        transaction.getObjectRef().getEmailAddress(),
                        sequence.toString(),
                        assignee.getUniqueId(),
                        assignee.getFirstName(),
                        assignee.getLastName(),
                        assignee.getEmail(),
                        assignee.getPhoneNumber(),
                        assignee.getTitle(),
                        timestamp.toString()
                    )
                    val payload = MeetJsonUtils.parseWebAppConfig(transaction.getCustomData(), params)
                    val option = if (transaction.getSteps().size > 1) 20 else -1
                    actionListener?.onActionResult(step, action, option, payload)
                } else if (action.type == "ACTION_TYPE_COMPLETE") {
                    actionListener?.onActionError(step, action, 20, null, null)
                }
            }
            78 -> {
                Log.d(TAG, "onActionButtonClick: from integration")
                val payload = transaction.getIntegrationData()
                // The submission reads the integration data and subtype when it runs. The Jumio
                // subtype first asks for confirmation in a dialog whose neutral button opens the
                // provider's privacy policy in a browser; any other subtype submits at once.
                val openUrl = {
                    integrationCallback?.submitStepAction(payload!!, model.getSubType(), step, action)
                }
                if (transaction.getSubType() != "Jumio") {
                    openUrl()
                    return
                }
                AlertDialogBuilder(context).setMessage(StringRes.launch_jumio_url_message)
                    .setPositiveButton(StringRes.jumio_open_jumio) { _, _ -> openUrl() }
                    .setNegativeButton(StringRes.common_cancel, null)
                    .setNeutralButton(StringRes.transaction_jumio_privacy_title) { _, _ ->
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.jumio.com/legal-information/privacy-policy/jumio-corp-privacy-policy-for-online-services/")
                            )
                        )
                    }.show()
            }
            79 -> {
                actionInProgress = true
                selectedStep = step
                changeActionBtnLayoutWithInterimUi(button, false)
                val option = if (action.type == "ACTION_TYPE_REOPEN") 50 else 20
                actionListener?.onActionError(step, action, option, null, null)
            }
        }
    }

    /**
     * Chooses the steps handed to listener.onTransactionsLoaded. All uploader steps go through
     * only when they share one order number and the uploader step group has completion type 10;
     * otherwise only the first finished uploader step of the current user is passed, or an empty
     * list. Two uploader steps with orders 1 and 2, for example, count as two orders and take the
     * single-step path.
     */
    private fun onUploadClick() {
        val uploaderSteps = model.getUploaderSteps().distinctBy { it.getOrderNumber() }
        val stepGroup = model.findStepGroupForAssignee(AssigneeType.UPLOADER)
        val steps: List<BinderTransaction.Step> = if (uploaderSteps.size != 1 || stepGroup == null || stepGroup.getCompletionType() != 10) {
            val step = model.getUploaderSteps().firstOrNull { it.isFinished() && it.getAssignee().isMe() }
            if (step != null) listOf(step) else emptyList()
        } else {
            model.getUploaderSteps()
        }
        listener?.onTransactionsLoaded(steps)
    }

    /**
     * onActionButtonClick runs after prepareAction whether preparation succeeds or fails, so a
     * preparation error never blocks the tap.
     */
    private fun clickAfterPrepare(
        button: Button,
        transaction: BinderTransaction,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction
    ) {
        prepareAction(model.getType(), object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                onActionButtonClick(button, transaction, step, action)
            }

            override fun onCompleted(result: Void?) {
                onActionButtonClick(button, transaction, step, action)
            }
        })
    }

    /**
     * Reached from the form response row that bindLinkedItems builds for a type 50 action at
     * status 30.
     */
    private fun openFormResponse() {
        val intent = FormActivity.createIntent(context, FormType.RESPONSE, transaction = model)
        context.startActivity(intent)
    }

    /**
     * Forwards to callback.emitStartEvent; the flag is false from the generic DocuSign error
     * banner and true from the auth-error retries.
     */
    private fun retryActionForDocuSign(retry: Boolean = true) {
        Log.d(TAG, "retryActionForDocuSign")
        callback?.emitStartEvent(retry)
    }

    /**
     * Inflates a primary or secondary button layout and returns the button found in it, given
     * equal-weight params with 8 dp side margins and the requested enabled state.
     */
    private fun createActionButton(primary: Boolean, enabled: Boolean): Button {
        val layout = if (primary) LayoutRes.btn_action_primary else LayoutRes.btn_action_secondary
        val button: Button = LayoutInflater.from(context).inflate(layout, null, false).findViewById(ViewIds.btn_action)
        val margin = UiUtils.dpToPx(ResourceUtil.getAppContext(), 8.0f)
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        params.setMargins(margin, 0, margin, 0)
        button.layoutParams = params
        button.isEnabled = enabled
        return button
    }

    /**
     * Types 75 and 77 need no preparation and complete at once on the calling thread. All other
     * types hand the callback to actionListener.onCallback; with no actionListener the callback
     * never runs and the tap ends there.
     */
    private fun prepareAction(type: Int, callback: Callback<Void>) {
        if (type != 75 && type != 77) {
            actionListener?.onCallback(callback)
        } else {
            callback.onCompleted(null)
        }
    }

    /**
     * The popup holds a single Reassign to me item; the given listener decides what tapping it
     * does.
     */
    private fun showReassignMenu(anchor: View, listener: PopupMenu.OnMenuItemClickListener) {
        val popupMenu = PopupMenu(context, anchor)
        popupMenu.menu.add(StringRes.Reassign_to_me)
        popupMenu.setOnMenuItemClickListener(listener)
        popupMenu.show()
    }

    /**
     * With immediate true the buttons hide and the processing view starts at once. Otherwise the
     * tapped button widens over 500 ms from its width to twice its width plus 8 dp, so 200 px at
     * density 2 grows to 432 px, and at the end the buttons hide, the button gets equal-weight
     * params back and processing starts. Processing stays hidden while a result badge is showing.
     */
    private fun changeActionBtnLayoutWithInterimUi(view: View, immediate: Boolean) {
        if (immediate) {
            actionButtons.visibility = View.GONE
            if (!isResultShowing) {
                processingView.visibility = View.VISIBLE
                processingView.startAnimation()
            }
        } else {
            val margin = UiUtils.dpToPx(ResourceUtil.getAppContext(), 8.0f)
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
            params.setMargins(margin, 0, margin, 0)
            val width = view.width + UiUtils.dpToPx(ResourceUtil.getAppContext(), 8.0f)
            val animator = ValueAnimator.ofInt(view.width, width * 2)
            animator.duration = 500L
            animator.addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Int
                view.layoutParams.width = value
                view.requestLayout()
            }
            animator.start()
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    actionButtons.visibility = View.GONE
                    view.layoutParams = params
                    if (!isResultShowing) {
                        processingView.visibility = View.VISIBLE
                        processingView.startAnimation()
                    }
                }
            })
        }
    }

    // Team steps are reassigned to the current user before the action runs.
    private fun reassignIfNeeded(
        button: Button,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction,
        callback: Callback<Void>
    ) {
        // Reassignment runs only for a team assignee when the step is unlocked or the more button
        // was tapped, and never for type 50 or a reopen action; in all other cases the callback
        // completes at once. A failure reported by onStepDone reaches handleActionClick's onError,
        // which logs and clears isActionClicked.
        if (step.getAssignee().isTeam() && (!TransactionSteps.isStepLocked(step) || button.id == ViewIds.btn_action_more) &&
            model.getType() != 50 && action.type != "ACTION_TYPE_REOPEN"
        ) {
            actionListener.onStepDone(step, callback)
        } else {
            callback.onCompleted(null)
        }
    }

    /**
     * Opens FileRequestUploadFilesFragment with a parcel-wrapped copy of the model, the custom
     * folder name or its default as destination, the step sequence and the action id;
     * arg_show_all_file follows StepRowViews.isSingleUploaderOnly.
     */
    private fun openUploadFiles(step: BinderTransaction.Step, action: BinderTransaction.StepAction) {
        val bundle = Bundle()
        val vo = BinderTransactionVO()
        vo.copyFrom(model)
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo))
        bundle.putString("dest_binder_id", model.getCustomFolderNameOrDefault())
        bundle.putLong("step.sequence", step.getSequence())
        bundle.putString("action.mId", action.id)
        bundle.putBoolean("arg_show_all_file", StepRowViews.isSingleUploaderOnly(model))
        UiUtils.startStackActivity(context, MXStackActivity::class.java, FileRequestUploadFilesFragment::class.java.name, bundle)
    }

    private fun openFormFilling(transaction: BinderTransaction) {
        val intent = FormActivity.createIntent(context, FormType.FORM_FILLING, transaction = transaction)
        context.startActivity(intent)
    }

    /**
     * A null binder does nothing. Without a meet id the details page opens directly; with one, the
     * binder is loaded first and the page opens on completion, while a load error only shows the
     * generic message.
     */
    private fun openMeet(binder: UserBinder?) {
        if (binder != null) {
            if (TextUtils.isEmpty(binder.getMeetId())) {
                MeetUtils.openMeetDetailsPage(context, binder)
            } else {
                val interactor: BinderInteractor = BinderInteractorImpl()
                interactor.loadUserBinder(binder, object : Callback<SyncState> {
                    override fun onCompleted(result: SyncState?) {
                        MeetUtils.openMeetDetailsPage(context, binder)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.d(TAG, "loadBinder onError $errorCode - $message")
                        AndroidUtils.showErrorMessage(context)
                    }
                })
            }
        }
    }

    /**
     * Rebuilds customLayout for a type 40 request; for any other type the layout is cleared and
     * left visible but empty. Status 10 shows participants, duration and the slot picker, status
     * 30 shows expired text, an invalid card or the booked meet card, and other statuses add
     * nothing. keepSelection true keeps the picker's current selection across rebinds.
     */
    fun bindMeetingRequest(
        settings: CreateMeetRequest?,
        availabilities: List<MrAvailability>?,
        binder: UserBinder?,
        isExpired: Boolean,
        isInvalid: Boolean,
        participants: List<ContactInfo<*>>?,
        keepSelection: Boolean
    ) {
        customLayout.removeAllViews()
        customLayout.visibility = View.VISIBLE
        val hasMyStep = model.getSteps().any { StepRowViews.isAssignable(it.getAssignee()) }
        if (model.getType() != 40) {
            return
        }
        if (model.getStatus() == 10) {
            val view = LayoutInflater.from(context).inflate(LayoutRes.layout_meet_request_pick, null)
            customLayout.addView(view)
            val datePicker = view.findViewById<MrDatePickerView?>(ViewIds.date_picker)
            val durationView = view.findViewById<TextView>(ViewIds.tv_duration)
            val participantCountView = view.findViewById<TextView>(ViewIds.tv_participant_count)
            val coverView = view.findViewById<MXCoverView>(ViewIds.cover_participants)
            val pickerTitleView = view.findViewById<View?>(ViewIds.tv_pick_time_title)
            val dividerView = view.findViewById<View?>(ViewIds.divider)
            val covers = ArrayList<EntityBase>()
            // Each participant adds one cover: a User2 or UserTeam target as itself, any other
            // target as an empty User2, so the grid keeps one cover per participant.
            if (participants != null) {
                for (item in participants) {
                    if (item.getTarget() is User2) {
                        covers.add(item.getTarget() as User2)
                        continue
                    }
                    if (item.getTarget() is UserTeam) {
                        covers.add(item.getTarget() as UserTeam)
                        continue
                    }
                    covers.add(User2())
                }
            }
            CoverViews.showMemberGrid(coverView, covers)
            itemView.findViewById<View>(ViewIds.layout_participants).setOnClickListener {
                meetRequestCallback?.setItems(participants)
            }
            val count = participants?.size ?: 0
            if (settings != null) {
                // The duration is divided by 60 and by 1000 for the minutes label, so 1,800,000
                // shows 30. Duration and count labels are set only when settings exist.
                durationView.text = context.getString(StringRes.meeting_duration_x_min, settings.duration / 60 / 1000)
                participantCountView.text = ResourceUtil.getQuantityString(PluralRes.participants_count, count, count)
            }
            // Picking is refused for a flow step when the flow's effective status is not 10, the
            // model is a template or the step is expanded; otherwise the current user needs an
            // assignable step. viewType 100 and 101 show the picker regardless.
            val canPick = if (model.getWorkflowStep() != null && (getEffectiveStatus() != 10 || model.isTemplate() || isExpanded())) false else hasMyStep
            if (viewType == 100 || viewType == 101 || canPick) {
                pickerTitleView?.visibility = View.VISIBLE
                dividerView?.visibility = View.VISIBLE
                if (datePicker != null) {
                    // Requires the hosting activity to be a FragmentActivity; the cast throws
                    // otherwise.
                    datePicker.fragmentManager = (activity as FragmentActivity).supportFragmentManager
                    datePicker.visibility = View.GONE
                    datePicker.mListener = object : MrDatePickerView.Listener {
                        override fun onSlotSelected(time: Long) {
                            // Each selection change re-evaluates the confirm button: enabled only
                            // with a non-empty selection while the holder is clickable.
                            confirmButton?.isEnabled = !datePicker.selectionTracker.getSelection().isEmpty() && clickable
                            confirmButton?.tag = time
                        }

                        override fun onRetry() {
                            listener?.onRetry()
                        }
                    }
                    datePicker.availabilities = availabilities
                    if (!keepSelection) {
                        datePicker.selectionTracker.clearSelection()
                    }
                    datePicker.selectable = true
                    datePicker.visibility = View.VISIBLE
                    if (viewType == 100) {
                        val text = context.getString(StringRes.available_when_the_roles_are_assigned_)
                        datePicker.setNoSlotsText(text)
                    }
                }
            } else {
                datePicker?.visibility = View.GONE
                pickerTitleView?.visibility = View.GONE
                dividerView?.visibility = View.GONE
            }
        } else if (model.getStatus() == 30) {
            if (isExpired) {
                errorView?.visibility = View.VISIBLE
                errorView?.text = context.getString(StringRes.meeting_request_expired)
                customLayout.visibility = View.GONE
                return
            }
            if (isInvalid) {
                val view = LayoutInflater.from(context).inflate(LayoutRes.layout_meet_request_invalid, null)
                customLayout.addView(view)
                return
            }
            val view = LayoutInflater.from(context).inflate(LayoutRes.layout_meet_request_booked, null)
            customLayout.addView(view)
            val monthView = view.findViewById<TextView>(ViewIds.tv_month)
            val dayView = view.findViewById<TextView>(ViewIds.tv_day)
            val timeView = view.findViewById<TextView>(ViewIds.tv_time)
            val topicView = view.findViewById<TextView>(ViewIds.tv_topic)
            val cardView = view.findViewById<View>(ViewIds.layout_meet_card)
            val hostBadgeView = view.findViewById<View>(ViewIds.iv_host_badge)
            if (binder != null) {
                topicView.text = binder.getName()
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = BinderUtil.getStartTime(binder)
                // %td gives the two-digit day of month and %tb the locale's abbreviated month name
                // of the meet start.
                dayView.text = String.format("%td", calendar)
                monthView.text = String.format("%tb", calendar)
                val startTime = BinderUtil.getStartTime(binder)
                val endTime = BinderUtil.getEndTime(binder)
                val start = DateUtils.formatDateTime(context, startTime, AndroidUtils.getTimeFormatFlag(context) or DateUtils.FORMAT_SHOW_TIME)
                val end = DateUtils.formatDateTime(context, endTime, AndroidUtils.getTimeFormatFlag(context) or DateUtils.FORMAT_SHOW_TIME)
                timeView.text = ResourceUtil.getString(StringRes.time_range, start, end)
                // An ended meet greys the card and strikes the topic. The else branch clears only
                // the strike-through bit, leaving other paint flags intact.
                if (binder.isMeetEnded()) {
                    topicView.isEnabled = false
                    timeView.isEnabled = false
                    monthView.isEnabled = false
                    dayView.isEnabled = false
                    topicView.paintFlags = topicView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    cardView.setBackgroundResource(ResourceIdsMain.bg_meet_card_canceled)
                } else {
                    topicView.isEnabled = true
                    timeView.isEnabled = true
                    monthView.isEnabled = true
                    dayView.isEnabled = true
                    topicView.paintFlags = topicView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    cardView.setBackgroundResource(ResourceIdsMain.bg_meet_card)
                }
                val host = binder.getOwner()
                val isHostMe = host != null && host.isMe()
                // The host badge shows only when the binder has not ended and its owner is the
                // current user.
                hostBadgeView.visibility = if (binder.isEnded() || !isHostMe) View.GONE else View.VISIBLE
            }
            cardView.setOnClickListener { openMeet(binder) }
        }
    }

    /**
     * Renders only the first reference file of the entity; an entity without files adds no row. A
     * non-empty label wins as the info line, a Document2 falls back to its subtitle, and anything
     * else keeps the line invisible so the row keeps its height. Only Document2 gets a name and
     * thumbnail; tapping passes the file to listener.onEntityOpened.
     */
    override fun addLinkedItem(entity: BinderEntity, group: ViewGroup?, label: String?) {
        val files = entity.getReferenceFiles()
        val file: EntityBase? = if (files != null && files.isNotEmpty()) files[0] else null
        if (file != null) {
            val view = LayoutInflater.from(context).inflate(LayoutRes.item_attachment_file, null)
            group?.addView(view)
            val nameView = view.findViewById<TextView>(ViewIds.tv_file_name)
            val infoView = view.findViewById<TextView>(ViewIds.tv_file_info)
            val thumbView = view.findViewById<ImageView>(ViewIds.iv_thumbnail)
            infoView.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(label)) {
                infoView.text = label
            } else if (file is Document2) {
                val description = FileItemViewHolder.getSubtitle(context, file)
                if (description.length > 0) {
                    infoView.text = description
                } else {
                    infoView.visibility = View.INVISIBLE
                }
            } else {
                infoView.visibility = View.INVISIBLE
            }
            if (file is Document2) {
                nameView.text = FileItemViewHolder.getFileName(context, file)
            } else {
                nameView.text = ""
            }
            if (file is Document2) {
                FileItemViewHolder.bindThumbnail(file, thumbView)
            }
            view.setOnClickListener { listener?.onEntityOpened(file) }
        }
    }

    /**
     * Rebuilds the action row for the given step. A disconnected DocuSign credential owner gets
     * only banners, a template gets the disabled preview buttons, type 77 gets launch and complete
     * buttons from the step's actions, and every other type gets one button per action except
     * decline. Each working button routes through handleActionClick and is enabled only when both
     * enabled and clickable hold.
     */
    override fun bindActionButtons(transaction: BinderTransaction, step: BinderTransaction.Step, enabled: Boolean) {
        Log.d(TAG, "updateActionButtons")
        if (isDisconnectedForCreator()) {
            updateBannerErrorViews()
            return
        }
        actionsPanel?.visibility = View.GONE
        actionButtons?.removeAllViews()
        if (model.isTemplate()) {
            showPreviewActionButtons()
        } else if (transaction.getType() == 77) {
            val actions = step.getActions()
            if (actions != null && actions.isNotEmpty()) {
                actionsPanel?.visibility = View.VISIBLE
            } else {
                actionsPanel?.visibility = View.GONE
            }
            for (action in actions) {
                var primary = TextUtils.equals(action.style, "branding")
                val buttonEnabled = enabled && clickable
                val button: Button? = when (action.type) {
                    "ACTION_TYPE_LAUNCH" -> {
                        // With several actions on an unfinished step, launch buttons drop to the
                        // secondary style even when styled branding.
                        if (actions.size > 1 && !step.isFinished()) {
                            primary = false
                        }
                        createActionButton(primary, buttonEnabled).apply {
                            tag = action
                            text = action.text
                        }
                    }
                    "ACTION_TYPE_COMPLETE" -> {
                        // Complete appears for a single unfinished step, or with several steps
                        // while the first step is unfinished; otherwise no button is added for it.
                        if (transaction.getSteps().size == 1) {
                            if (!step.isFinished()) {
                                createActionButton(primary, buttonEnabled).apply {
                                    tag = action
                                    setText(StringRes.Complete)
                                }
                            } else {
                                null
                            }
                        } else if (transaction.getSteps().size > 1 && !transaction.getSteps()[0].isFinished()) {
                            createActionButton(primary, buttonEnabled).apply {
                                tag = action
                                setText(StringRes.Complete)
                            }
                        } else {
                            null
                        }
                    }
                    else -> null
                }
                if (button != null) {
                    button.setOnClickListener { handleActionClick(button, transaction, step, action) }
                    actionButtons.addView(button)
                }
            }
            actionButtons.visibility = View.VISIBLE
        } else {
            val actions = step.getActions()
            // Type 75 actions are hidden when the org config disables DocuSign, unless the action
            // belongs to a flow step; steps of type 100 never show actions.
            val hideForDocuSign = model.getType() == 75 && !CoreManager.getInstance().getUserManager().getOrgConfig().isDocuSignEnabled() &&
                model.getWorkflowStep() == null
            if (actions == null || actions.isEmpty() || hideForDocuSign || step.getType() == 100) {
                actionsPanel?.visibility = View.GONE
                return
            }
            actionsPanel?.visibility = View.VISIBLE
            // Up to two actions share one row at equal width; three or more stack at full width
            // with margins on all sides. Decline actions count here even though no button is built
            // for them.
            val horizontal = actions.size <= 2
            actionButtons.orientation = if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            for (action in actions) {
                if (action.type == "ACTION_TYPE_DECLINE") {
                    continue
                }
                val layout = if (TextUtils.equals(action.style, "branding")) LayoutRes.btn_action_primary else LayoutRes.btn_action_secondary
                val view = LayoutInflater.from(context).inflate(layout, null, false)
                val button = view.findViewById<Button>(ViewIds.btn_action)
                val margin = UiUtils.dpToPx(ResourceUtil.getAppContext(), 8.0f)
                val params: ViewGroup.MarginLayoutParams
                if (horizontal) {
                    params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                    params.setMargins(margin, 0, margin, 0)
                } else {
                    params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.setMargins(margin, margin, margin, margin)
                }
                button.layoutParams = params
                button.isEnabled = enabled && clickable
                button.tag = action
                when (action.type) {
                    "ACTION_TYPE_START_VERIFICATION" -> button.setText(StringRes.Start_Verification)
                    "ACTION_TYPE_APPROVE" -> button.setText(StringRes.Approve)
                    "ACTION_TYPE_FILL_FORM" -> button.setText(StringRes.Fill_Form)
                    "ACTION_TYPE_CONFIRM" -> {
                        button.setText(StringRes.Confirm)
                        // A type 40 confirm starts disabled and is remembered so the date picker
                        // can enable it once a slot is chosen.
                        if (model.getType() == 40) {
                            confirmButton = button
                            button.isEnabled = false
                        }
                    }
                    "ACTION_TYPE_DONE" -> button.setText(StringRes.Done)
                    "ACTION_TYPE_SIGN" -> button.setText(StringRes.Sign)
                    "ACTION_TYPE_DECLINE" -> button.setText(StringRes.Decline)
                    "ACTION_TYPE_REOPEN" -> button.setText(StringRes.Reopen)
                    "ACTION_TYPE_UPLOAD" -> button.setText(StringRes.Upload)
                    "ACTION_TYPE_ACKNOWLEDGE" -> {
                        if (action.forceRead && transaction.getReferences(null).isNotEmpty()) {
                            button.setText(StringRes.Acknowledge_after_reading)
                        } else {
                            button.setText(StringRes.Acknowledge)
                        }
                    }
                    else -> {
                        if (!TextUtils.isEmpty(action.text)) {
                            button.text = action.text
                        }
                    }
                }
                button.setOnClickListener { handleActionClick(button, transaction, step, action) }
                actionButtons.addView(view)
                // The more button appears only on an upload action, when the transaction has
                // reviewer steps and no file is referenced for this step yet.
                if (action.type == "ACTION_TYPE_UPLOAD" && transaction.getReviewerSteps().isNotEmpty()) {
                    if (StepRowViews.getReferencesForStep(model, step).isEmpty()) {
                        val moreView = LayoutInflater.from(context).inflate(LayoutRes.btn_action_more, null, false)
                        val moreButton = moreView.findViewById<Button?>(ViewIds.btn_action_more)
                        if (moreButton != null) {
                            val moreParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            moreParams.setMargins(0, 0, UiUtils.dpToPx(context, 4.0f), 0)
                            moreButton.layoutParams = moreParams
                            moreButton.isEnabled = enabled && clickable
                            moreButton.setOnClickListener {
                                showReassignMenu(moreButton) { _ ->
                                    handleActionClick(moreButton, transaction, step, action)
                                    true
                                }
                            }
                        }
                        actionButtons.addView(moreView)
                    }
                }
            }
            actionButtons.visibility = View.VISIBLE
        }
    }

    /**
     * Returns credentials only for type 75 with integration data; callers treat null as nothing to
     * show or retry.
     */
    fun getDocuSignCredentials(): IntegrationInfo? {
        val transaction = model
        if (transaction != null && transaction.getType() == 75) {
            val data = model.getIntegrationData()
            if (data != null) {
                return IntegrationInfo(data)
            }
        }
        return null
    }

    /**
     * A flow step answers with its flow's status, any other action with its own.
     */
    private fun getEffectiveStatus(): Int {
        if (model.getWorkflowStep() == null) {
            return model.getStatus()
        }
        // The flow status comes from a new BinderEntity keyed by the same object id; when that
        // binder has no workflow, the action's own status is used.
        val binder = BinderEntity()
        binder.setObjectId(model.getObjectId())
        return binder.workflow?.status ?: model.getStatus()
    }

    fun isRefreshNeeded(): Boolean {
        return refreshNeeded
    }

    /**
     * Resubmits the saved acknowledgement with option 20 after merging the list into the selected
     * step's read history for its assignee. The processing view appears at once, without the
     * widening animation.
     */
    override fun retryAction(list: List<Long>?) {
        actionInProgress = true
        val view: View = selectedView
        changeActionBtnLayoutWithInterimUi(view, true)
        val step = selectedStep
        val action = selectedAction
        if (actionListener != null) {
            val customData: String = step.getCustomData()
            val userId: String = selectedStep.getAssignee().getUserId()
            actionListener.onActionError(step, action, 20, null, MeetJsonUtils.setReadHistory(customData, list, userId))
        }
    }

    override fun onItemsChanged(attachments: List<Long>?) {
        if (actionListener != null) {
            val step = selectedStep
            val action = selectedAction
            val customData: String = step.getCustomData()
            val userId: String = selectedStep.getAssignee().getUserId()
            // Same merge as retryAction, but only kept as the step's custom data: the step stays
            // open and no processing UI shows.
            actionListener.onActionCompleted(step, action, MeetJsonUtils.setReadHistory(customData, attachments, userId))
        }
    }

    /** Shows the transaction's documents again from its current references. */
    fun loadDocuments() {
        bindLinkedItems(model.getReferences(null))
    }

    /**
     * Fills the attachment area by type. Type 75 without references lists the integration
     * documents unless the owner is disconnected, type 50 shows one form response row once status
     * is 30, type 30 splits references into binder type 5 for the support section and binder type
     * 0 for uploaded files, and other types go to showSupportFiles. When the upload link ends
     * hidden, listener.onOpenFile is called.
     */
    override fun bindLinkedItems(attachments: List<BinderEntity>) {
        Log.d(TAG, "setTransactionAttachment")
        uploadView?.visibility = View.GONE
        val type = model.getType()
        if (type == 75 && attachments.isEmpty()) {
            val data = model.getIntegrationData()
            if (data != null) {
                val credentials = IntegrationInfo(data)
                if (isDisconnectedForCreator()) {
                    updateBannerErrorViews()
                } else {
                    contentContainer2?.visibility = View.VISIBLE
                    itemsContainer.removeAllViews()
                    val label = contentContainer2?.findViewById<AppCompatTextView>(ViewIds.label_attachments)
                    label?.text = context.getString(StringRes.transaction_docusign_attachment_label)
                    val envelopeId: String = data.optString("envelope_id")
                    val templateId: String = data.optString("template_id")
                    val documents = data.optJSONArray("documents")
                    // The documents array is wrapped as {"data": [...]} so that Gson maps it onto
                    // DocumentTemplate.
                    val json = JSONObject().put("data", documents)
                    val docuSignDocuments = Gson().fromJson(json.toString(), DocumentTemplate::class.java)
                    docuSignDocuments?.items?.forEach { document ->
                        addDocuSignDocumentView(document, envelopeId, templateId, credentials)
                    }
                }
            }
        } else if (model.getType() == 50) {
            if (model.getStatus() == 30) {
                attachmentsLayout?.visibility = View.VISIBLE
                noAttachmentView?.visibility = View.GONE
                attachmentsLayout?.removeAllViews()
                val view = LayoutInflater.from(context).inflate(LayoutRes.item_attachment_file, null)
                val nameView = view.findViewById<TextView>(ViewIds.tv_file_name)
                val infoView = view.findViewById<TextView>(ViewIds.tv_file_info)
                nameView.text = context.getString(StringRes.Form_Response)
                if (model.getSteps().isNotEmpty()) {
                    infoView.visibility = View.VISIBLE
                    // The submitter is the first step with status 20; when that is the current
                    // user, the internal_user text is appended to the name.
                    val submitter = model.getSteps().firstOrNull { it.getStatus() == 20 }?.getAssignee()
                    val name = ActorNames.getName(submitter)
                    infoView.text = context.getString(
                        StringRes.uploaded_by,
                        if (submitter != null && submitter.isMe()) name + " " + context.getString(StringRes.internal_user) else name
                    )
                }
                view.setOnClickListener { openFormResponse() }
                attachmentsLayout?.addView(view)
            } else {
                attachmentsLayout?.visibility = View.GONE
                noAttachmentView?.visibility = View.VISIBLE
            }
        } else if (model.getType() == 30) {
            val evidence = attachments.filter { it.getBinderType() == 5 }
            showSupportFiles(evidence, itemsContainer)
            val uploaders = model.getUploaderSteps().filter { it.getStatus() == 20 }.map { it.getAssignee() }
            val uploadSequences = model.getUploaderSteps().filter { it.getStatus() == 20 }.map { it.getSequence() }
            var uploadedFiles = attachments.filter { it.getBinderType() == 0 }
            // Unless the model has a single uploader only, files are kept per uploader step with
            // status 20: a file without a custom step must be created by one of those assignees,
            // and a file with one must name one of their sequences.
            if (uploaders.isNotEmpty()) {
                if (!StepRowViews.isSingleUploaderOnly(model)) {
                    uploadedFiles = uploadedFiles.filter {
                        if (it.getCustomStep() == null) uploaders.contains(it.getCreator()) && it.getBinderType() == 0
                        else uploadSequences.contains(it.getCustomStep()) && it.getBinderType() == 0
                    }
                }
                if (uploadedFiles.isNotEmpty()) {
                    attachmentsLayout?.visibility = View.VISIBLE
                    noAttachmentView?.visibility = View.GONE
                } else {
                    attachmentsLayout?.visibility = View.GONE
                    noAttachmentView?.setText(StringRes.transxtion_file_not_uploaded)
                    noAttachmentView?.visibility = View.VISIBLE
                }
                attachmentsLayout?.removeAllViews()
                if (uploadedFiles.isNotEmpty()) {
                    for (reference in uploadedFiles) {
                        addLinkedItem(reference, attachmentsLayout, context.getString(StringRes.uploaded_by, ActorNames.getName(reference.getCreator())))
                    }
                    if (model.hasCustomFolder()) {
                        addCustomFolderView()
                    }
                }
                // The upload link returns only when a finished uploader step belongs to the
                // current user and the action is at status 10, and for a flow step the flow is at
                // effective status 10 too.
                val assignees = model.getUploaderSteps().filter { it.isFinished() }.map { it.getAssignee() }
                if (assignees.any { it.isMe() }) {
                    if (model.getStatus() == 10 && (model.getWorkflowStep() == null || getEffectiveStatus() == 10)) {
                        uploadView?.visibility = View.VISIBLE
                    }
                }
            } else {
                attachmentsLayout?.visibility = View.GONE
                noAttachmentView?.setText(StringRes.no_file_uploaded)
                noAttachmentView?.visibility = View.VISIBLE
            }
        } else {
            showSupportFiles(attachments, itemsContainer)
        }
        if (uploadView != null && uploadView.visibility == View.GONE) {
            listener?.onOpenFile()
        }
    }

    /**
     * Hides the banner and then decides which error, if any, to show. A type 78 other than Jumio
     * and not at status 30, 40 or 50 checks the integration connection through
     * integrationCallback, showing the not-started banner on success and the disconnected banner
     * on error. Type 75 has its own checks below; every other type only gets the not-started
     * check.
     */
    fun updateBannerErrorViews() {
        Log.d(TAG, "updateBannerErrorViews: start")
        errorView?.visibility = View.GONE
        if (model.getType() == 78 && model.getSubType() != "Jumio" &&
            model.getStatus() != 30 && model.getStatus() != 40 && model.getStatus() != 50
        ) {
            Log.d(TAG, "updateBannerErrorViews check integration app connection")
            integrationCallback?.uploadAttachments({
                showNotStartedError()
            }, { _: Int, _: String? ->
                showErrorForIntegrationAppsDisconnected()
            })
        } else if (model.getType() == 75) {
            // Only a live type 75 at status 10 reads draft and error from the integration data,
            // checking in order the OAuth error code, any other error code with a Retry link, a
            // draft, then a disconnected owner. Templates and other statuses fall to the
            // disconnected-owner or not-started checks.
            if (!model.isTemplate() && model.getStatus() == 10) {
                var isDraft = false
                val data = model.getIntegrationData()
                var errorCode: String? = null
                if (data != null) {
                    isDraft = data.optBoolean("draft")
                    val error = data.optJSONObject("error")
                    if (error != null) {
                        errorCode = error.optString("code")
                    }
                }
                Log.d(TAG, "updateBannerErrorViews check DocuSign action: draft = $isDraft errorCode = ${errorCode ?: ""}")
                if (errorCode == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                    showErrorForDocuSignCreatorAuthError()
                } else if (!errorCode.isNullOrEmpty()) {
                    val msg = context.getString(StringRes.DocuSign_other_error_msg)
                    updateErrorMessageViews(msg, context.getString(StringRes.Retry)) {
                        retryActionForDocuSign(false)
                    }
                } else if (isDraft) {
                    val msg = context.getString(StringRes.DocuSign_drft_error_msg)
                    updateErrorMessageViews(msg)
                } else if (isDisconnectedForCreator()) {
                    Log.d(TAG, "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = " + isDisconnectedForCreator())
                    showDisconnectedCreatorError(getDocuSignCredentials())
                }
            } else if (isDisconnectedForCreator()) {
                Log.d(TAG, "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = " + isDisconnectedForCreator())
                showDisconnectedCreatorError(getDocuSignCredentials())
            } else {
                showNotStartedError()
            }
        } else {
            showNotStartedError()
        }
        Log.d(TAG, "updateBannerErrorViews: end")
    }

    /**
     * Rebuilds step groups and then the buttons; an empty step list returns before clearing,
     * leaving the previous views. Type 30 shows an uploader and a reviewer group, the reviewer
     * group highlighting its current step only when every uploader step is finished. The button
     * step is the first assignable unfinished step, else the first assignable one, else null;
     * viewType 100 and 101 get preview buttons instead.
     */
    override fun bindContent() {
        Log.d(TAG, "reloadSteps")
        val stepList = model.getSteps()
        if (stepList.isEmpty()) {
            return
        }
        stepsLayout?.removeAllViews()
        if (model.getType() == 30) {
            // A template with no uploader steps of its own borrows the split from mRealTransaction
            // by matching sequences: real uploader sequences 1 and 2 put the template steps with
            // sequences 1 and 2 into the upload group.
            if (model.isTemplate() && model.getUploaderSteps().isEmpty() && mRealTransaction != null) {
                val uploaderSteps = stepList.filter { step ->
                    mRealTransaction!!.getUploaderSteps().map { it.getSequence() }.contains(step.getSequence())
                }
                addStepsView(uploaderSteps, AssigneeType.UPLOADER)
                val allUploaded = uploaderSteps.all { it.isFinished() }
                val reviewerSteps = stepList.filter { step ->
                    mRealTransaction!!.getReviewerSteps().map { it.getSequence() }.contains(step.getSequence())
                }
                addStepsView(reviewerSteps, AssigneeType.REVIEWER, allUploaded)
            } else {
                val uploaderSteps = model.getUploaderSteps()
                addStepsView(uploaderSteps, AssigneeType.UPLOADER)
                val allUploaded = uploaderSteps.all { it.isFinished() }
                addStepsView(model.getReviewerSteps(), AssigneeType.REVIEWER, allUploaded)
            }
        } else {
            addStepsView(stepList, AssigneeType.NORMAL)
        }
        var currentStep = stepList.firstOrNull { StepRowViews.isAssignable(it.getAssignee()) && !it.isFinished() }
        if (currentStep == null) {
            currentStep = stepList.firstOrNull { StepRowViews.isAssignable(it.getAssignee()) }
        }
        if (viewType != 100 && viewType != 101) {
            updateButtons(model.getStatus(), currentStep)
        } else {
            showPreviewActionButtons()
        }
    }

    /**
     * Shows the due date only when it is positive. Templates use the secondary color and a plain
     * date, worded relative to start for viewType 102. Live items show a relative label, and below
     * status 30 a date that is today or already past turns the error color.
     */
    override fun bindAmount() {
        val status = model.getStatus()
        val dueDate = model.getExpirationDate()
        val dueDateView = timeText
        if (dueDateView != null) {
            dueDateView.visibility = if (dueDate > 0L) View.VISIBLE else View.GONE
            if (dueDate > 0L) {
                if (model.isTemplate()) {
                    timeText.setTextColor(ThemeColors.getColor(timeText, ColorIds.colorTextSecondary))
                    if (viewType == 102) {
                        timeText.text = context.resources.getString(StringRes.due_date_after_start_x, DateFormatter.formatDateLong(dueDate))
                    } else {
                        timeText.text = context.resources.getString(StringRes.due_date_x, DateFormatter.formatDateLong(dueDate))
                    }
                } else {
                    timeText.text = DateFormatter.formatRelativeLabel(context, dueDate, status >= 30)
                    if (status < 30) {
                        if (DateFormatter.isToday(dueDate)) {
                            timeText.setTextColor(ThemeColors.getColor(timeText, ColorIds.colorError))
                        } else if (dueDate < System.currentTimeMillis()) {
                            timeText.setTextColor(ThemeColors.getColor(timeText, ColorIds.colorError))
                        } else {
                            timeText.setTextColor(ThemeColors.getColor(timeText, ColorIds.colorTextSecondary))
                        }
                    } else {
                        timeText.setTextColor(ThemeColors.getColor(timeText, ColorIds.colorTextSecondary))
                    }
                }
            }
        }
    }

    /**
     * A non-empty subtitle becomes the note; otherwise the note view is hidden.
     */
    override fun bindNote() {
        if (!TextUtils.isEmpty(model.getSubTitle())) {
            if (noteText != null) {
                noteText.setText(model.getSubTitle())
                noteText.visibility = View.VISIBLE
            }
        } else {
            noteText?.visibility = View.GONE
        }
    }

    /**
     * Hides actions when the effective status is 30 or the flow step has status 50. While an
     * action runs, type 30 keeps the processing view for 500 ms and then rebuilds the steps; other
     * types wait until the selected step reaches status 20 or 30 and then show a result badge for
     * 3000 ms before rebinding. With no action running the base class lays out the buttons.
     */
    override fun updateButtons(status: Int, step: BinderTransaction.Step?) {
        if (getEffectiveStatus() != 30) {
            val workflowStep = model.getWorkflowStep()
            if (workflowStep == null || workflowStep.getStatus() != 50) {
                if (actionInProgress) {
                    if (model.getType() == 30) {
                        actionsPanel.visibility = View.VISIBLE
                        actionButtons.visibility = View.GONE
                        processingView.visibility = View.VISIBLE
                        statusText.visibility = View.GONE
                        statusText.postDelayed({
                            actionInProgress = false
                            isResultShowing = false
                            statusText.visibility = View.GONE
                            actionsPanel.visibility = View.GONE
                            bindContent()
                        }, 500L)
                        return
                    }
                    val doActionStep = selectedStep
                    if (doActionStep != null) {
                        // Returns while the selected step is neither 20 nor 30, so a later call
                        // can show the result, and while a badge is already showing, so a second
                        // timer is not started.
                        if (doActionStep.getStatus() != 20 && selectedStep.getStatus() != 30 || isResultShowing) {
                            return
                        }
                        actionsPanel.visibility = View.VISIBLE
                        actionButtons.visibility = View.GONE
                        processingView.visibility = View.GONE
                        if (statusText != null) {
                            statusText.visibility = View.VISIBLE
                            if (selectedStep.getStatus() == 20) {
                                statusText.setTextColor(context.resources.getColor(ColorRes.color_on_status))
                                // The status 20 badge text is set only for types 10, 20 and 79;
                                // any other type keeps the previous text on the approved
                                // background.
                                if (model.getType() == 10) {
                                    statusText.text = context.getString(StringRes.Approved)
                                } else if (model.getType() == 20) {
                                    statusText.text = context.getString(StringRes.Acknowledged)
                                } else if (model.getType() == 79) {
                                    statusText.text = context.getString(StringRes.Completed)
                                }
                                statusText.setBackgroundResource(ResourceIdsMain.bg_status_approved)
                            } else if (selectedStep.getStatus() == 30) {
                                statusText.text = context.getString(StringRes.Declined)
                                statusText.setBackgroundResource(ResourceIdsMain.bg_status_declined)
                                statusText.setTextColor(context.resources.getColor(ColorRes.color_declined))
                            }
                            isResultShowing = true
                            statusText.postDelayed({
                                actionInProgress = false
                                isResultShowing = false
                                statusText.visibility = View.GONE
                                actionsPanel.visibility = View.GONE
                                bindContent()
                            }, 3000L)
                            return
                        }
                    }
                    return
                }
                super.updateButtons(status, step)
                return
            }
        }
        actionsPanel?.visibility = View.GONE
        statusText?.visibility = View.GONE
    }

    /**
     * Type 75 is selectable only when every step shares one order number; other types always are.
     */
    override fun isSelectable(): Boolean {
        val groups = model.getSteps().groupBy { it.getOrderNumber() }
        return model.getType() != 75 || groups.size == 1
    }

    override fun isSelected(): Boolean {
        return getEffectiveStatus() == 30
    }

    /**
     * Fills one assignee row and returns the entity the cover shows. viewType 100 maps the
     * assignee to a role label from the fragment arguments, 101 to the contact assigned to that
     * role, and 102 distinguishes template placeholders, teams and users. Role keys match when the
     * user id contains them, and the first matching key wins; the assignee itself is returned
     * unless a 101 role resolves to a user or team.
     */
    override fun bindCover(
        assignee: BoardUser?,
        avatarView: MXCoverView?,
        nameView: TextView?,
        meView: TextView?,
        externalIv: ImageView?,
        roleView: ImageView?
    ): EntityBase {
        // The assignee and four views must be non-null and throw otherwise; roleView alone may be
        // null.
        assignee!!; avatarView!!; nameView!!; meView!!; externalIv!!
        var result: Any? = assignee
        val userId: String = assignee.getUserId()
        when (viewType) {
            100 -> {
                // API 33 and later use the typed getParcelable overload, older versions the
                // untyped one; Parceler unwraps the map from the parcelable.
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mFragmentArgs.getParcelable("workflow_role_labels", Parcelable::class.java)
                } else {
                    mFragmentArgs.getParcelable<Parcelable>("workflow_role_labels")
                }
                val labels: Map<String, String>? = Parcels.unwrap(parcelable)
                if (labels != null) {
                    for (roleId in labels.keys) {
                        if (!TextUtils.isEmpty(userId) && userId.contains(roleId)) {
                            nameView.text = labels[roleId]
                            meView.visibility = View.GONE
                            val role = WorkflowRole(roleId, labels[roleId] ?: "")
                            CoverViews.showMemberCover(avatarView, role)
                            break
                        }
                    }
                }
                externalIv.visibility = View.GONE
            }
            101 -> {
                val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mFragmentArgs.getParcelable("workflow_assigned_roles", Parcelable::class.java)
                } else {
                    mFragmentArgs.getParcelable<Parcelable>("workflow_assigned_roles")
                }
                val assignedRoles: Map<String, ContactInfo<*>>? = Parcels.unwrap(parcelable)
                if (assignedRoles != null) {
                    for (roleId in assignedRoles.keys) {
                        if (!TextUtils.isEmpty(userId) && userId.contains(roleId)) {
                            val item = assignedRoles[roleId]
                            if (item != null) {
                                val data = item.getTarget()
                                when (data) {
                                    is User2 -> {
                                        CoverViews.showMemberAvatarOrSelf(avatarView, data, false)
                                        externalIv.visibility = if (MepUiUtil.isExternalRestricted(data)) View.VISIBLE else View.GONE
                                        meView.visibility = if (!data.isMyself()) View.GONE else View.VISIBLE
                                        nameView.text = ActorNames.getDisplayNameOfEntity(data)
                                        roleView?.visibility = View.GONE
                                    }
                                    is UserTeam -> {
                                        CoverViews.showEntityCover(avatarView, data)
                                        meView.visibility = View.GONE
                                        nameView.text = data.getName()
                                        roleView?.visibility = View.VISIBLE
                                        externalIv.visibility = if (!MepUiUtil.isRestrictedItem(data)) View.GONE else View.VISIBLE
                                        roleView?.setOnClickListener {
                                            context.startActivity(TeamMemberListActivity.newIntent(context, data))
                                        }
                                    }
                                    else -> break
                                }
                                result = data
                            }
                            break
                        }
                    }
                }
            }
            102 -> {
                if (model.isTemplate() && assignee.isPlaceholderId()) {
                    externalIv.visibility = View.GONE
                    roleView?.visibility = View.GONE
                    meView.visibility = View.GONE
                    val binder = BinderEntity()
                    binder.setObjectId(model.getObjectId())
                    // Placeholder ids are matched to workflow roles by roleName substring; when no
                    // role matches, the deleted_role text is shown.
                    val role: WorkflowRole? = binder.workflow?.roles?.firstOrNull { userId.contains(it.roleName) }
                    CoverViews.showMemberCover(avatarView, role)
                    if (role != null) {
                        nameView.text = role.roleLabel
                    } else {
                        nameView.text = context.getString(StringRes.deleted_role)
                    }
                } else if (assignee.isTeam()) {
                    meView.visibility = View.GONE
                    nameView.text = assignee.getTeamName()
                    roleView?.visibility = View.VISIBLE
                    externalIv.visibility = if (!MepUiUtil.isRestrictedItem(assignee.getTeam())) View.GONE else View.VISIBLE
                    CoverViews.showEntityCover(avatarView, assignee.getTeam())
                    roleView?.setOnClickListener {
                        context.startActivity(TeamMemberListActivity.newIntent(context, assignee.getTeam()))
                    }
                } else {
                    meView.visibility = if (assignee.isMe()) View.VISIBLE else View.GONE
                    nameView.text = ActorNames.getDisplayName(assignee)
                    CoverViews.showMemberAvatarOrSelf(avatarView, assignee, false)
                    externalIv.visibility = if (!MepUiUtil.isExternalRestricted(assignee)) View.GONE else View.VISIBLE
                    roleView?.visibility = View.GONE
                }
            }
        }
        return result as EntityBase
    }

    /**
     * Enabled only for a template whose effective status is at most 10.
     */
    override fun isEnabled(): Boolean {
        return model.isTemplate() && getEffectiveStatus() <= 10
    }

    /**
     * viewType is reported as the layout id.
     */
    override fun getLayoutId(): Int {
        return viewType
    }

    /**
     * bindContent runs right away because its template split depends on mRealTransaction.
     */
    fun setRealTransactionFromTempBoard(transaction: BinderTransaction) {
        Log.d(TAG, "setRealTransactionFromTempBoard transaction = $transaction")
        mRealTransaction = transaction
        bindContent()
    }

    /**
     * Counts as expanded when the flow step has status 50; addStepsView then reads Skipped and
     * bindMeetingRequest refuses picking.
     */
    override fun isExpanded(): Boolean {
        return model != null && model.getWorkflowStep() != null && model.getWorkflowStep().getStatus() == 50
    }

    /**
     * Runs the base bind, then the parts this card adds: total size of attachment references,
     * banners, the attachment section by type, title and icon. Type 40 calls listener.onRetry on
     * each bind until an action is clicked. Type 50 shows the form preview at status 10 unless an
     * assignable step exists and the view is neither a template under 102 nor a 102 view at
     * effective status 30; at other statuses it is hidden.
     */
    override fun bind(position: Int) {
        super.bind(position)
        updateFileSize(model.getAttachmentReferences().sumOf { it.getTotalSize() })
        val isFlowNotStarted = model.isTemplate() && viewType == 102
        var showPreview = true
        val isCanceledPreview = viewType == 102 && getEffectiveStatus() == 30
        Log.d(TAG, "onBindViewHolder: isFlowNotStarted=$isFlowNotStarted")
        updateBannerErrorViews()
        when (model.getType()) {
            30 -> {
                attachmentSection?.visibility = View.VISIBLE
                attachmentTitleView?.setText(StringRes.Files)
            }
            40 -> {
                attachmentSection?.visibility = View.GONE
                if (!isActionClicked) {
                    listener?.onRetry()
                }
            }
            50 -> {
                attachmentSection?.visibility = View.VISIBLE
                attachmentTitleView?.setText(StringRes.Form)
                noAttachmentView?.setText(StringRes.Form_not_submitted)
                BinderEntity().setObjectId(model.getObjectId())
                if (model.getStatus() == 10) {
                    if (model.getSteps().isNotEmpty()) {
                        if (model.getSteps().any { StepRowViews.isAssignable(it.getAssignee()) }) {
                            if (!isFlowNotStarted && !isCanceledPreview) {
                                showPreview = false
                            }
                        }
                    }
                } else {
                    showPreview = false
                }
                Log.d(TAG, "onBindViewHolder: showPreview=$showPreview")
                if (showPreview) {
                    previewView?.visibility = View.VISIBLE
                } else {
                    previewView?.visibility = View.GONE
                }
            }
            else -> attachmentSection?.visibility = View.GONE
        }
        titleView?.text = BinderActionUtil.getTransactionLabel(model)
        // Integration transactions load their icon through FeedItemFactoryImpl and need iconView
        // to exist; others use a static title resource.
        if (FeedItemFactoryImpl.isIntegration(model)) {
            FeedItemFactoryImpl.loadIcon(context, model, iconView!!, FeedIconStyle.ACTION_ICON)
        } else {
            iconView?.setImageResource(BinderActionUtil.getTransactionTitleRes(model))
        }
    }

    fun setRefreshNeeded(refreshNeeded: Boolean) {
        this.refreshNeeded = refreshNeeded
    }

    fun setActionClicked(actionClicked: Boolean) {
        this.isActionClicked = actionClicked
    }

    /**
     * Zero or negative totals hide the size label.
     */
    fun updateFileSize(size: Long) {
        if (size > 0L) {
            fileSizeView?.visibility = View.VISIBLE
            fileSizeView?.text = context.getString(StringRes.total_size_x, FileUtils.formatSize(size))
        } else {
            fileSizeView?.visibility = View.GONE
        }
    }

    /**
     * Entry point for every action click. A type 40 click first sets isActionClicked; then a team
     * step may be reassigned, and only on success does clickAfterPrepare run. A failed
     * reassignment logs and clears isActionClicked, so bind resumes its retries.
     */
    override fun handleActionClick(
        button: Button,
        transaction: BinderTransaction,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction
    ) {
        if (transaction.getType() == 40) {
            isActionClicked = true
        }
        reassignIfNeeded(button, step, action, object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                Log.d(TAG, "reassignTeamToUser onFailure $errorCode - $message")
                setActionClicked(false)
            }

            override fun onCompleted(result: Void?) {
                clickAfterPrepare(button, transaction, step, action)
            }
        })
    }

    /**
     * The holder itself renders covers through bindCover.
     */
    override fun getStyle(): CoverRenderer {
        return this
    }
}
