/*
 * Shows the detail screen of one binder action and carries out what its header asks for. In
 * createListAdapter an ActionDetailsViewHolder becomes both the header presenter and the list
 * binder, and this fragment is passed to it as its file, transaction and meet-request callbacks.
 * Those callbacks run e-signature, integration and form requests through lifecycleScope, and OAuth
 * results come back through activityLauncher. showTransactionInfo stores the CreateMeetRequest in
 * actionSettings, and setItems, onMeetRequestConfirmed and buildMeetingSession read it from there.
 * onCreate reads previewType and stepPosition and registers with EventBus, and onDestroy
 * unregisters. A mocked entity is resolved through findTransactionObject, and the real transaction
 * then reaches the view holder in showTransaction.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import model.ApiResponse
import model.RecipientViewRequest
import model.RecipientViewResponse
import model.JumioLinkRequest
import app.ApplicationDelegate
import app.feed.CoreManager
import app.feed.model.ActionResult
import app.oauth.OAuthViewModel
import app.oauth.registerAuthLauncher
import app.resources.ClientInternal
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionDetailsViewHolder
import com.belrazo.mepsdk.action.FileActionView
import com.belrazo.mepsdk.action.MeetRequestCallback
import com.belrazo.mepsdk.action.TransactionCallbacks
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.api.IntegrationClient
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.datetime.DateTimePickerHelper
import com.belrazo.mepsdk.docusign.DocuSignClient
import com.belrazo.mepsdk.docusign.DocuSignUtil
import com.belrazo.mepsdk.model.DocumentTemplate
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItem
import com.belrazo.mepsdk.helpers.TimeZoneUtil
import com.belrazo.mepsdk.jumio.JumioClient
import com.belrazo.mepsdk.meeting.CreateMeetRequest
import com.belrazo.mepsdk.meeting.MrAvailability
import com.belrazo.mepsdk.meetrequest.MeetRequestClient
import com.belrazo.mepsdk.transaction2.TransactionPresenter2
import com.belrazo.mepsdk.transaction2.loadTransactionContacts
import com.belrazo.mepsdk.transaction2.filterDeletedMembers
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.PostActivityUtil
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import dialog.AlertDialogBuilder
import app.chat.TransactionDetailFragment2
import app.chat.TransactionStatusBinder
import feed.text.appId
import feed.text.authId
import feed.text.creatorUserId
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels
import java.io.File
import java.util.LinkedHashMap

/**
 * The fragment passes itself to its view holder in several callback roles, so the holder's file,
 * thumbnail, step and meeting actions all land in the overrides below.
 */
class ActionDetailsFragment : TransactionDetailFragment2(), FileActionView, TransactionCallbacks, MeetRequestCallback {
    /**
     * Set in onCreate from "workflow_preview_type", with 102 as the default. Only 102 builds an
     * options menu and gets the "details" toolbar titles. Only 101 remaps workflow roles in
     * setItems. The value is also passed to loadTransactionContacts in onRetry.
     */
    private var previewType = 0

    /** The shown action is a mock (a preview copy), not one stored in a binder. */
    private fun isBaseObjectMocked(): Boolean = entity?.isMock == true

    /**
     * The latest meeting settings from showTransactionInfo, null until the first call.
     * onMeetRequestConfirmed does nothing while it is null, and buildMeetingSession dereferences
     * it with !!.
     */
    private var actionSettings: CreateMeetRequest? = null
    /**
     * Starts from the "workflow_step_position" argument with -1 as the default. If it is still -1,
     * onViewCreated recomputes it through WorkflowUtil.getStepPosition. It picks the toolbar title
     * and is handed to confirmRemoveStep.
     */
    private var stepPosition = -1

    /**
     * Built as a field initializer, so the launcher is registered while the fragment is being
     * constructed, before any lifecycle callback. Both doReconnected and
     * doIntegrationAppReconnected start OAuthActivity through it, and the result is dispatched by
     * service type.
     */
    private val activityLauncher: ActivityResultLauncher<Intent> = registerAuthLauncher(
        { result ->
            Log.d(TAG, "auth success: $result")
            // A null success result is ignored, with no message.
            if (result != null) {
                if (result.service == OAuthViewModel.DOCUSIGN) {
                    // The credentials are saved before the refresh check. When the view holder
                    // asked for a refresh, the flag is cleared first so a later auth does not emit
                    // again, and then emitStartEvent(true) shows the "reauthorized" message.
                    doDocusignAuth(result)
                    if ((presenter as ActionDetailsViewHolder).isRefreshNeeded()) {
                        (presenter as ActionDetailsViewHolder).setRefreshNeeded(false)
                        Log.d(TAG, "getAuthResult: emitStartEvent")
                        emitStartEvent(true)
                    }
                } else if (result.service == OAuthViewModel.INTEGRATION_APPS) {
                    // After an integration-app reconnect, only the first list item is redrawn so
                    // it can show the new connection state.
                    feedAdapter.notifyItemChanged(0)
                } else {
                    AndroidUtils.showErrorMessage(requireContext())
                }
            }
        },
        { errCode, msg ->
            Log.e(TAG, "auth failed: errorCode=$errCode, message=$msg")
            // For a transaction of type 75 a failed auth shows the generic error message, and for
            // any other type it shows the callback alert. The cast throws if the entity is not a
            // BinderTransaction.
            if ((entity as BinderTransaction).type == 75) {
                AndroidUtils.showErrorMessage(requireContext())
            } else {
                AndroidUtils.showCallbackAlert(requireContext(), null)
            }
        })

    /**
     * Intentionally empty: the arguments this screen needs are read in onCreate.
     */
    override fun initExtras() {
    }

    /**
     * No work on change. The menu is refreshed from onTransactionUpdated instead.
     */
    override fun onTransactionChanged() {
    }

    override fun showTransactionInfo(
        s: CreateMeetRequest?,
        availabilities: List<MrAvailability>?,
        userBinder: UserBinder?,
        setupUrl: Boolean,
        checkSetupByV1: Boolean,
        userAvailability: List<ContactInfo<*>>?,
        isMeetingActive: Boolean
    ) {
        // Stored at once, so setItems and onMeetRequestConfirmed see the new settings even before
        // the posted binding has run.
        actionSettings = s
        // The no-argument Handler uses the calling thread's looper, so the view holder is bound on
        // a later pass of that thread's message loop, not inside this call.
        Handler().post {
            updateViewHolder(
                s,
                availabilities,
                userBinder,
                setupUrl,
                checkSetupByV1,
                userAvailability,
                isMeetingActive
            )
        }
    }

    /**
     * The processing snackbar is shown before the request. Failures are only logged and leave that
     * snackbar to time out. On success the banner errors are refreshed, and the message depends on
     * whether this was a re-auth.
     */
    override fun emitStartEvent(isAuthError: Boolean) {
        Log.d(TAG, "emitStartEvent")
        showProcessingSnackbar()
        val customData = entity.customData
        // When the entity has no customData, null credentials are sent. The JSONObject constructor
        // throws JSONException if customData is not a valid JSON object.
        val credentials = if (customData != null) IntegrationInfo(JSONObject(customData)) else null
        DocuSignClient.emitStartEvent(
            credentials,
            entity.customFolderNameOrDefault,
            entity.sequence,
            onSuccess = {
                Log.d(TAG, "emitStartEvent onSuccess")
                (presenter as ActionDetailsViewHolder).updateBannerErrorViews()
                val msgId = if (isAuthError) StringRes.reauthorized_successfully else StringRes.Processed_successfully
                showSnackbar(getString(msgId))
            },
            onError = { code: Int, msg: String? ->
                Log.d(TAG, "emitStartEvent onFailure $code - $msg")
            }
        )
    }

    /**
     * Maps the view holder's loading flag onto the fragment's progress indicator.
     */
    override fun setLoading(enable: Boolean) {
        if (enable) showProgress() else hideProgress()
    }

    /**
     * Works out the host id and the assignee ids, then opens the participant picker with them.
     * Steps with no assignee are left out. A team assignee contributes its teamId and a user
     * assignee its userId.
     */
    override fun setItems(list: List<ContactInfo<*>>?) {
        var hostId = actionSettings?.host?.id
        var assigneeIds = (entity as BinderTransaction).steps
            .filter { it.assignee != null }
            .map { if (it.assignee.isTeam) it.assignee.teamId else it.assignee.userId }

        // Taken only when previewType is 101. The ids may then hold role placeholders that must be
        // swapped for the contacts chosen for those roles.
        if (previewType != 100 && previewType == 101) {
            val args = requireArguments()
            // From Android 13 (TIRAMISU) the typed getParcelable overload is used. Older releases
            // only have the untyped overload.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("workflow_assigned_roles", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>("workflow_assigned_roles") as? Parcelable
            }
            // The argument wraps a map from role name to the contact assigned to that role.
            val roles = Parcels.unwrap<Map<String, ContactInfo<*>>>(parcelable)
            // Matching is by substring, and the list produced for one role feeds the next.
            // Example: with roles {"R1": contact u7}, a hostId of "x-R1" becomes "u7", and
            // assignees ["x-R1", "u3"] become ["u7", "u3"].
            roles?.keys?.forEach { role ->
                if (!TextUtils.isEmpty(hostId) && hostId!!.contains(role)) {
                    roles[role]?.let { contact ->
                        hostId = contact.userId
                    }
                }

                val ids = ArrayList<String>()
                for (assigneeId in assigneeIds) {
                    // A matching assignee is replaced by the role's contact, or dropped if the map
                    // holds null for that role. A non-matching id is kept as it is.
                    if (!TextUtils.isEmpty(assigneeId) && assigneeId!!.contains(role)) {
                        roles[role]?.let { contact ->
                            ids.add(contact.userId)
                        }
                        continue
                    }
                    ids.add(assigneeId)
                }
                assigneeIds = ids
            }
        }
        // The list must not be null: list!! throws NullPointerException otherwise.
        startActivity(
            MeetRequestParticipantActivity.createIntent(
                requireContext(), list!!, hostId, assigneeIds
            )
        )
    }

    override fun createListAdapter(): TransactionStatusBinder {
        // The header is inflated against feedList without being attached, so it gets that parent's
        // layout params while the list adds it itself.
        val headerView =
            LayoutInflater.from(activity).inflate(LayoutRes.action_details, feedList, false)
        rootView = headerView

        // The same holder acts as the presenter and, through the cast in the return, as the list
        // binder. The cast throws ClassCastException if the holder is not a
        // TransactionStatusBinder.
        presenter = ActionDetailsViewHolder(
            context,
            headerView,
            this,
            this,
            isStartFromTag(),
            this,
            this,
            this,
            requireArguments()
        )
        (presenter as ActionDetailsViewHolder).setCompletionListener(this)
        return presenter as TransactionStatusBinder
    }

    override fun onTransactionUpdated() {
        super.onTransactionUpdated()
        // Forces onCreateOptionsMenu to run again, so the items reflect the new status, reminder
        // time and editability.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Keeps a blocking progress dialog up while the OAuth result is saved. On success the binder
     * info is shown again from binderFlow so the screen picks up the new credentials. On failure
     * it shows the error message.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHelper.show(requireContext())
        DocuSignClient.save(lifecycleScope, result,
            {
                ProgressHelper.dismiss2()
                showBinderInfo(binderFlow)
            },
            { _, _ ->
                ProgressHelper.dismiss2()
                AndroidUtils.showErrorMessage(requireContext())
            })
    }

    override fun downloadPreview(
        credentials: IntegrationInfo,
        envelopeId: String,
        body: RecipientViewRequest,
        onSuccess: (RecipientViewResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "downloadDSDocument: ")
        // onSuccess runs only for a non-null response, so a null response calls neither callback.
        // A null failure message reaches the caller as "".
        DocuSignClient.createRecipientView(lifecycleScope, credentials, envelopeId, body,
            { response -> response?.let(onSuccess) }, { code, msg -> onFailure(code, msg ?: "") })
    }

    override fun showConflictError() {
        // The alert wording depends on whether the action belongs to a workflow step and on the
        // transaction's label. Confirming it finishes the host activity.
        BinderActionUtil.showTypeConfirmAlert(
            requireContext(),
            entity.workflowStep != null,
            BinderActionUtil.getTransactionLabel(entity as BinderTransaction)
        ) { dialog: DialogInterface, which: Int ->
            onFinishConfirmed(dialog, which)
        }
    }

    override fun showEmptyState() {
        Log.d(TAG, "showEmptyState entity = $entity")
        super.showEmptyState()
        // A mocked action has no stored object of its own, so the real transaction is searched for
        // by its workflow step's temporary board view token.
        if (isBaseObjectMocked()) {
            fragmentPresenter.findTransactionObject(entity.workflowStep.getTmpBoardViewToken())
        }
    }

    override fun showTransaction(transaction: BinderTransaction) {
        super.showTransaction(transaction)
        // The presenter is null until createListAdapter has run, and then the real transaction
        // cannot be passed on.
        if (presenter != null) {
            (presenter as ActionDetailsViewHolder).setRealTransactionFromTempBoard(transaction)
        }
    }

    /** The action's binder changed: the action is shown again from it. */
    fun reloadUserBinder() {
        // Reloads the list contents.
        refreshList()
    }

    override fun showBinderInfo(i: BoardItem?) {
        super.showBinderInfo(i)
    }

    override fun doIntegrationAppReconnected() {
        // Run in lifecycleScope so the credential lookup and the launch are tied to this
        // fragment's lifecycle. The OAuth result returns to the INTEGRATION_APPS branch of
        // activityLauncher.
        lifecycleScope.launch {
            val userCredentials = DocuSignClient.getUserCredentials()
            Log.d(TAG, "onViewCreated: connecting...")
            activityLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    OAuthViewModel.INTEGRATION_APPS,
                    userCredentials,
                    null,
                    (entity as BinderTransaction).appId
                )
            )
        }
    }

    override fun loadThumbnail(
        credentials: IntegrationInfo,
        envelopeId: String,
        templateId: String,
        doc: DocumentTemplate.Document,
        position: Int,
        thumbIv: ImageView
    ) {
        Log.d(TAG, "loadPageThumbnail: doc=$doc")
        // With an envelope id the thumbnail comes from the sent envelope, and otherwise from the
        // template. Both requests ask for page 1, need a non-null doc id and name (!!), and ignore
        // errors, so the ImageView keeps whatever it already shows.
        if (!TextUtils.isEmpty(envelopeId)) {
            DocuSignClient.getRecipientPageThumbnail(
                lifecycleScope,
                envelopeId,
                credentials,
                doc.id!!,
                doc.name!!,
                1,
                { url: String? ->
                    val options = RequestOptions()
                    // CenterCrop runs first, so the rounded corners are cut from the cropped
                    // bitmap and show at the view's edges.
                    options.transform(
                        CenterCrop(),
                        RoundedCorners(ApplicationDelegate.getDimensionPixelSize(DimenRes.thumbnail_corner_radius))
                    )
                    // Glide is bound to the application context, so the load is tied to the
                    // application's lifecycle, not this fragment's.
                    Glide.with(ApplicationDelegate.getContext())
                        .load(url)
                        .apply(options)
                        .into(thumbIv)
                },
                { _, _ -> }
            )
        } else {
            DocuSignClient.getTemplatePageThumbnail(
                lifecycleScope,
                templateId,
                credentials,
                doc.id!!,
                doc.name!!,
                1,
                { url: String? ->
                    val options = RequestOptions()
                    options.transform(
                        CenterCrop(),
                        RoundedCorners(ApplicationDelegate.getDimensionPixelSize(DimenRes.thumbnail_corner_radius))
                    )
                    Glide.with(ApplicationDelegate.getContext())
                        .load(url)
                        .apply(options)
                        .into(thumbIv)
                },
                { _, _ -> })
        }
    }

    override fun downloadFile(
        credentials: IntegrationInfo,
        envelopeId: String,
        templateId: String,
        doc: DocumentTemplate.Document,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // Adapts the client's nullable message to the non-null String the caller expects, using ""
        // for null.
        val onError = { code: Int, msg: String? -> onFailure(code, msg ?: "") }
        Log.d(TAG, "downloadDSDocument: ")
        // The same envelope-or-template choice as loadThumbnail, except that here the check is
        // String.isNotEmpty.
        if (envelopeId.isNotEmpty()) {
            DocuSignClient.getRecipientDocument(
                lifecycleScope,
                envelopeId,
                credentials,
                doc.id!!,
                doc.name!!,
                onSuccess,
                onError
            )
        } else {
            DocuSignClient.getTemplateDocument(
                lifecycleScope,
                templateId,
                credentials,
                doc.id!!,
                doc.name!!,
                onSuccess,
                onError
            )
        }
    }

    override fun uploadFile(
        credentials: IntegrationInfo,
        templateId: String,
        boardId: String,
        dueTime: Long,
        signers: List<EnvelopeItem>,
        title: String,
        description: String,
        onSuccess: (ApiResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        // User-level credentials are fetched inside the coroutine and sent with the integration
        // credentials when the envelope is created. A null response calls neither callback.
        lifecycleScope.launch {
            val userCredentials = DocuSignClient.getUserCredentials()
            DocuSignClient.createEnvelope(
                userCredentials,
                templateId,
                boardId,
                dueTime,
                signers,
                title,
                description,
                credentials,
                { response -> response?.let(onSuccess) },
                { code, msg -> onFailure(code, msg ?: "") }
            )
        }
    }

    override fun uploadAttachments(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        // Both ids come from extension properties on the transaction. onSuccess is forwarded
        // unchanged, and only the failure message is adapted.
        val id = (entity as BinderTransaction).authId
        val serviceId = (entity as BinderTransaction).creatorUserId
        IntegrationClient.checkIntegration(
            lifecycleScope,
            id,
            serviceId,
            onSuccess
        ) { code, msg -> onFailure(code, msg ?: "") }
    }

    private fun isCommentEnabled(): Boolean {
        // With no chat permission object, comments are allowed.
        return chatPermission == null || chatPermission.isCommentsEnabled
    }

    override fun showCommentBar(): Boolean {
        // A mocked preview action never offers the comment bar.
        return if (isBaseObjectMocked()) {
            false
        } else {
            isCommentEnabled()
        }
    }

    override fun submitStepAction(
        customData: JSONObject,
        formData: String,
        step: BinderTransaction.Step,
        action: BinderTransaction.StepAction
    ) {
        Log.d(TAG, "submitStepAction: customData=$customData")
        // Each branch below dismisses this progress dialog in both its success and failure
        // callbacks.
        ProgressHelper.show(requireContext())
        // A step whose form data is the literal "Jumio" first records the step submission (-1 with
        // null payloads). It then asks for a verification link, built from the "inputs" field of
        // customData (or "" when absent) and the step and action ids.
        if ("Jumio" == formData) {
            fragmentPresenter?.let {
                (it as TransactionPresenter2).submitStepDetails(step, action, -1, null, null)
            }
            val request = JumioLinkRequest(
                customData.optString("inputs", ""),
                entity.customFolderNameOrDefault,
                entity.sequence,
                step.id,
                action.id
            )
            JumioClient.getJumioLink(lifecycleScope, request,
                { response ->
                    val url = response?.firstOrNull()?.url ?: ""
                    ProgressHelper.dismiss2()
                    if (!TextUtils.isEmpty(url)) {
                        BinderActionUtil.openUrlInCustomTab(requireContext(), url)
                    } else {
                        AndroidUtils.showCallbackAlert(requireContext(), null)
                    }
                },
                { _, _ ->
                    ProgressHelper.dismiss2()
                    AndroidUtils.showCallbackAlert(requireContext(), null)
                })
        } else {
            // Every other step posts the button press to the integration app. The request carries
            // the board, the button, the action payload as "input", and both sequence numbers.
            val requestJson = JSONObject()
            requestJson.put("board_id", binder.boardId)
            requestJson.put("button_id", action.id)
            // The JSONObject constructor throws JSONException if the action payload is not a JSON
            // object. A null appId is sent as "".
            val inputParam = JSONObject(action.payload)
            requestJson.put("input", inputParam)
            requestJson.put("step_sequence", step.sequence)
            requestJson.put("transaction_sequence", entity.sequence)
            val appId = (entity as BinderTransaction).appId
            IntegrationClient.submitAction(lifecycleScope, appId ?: "", requestJson,
                { response ->
                    ProgressHelper.dismiss2()
                    if (response != null) {
                        val output = response.output
                        if (output != null) {
                            val forms = output.forms
                            // Only a non-empty form list opens the form page. The page address
                            // comes from the current account id, the board id, both sequence
                            // numbers and the button id.
                            if (forms != null && !forms.isEmpty()) {
                                // Open the form of the current step in a web view.
                                val formUrl = "https://" + ClientInternal.getCurrentAccountId() + "/web/form/?boardId=" +
                                        binder.boardId + "&transactionSeq=" +
                                        (entity as BinderTransaction).sequence + "&stepSeq=" +
                                        step.sequence + "&buttonId=" +
                                        action.id + "&requestType=FILL_FORM"
                                startActivity(
                                    IntegrationAppFormActivity.createIntent(
                                        requireContext(), formUrl
                                    )
                                )
                            }
                            // This runs whether or not a form was opened, so one response can open
                            // a form and several URL tabs. Sub-actions of any type other than
                            // "open_url" are ignored.
                            val actions = output.actions
                            if (actions != null) {
                                for (action1 in actions) {
                                    if ("open_url" == action1.type) {
                                        // SubAction which opens a new webpage.
                                        action1.params.url?.let {
                                            BinderActionUtil.openUrlInCustomTab(requireContext(), it)
                                        }
                                    }
                                }
                            }
                        }
                        // A dialog in the response is shown with only an OK button, whatever the
                        // output contained.
                        val dialog = response.dialog
                        if (dialog != null) {
                            AndroidUtils.showCustomDialog(
                                requireContext(),
                                dialog.title,
                                dialog.message,
                                getString(StringRes.ok),
                                null,
                                null,
                                null,
                                true
                            )
                        }
                    }
                },
                { _, _ ->
                    ProgressHelper.dismiss2()
                    AndroidUtils.showCallbackAlert(requireContext(), null)
                })
        }
    }

    /**
     * Builds the meeting request body {"board": {"sessions": [{"session": {...}}], "name",
     * "is_flexible", "enable_waiting_room", "tags"}} and schedules it. startTime is the time
     * chosen in onMeetRequestConfirmed.
     */
    private fun buildMeetingSession(participants: InviteesVO, binderId: String, startTime: Long) {
        // LinkedHashMap keeps the keys in insertion order when they are copied into the session
        // JSON.
        val session = LinkedHashMap<String, Any>()
        session["scheduled_start_time"] = startTime
        val settings: CreateMeetRequest? = actionSettings
        // actionSettings must not be null here, and onMeetRequestConfirmed checks that. The end is
        // start plus duration: a start of 1000 with a duration of 1800000 ends at 1801000.
        session["scheduled_end_time"] = startTime + settings!!.duration
        val tags = JSONArray()
        // The block edits the settings' own session object in place, so enable_waiting_room, read
        // later from actionSettings, sees these changes. Without a session, tags stay empty and
        // the recording and privacy keys are left out.
        actionSettings?.session?.also {
            // Auto recording is switched off unless the user has ACD enabled and binder recording
            // is enabled. Otherwise the session's own value stays.
            if (!MyProfileInteractorImpl.getInstance().currentUser.isAcdEnabled
                || !CoreManager.getInstance().binderManager.isRecordingEnabled()
            ) {
                it.autoRecording = false
            }
            CoreManager.getInstance().binderManager.isVideoEnabled()
            // Both video flags are set to false here, so both video tags below are always sent as
            // "0".
            it.hostVideoOn = false
            it.participantVideoOn = false
            // The user's meeting default picks the security, as in MeetRequestViewModel: a waiting
            // room unless private or password meetings are the default. A private default keeps
            // the session's own waiting-room, password and privacy values.
            if (!CoreManager.getInstance().userManager.currentUser.isPrivateMeetingDefault
                && !CoreManager.getInstance().userManager.currentUser.isPasswordMeetingDefault) {
                // enable_waiting_room = true
                it.enableWaitingRoom = true
                // password_protected = false
                it.isPasswordProtected = false
                it.isPrivate = false
            } else if (CoreManager.getInstance().userManager.currentUser.isPasswordMeetingDefault) {
                // enable_waiting_room = false
                it.enableWaitingRoom = false
                // password_protected = true
                it.isPasswordProtected = true
                it.isPrivate = false
            }
            // Each tag repeats its key as client_uuid and name and carries "1" or "0" as a string
            // value.
            val priTag =
                JSONObject()
            priTag.put("client_uuid", "API_host_video_on")
            priTag.put("name", "API_host_video_on")
            priTag.put("string_value", if (it.hostVideoOn == true) "1" else "0")
            tags.put(priTag)
            val localTag =
                JSONObject()
            localTag.put("client_uuid", "API_participant_video_on")
            localTag.put("name", "API_participant_video_on")
            localTag.put(
                "string_value",
                if (it.participantVideoOn == true) "1" else "0"
            )
            tags.put(localTag)
            val mtuFlag =
                JSONObject()
            mtuFlag.put("client_uuid", "API_mute_participants_upon_entry")
            mtuFlag.put("name", "API_mute_participants_upon_entry")
            // Only an explicit true gives "1", and a null muteUponEntry is sent as "0".
            mtuFlag.put(
                "string_value",
                if (it.muteUponEntry != true) "0" else "1"
            )
            tags.put(mtuFlag)
            // Null flags are sent as false.
            session["auto_recording"] = it.autoRecording ?: false
            session["is_private"] = it.isPrivate ?: false
            session["password_protected"] = it.isPasswordProtected ?: false
        }
        session["topic"] = entity.title
        session["agenda"] = (entity as BinderTransaction).subTitle
        session["timezone"] = TimeZoneUtil.getDefaultTimeZoneId()
        // This is the folder name only when the invitees are exactly the binder's active members
        // (see onMeetRequestConfirmed), and "" otherwise.
        session["original_board_id"] = binderId
        session["disable_video"] = !CoreManager.getInstance().binderManager.isVideoEnabled()
        // 1800000 milliseconds, which is 30 minutes.
        session["milliseconds_allowed_to_join_before_start"] = 1800000

        val wrapTag =
            JSONObject()
        // The session map is copied into JSON only here, after every key has been set.
        wrapTag.put("session", JSONObject(session.toMap()))
        val arrTag = JSONArray()
        arrTag.put(wrapTag)
        val boardTag =
            JSONObject()
        boardTag.put("sessions", arrTag)
        boardTag.put("name", entity.title)
        boardTag.put("is_flexible", true)
        boardTag.put("enable_waiting_room", actionSettings?.session?.enableWaitingRoom ?: false)
        val mrBody = JSONObject()
        mrBody.put("board", boardTag)
        // boardTag is the same object already placed in mrBody, so tags added after that still end
        // up in the body.
        boardTag.put("tags", tags)
        // The super calls are explicit, and the callbacks use super@ActionDetailsFragment, so only
        // the base class's progress handling runs.
        super.showProgress()
        // The first step's assignee name is sent, so the transaction needs at least one step. Both
        // callbacks reset the holder's clicked flag and call onRetry to reload contacts, and the
        // success callback also logs the booking.
        MeetRequestClient.scheduleMeet(
            lifecycleScope, mrBody, participants, entity.objectId,
            entity.sequence, ActorNames.getName(
                (entity as BinderTransaction).steps[0].assignee
            ),
            { _ ->
                super@ActionDetailsFragment.hideProgress()
                PostActivityUtil.logMeetRequestBooked(entity as BinderTransaction)
                (presenter as ActionDetailsViewHolder).setActionClicked(false)
                onRetry()
            },
            { _, _ ->
                super@ActionDetailsFragment.hideProgress()
                AndroidUtils.showCallbackAlert(requireContext(), null)
                (presenter as ActionDetailsViewHolder).setActionClicked(false)
                onRetry()
            }
        )
    }

    private fun completeManually() {
        Log.d(TAG, "onOptionsItemSelected: MENU_ID_COMPLETE_STEP")
        // Only the first step is completed. Each of its actions is submitted with 20 and a
        // MANUAL_COMPLETE_ACTION payload, and no progress is shown and no result is handled here.
        val step = (entity as BinderTransaction).steps[0]
        for (action in step.actions) {
            fragmentPresenter.submitStepDetails(
                step,
                action,
                20,
                "{\"type\":\"MANUAL_COMPLETE_ACTION\"}",
                null
            )
        }
    }

    private fun onFinishConfirmed(dialog: DialogInterface?, which: Int) {
        // Whichever button was pressed, the host activity is closed.
        requireActivity().finish()
    }

    private fun onNewActionConfirmed(dialog: DialogInterface?, which: Int) {
        // Opens the action editor for changes, not as a relaunch.
        launchNewAction()
    }

    private fun onStartActionConfirmed(dialog: DialogInterface?, which: Int) {
        // Opens the action editor as a relaunch of this action.
        launchNewAction(true)
    }

    private fun onRemindTimeSelected(time: Long) {
        // Does nothing if the fragment presenter is null. The cast throws if it is not a
        // TransactionPresenter2.
        fragmentPresenter?.let {
            (it as TransactionPresenter2).updateReminderTime(time)
        }
    }

    /**
     * postponeTime becomes the meeting's scheduled start. The invitee lists are built in a
     * coroutine and then handed to buildMeetingSession.
     */
    override fun onMeetRequestConfirmed(postponeTime: Long) {
        Log.d(TAG, "onMeetRequestConfirmed: ")
        if (actionSettings != null && entity != null) {
            lifecycleScope.launch {
                val inviteesVO = InviteesVO()
                val participants = ArrayList<String>()
                val emails = ArrayList<String>()
                val phones = ArrayList<String>()

                // An id takes priority over an email, and an email over a phone. Ids are
                // deduplicated but emails and phones are not, and an invitee with none of the
                // three is skipped.
                actionSettings!!.participants?.forEach { invitee ->
                    if (!TextUtils.isEmpty(invitee.id)) {
                        if (!participants.contains(invitee.id!!)) {
                            participants.add(invitee.id!!)
                        }
                    } else if (!TextUtils.isEmpty(invitee.email)) {
                        emails.add(invitee.email!!)
                    } else if (!TextUtils.isEmpty(invitee.phone)) {
                        phones.add(invitee.phone!!)
                    }
                }

                // The current user, the host and every step assignee's userId are then added once
                // each. Team assignees also add their userId, not their teamId.
                val myUserId = MyProfileInteractorImpl.getInstance().currentUser.userId
                if (!participants.contains(myUserId)) {
                    participants.add(myUserId)
                }

                actionSettings!!.host?.id?.let {
                    if (!participants.contains(it)) {
                        participants.add(it)
                    }
                }

                (entity as BinderTransaction).steps.forEach { step ->
                    val assigneeId = step.assignee.userId
                    if (!participants.contains(assigneeId)) {
                        participants.add(assigneeId)
                    }
                }
                val presenterImpl = fragmentPresenter as TransactionPresenter2
                // The collected ids are passed through filterDeletedMembers with the presenter and
                // binder, and its result becomes the invitee user ids.
                val users = filterDeletedMembers(presenterImpl, participants, binder)
                inviteesVO.setUserIds(users)
                inviteesVO.setEmails(emails)
                inviteesVO.setPhoneNumbers(phones)

                val activeMembers = binder.members.filter { !it.isDeleted }
                // The comparison uses the unfiltered participant list. Example: with active
                // members {a, b}, participants [a, b] give the folder name, while [a, b, c], or
                // any email or phone, give "".
                val binderId =
                    if (emails.isEmpty() && phones.isEmpty()) {
                        if (participants.toSet() == activeMembers.map { it.userId }.toSet()) {
                            (entity as BinderTransaction).customFolderNameOrDefault
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                buildMeetingSession(inviteesVO, binderId, postponeTime)
            }
        }
    }

    fun showSnackbar(msg: String): Snackbar {
        // If the activity has no snackbar container, the snackbar is anchored to the content root.
        val view = requireActivity().findViewById<View>(ViewIds.snackbar_container)
            ?: requireActivity().findViewById(android.R.id.content)
        // The Snackbar is returned so callers can dismiss or change it.
        val snackbar = SnackbarUtils.makeSnackbar(requireContext(), view, msg, Snackbar.LENGTH_LONG, false)
        snackbar.show()
        return snackbar
    }

    fun showProcessingSnackbar(): Snackbar {
        val view = requireActivity().findViewById<View>(ViewIds.snackbar_container)
            ?: requireActivity().findViewById(android.R.id.content)
        val str = ApplicationDelegate.getStringById(StringRes.processing)
        val snackbar =
            SnackbarUtils.makeSnackbar(requireContext(), view, str, Snackbar.LENGTH_LONG, true)
        snackbar.show()
        return snackbar
    }

    private fun updateViewHolder(
        s: CreateMeetRequest?,
        availabilities: List<MrAvailability>?,
        userBinder: UserBinder?,
        setupUrl: Boolean,
        checkSetupByV1: Boolean,
        userAvailability: List<ContactInfo<*>>?,
        isMeetingActive: Boolean
    ) {
        // Binding is skipped while the holder does not exist yet, for example if the posted
        // message runs before createListAdapter.
        if (presenter != null) {
            (presenter as ActionDetailsViewHolder).bindMeetingRequest(
                s,
                availabilities,
                userBinder,
                setupUrl,
                checkSetupByV1,
                userAvailability,
                isMeetingActive
            )
        }
    }

    private fun deleteTransaction(dialog: DialogInterface?, which: Int) {
        // The state is checked again when the dialog is confirmed. A deleted or invalid object is
        // only logged, and a closed action shows the delete error alert.
        if (entity != null && !(entity as BinderTransaction).isDeleted) {
            if (!entity.isOpen) {
                BinderActionUtil.showDeleteErrorAlert(requireContext())
            } else {
                // The transaction is handed to DocuSignUtil.handleTransaction before it is removed
                // through the presenter.
                DocuSignUtil.handleTransaction(lifecycleScope, entity as BinderTransaction)
                (fragmentPresenter as TransactionPresenter2).removeTransaction()
            }
        } else {
            Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, invalid action object!")
        }
    }

    private fun launchNewAction(isRelaunching: Boolean = false) {
        val context: Context = requireContext()
        // A mocked action is edited against its workflow step's object. A stored one is edited
        // against the binder.
        val objectId: String =
            if (isBaseObjectMocked()) entity.workflowStep.objectId else binderId
        startActivity(
            NewActionActivity.transactionObjectIntent(
                context, objectId,
                entity as BinderTransaction, isRelaunching
            )
        )
    }

    private fun canRemind(): Boolean {
        // Remind is offered only for type 79 with reminders enabled for the user and a status
        // other than 30. The binder must exist and not be ACD, and either the content or the to-do
        // must not be editable.
        if (entity.type == 79
            && MyProfileInteractorImpl.getInstance().currentUser.isRemindEnabled
            && entity.status != 30
        ) {
            val binderObject = binder
            if (binderObject != null && !binderObject.isAcd
                && (!WorkflowUtil.canEditContent(entity) || !isTodoEditable())
            ) {
                return true
            }
        }
        return false
    }

    //是否需要显示完成流程按钮
    private fun canCompleteManually(): Boolean {
        // Shown only for type 78 with status 10, at least one step and ACD enabled for the user.
        // It then depends on whether the first step has action logs.
        if (entity.type == 78 && entity.status == 10) {
            val steps = (entity as BinderTransaction).steps
            if (steps.isNotEmpty() && MyProfileInteractorImpl.getInstance().currentUser.isAcdEnabled) {
                return (entity as BinderTransaction).steps[0].hasActionLogs()
            }
        }
        return false
    }

    private fun isEditable(): Boolean {
        // Editable means the action is not part of a workflow step, passes the internal-action
        // restriction for the binder owner, and is still open.
        return entity.workflowStep == null
                && BinderActionUtil.isInternalActionRestricted(isBinderOwner(), entity)
                && entity.isOpen
    }

    private fun showEditDialog() {
        // ACD binders get their own title, message and confirm text. Confirming opens the editor
        // without relaunching.
        AlertDialogBuilder(requireContext())
            .title(if (binder.isAcd) StringRes.edit_acd_action_title else StringRes.edit_action_title)
            .message(if (binder.isAcd) StringRes.edit_acd_action_message else StringRes.edit_action_message)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(if (binder.isAcd) StringRes.edit_acd_action_confirm else StringRes.edit_action_confirm) { d, w ->
                onNewActionConfirmed(d, w)
            }.showDialog()
    }

    private fun showStartDialog() {
        // Confirming restarts the action through launchNewAction(true). Cancel only closes the
        // dialog.
        AlertDialogBuilder(requireActivity())
            .title(StringRes.restart_action_title)
            .message(StringRes.restart_action_message)
            .setPositiveButton(StringRes.restart_action_confirm) { d, w ->
                onStartActionConfirmed(d, w)
            }
            .setNegativeButton(StringRes.cancel, null)
            .showDialog()
    }

    private fun onNavigationClick(v: View?) {
        // The navigation button acts like the system back button, but only while the fragment is
        // attached.
        if (activity != null) {
            requireActivity().onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // getInt returns the default when the key is missing. The !! throws only when the fragment
        // has no arguments at all.
        stepPosition = args?.getInt("workflow_step_position", -1)!!
        previewType = requireArguments().getInt("workflow_preview_type", 102)
        // This registration is paired with the unregister in onDestroy. onSubscribeEvent receives
        // events only between the two.
        EventBus.getDefault().register(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Previews (any value other than 102) get no menu items at all, not even those from the
        // superclass.
        if (previewType != 102) {
            return
        }
        super.onCreateOptionsMenu(menu, inflater)
        // Outside a tag context the full menu is built. Restart wins over Edit when both would
        // apply. The order values place Remind (0) first, then Restart or Edit and Workflow info
        // (1), Complete (2) and Delete (4).
        if (!isStartFromTag()) {
            val isOwner = entity.creator?.isOwner ?: false
            Log.d(
                TAG,
                "onCreateOptionsMenu: isOwner=$isOwner"
            )
            if (WorkflowUtil.canReopenContent(entity) && isTodoEditable()) {
                menu.add(Menu.NONE, MENU_ID_TRANSACTION_START, 1, StringRes.restart)
            } else if (WorkflowUtil.canEditContent(entity) && isTodoEditable()) {
                menu
                    .add(
                        Menu.NONE,
                        MENU_ID_EDIT_CONTENT, 1, StringRes.edit
                    )
            }
            if (entity.workflowStep != null) {
                menu.add(Menu.NONE, MENU_ID_WORKFLOW_INFO, 1, StringRes.workflow_info)
            }
            // Delete needs an editable action that has not started or whose to-do is still
            // editable. Its title is tinted with the delete colour through a span over the whole
            // text.
            if (isEditable() && (!entity.isStarted || isTodoEditable())) {
                val deleteItem =
                    menu.add(Menu.NONE, MENU_ID_TRANSACTION_DELETE, 4, StringRes.delete)
                val spanText = SpannableString(deleteItem.title.toString())
                spanText.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(requireContext(), ColorRes.delete_text)
                    ), 0,
                    spanText.length, 0
                )
                deleteItem.title = spanText
            }
            if (canRemind()) {
                // A reminder time above 0 means one is already set, so the item reads "remind
                // again".
                if ((entity as BinderTransaction).myReminderTime > 0L) {
                    menu.add(Menu.NONE, MENU_ID_TRANSACTION_REMIND, 0, StringRes.remind_again)
                } else {
                    menu.add(Menu.NONE, MENU_ID_TRANSACTION_REMIND, 0, StringRes.remind)
                }
            }
            if (canCompleteManually()) {
                Log.d(TAG, "onCreateOptionsMenu: can complete it manually.")
                // The label depends on whether the action is a workflow step.
                menu.add(
                    Menu.NONE, MENU_ID_COMPLETE_STEP,
                    2, if (entity.workflowStep != null) StringRes.complete_step else StringRes.complete_action
                )
            }
        } else if (WorkflowUtil.canReopenContent(entity) && isTodoEditable()) {
            // Started from a tag, the menu offers at most Restart or Edit.
            menu
                .add(Menu.NONE, MENU_ID_TRANSACTION_START, 1, StringRes.restart)
        } else if (WorkflowUtil.canEditContent(entity) && isTodoEditable()) {
            menu.add(
                Menu.NONE,
                MENU_ID_EDIT_CONTENT, 1, StringRes.edit
            )
        }
        // if the menu is empty close it.
        if (0 == menu.size()) {
            activity?.closeOptionsMenu()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch falls through to the superclass, whose result is returned whether or not an
        // item was handled here.
        when (item.itemId) {
            MENU_ID_TRANSACTION_COMPLETE -> if (!entity.isStarted) {
                showDatePicker(entity.expirationDate)
            }

            // The same validity checks as deleteTransaction. Here an open action asks for
            // confirmation first, with the action title in the alert.
            MENU_ID_TRANSACTION_DELETE -> if (entity != null && !(entity as BinderTransaction).isDeleted) {
                if (!entity.isOpen) {
                    BinderActionUtil.showDeleteErrorAlert(requireContext())
                } else {
                    BinderActionUtil.showConfirmAlert(
                        requireContext(),
                        entity.title,
                        DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                            deleteTransaction(
                                dialog,
                                which
                            )
                        })
                }
            } else {
                Log.w(
                    TAG,
                    "onOptionsItemSelected: MENU_ID_TRANSACTION_DELETE, invalid action object!"
                )
            }

            // The picker starts at the current reminder time. The chosen time is saved through
            // updateReminderTime.
            MENU_ID_TRANSACTION_REMIND -> if (entity != null && (entity as BinderTransaction).status != 30) {
                DateTimePickerHelper.showDateTimePicker(
                    context,
                    this,
                    (entity as BinderTransaction).myReminderTime,
                    "REMIND_DATE_PICKER",
                    this
                ) { time: Long ->
                    onRemindTimeSelected(time)
                }
            }

            // For a mocked action, type 75 opens the envelope editor for the workflow step's
            // object. Other types open the action editor directly without asking.
            MENU_ID_EDIT_CONTENT -> if (isBaseObjectMocked()) {
                Log.d(TAG, "onOptionsItemSelected: MENU_ID_EDIT_CONTENT, base object not existing")
                Log.d(TAG, "onOptionsItemSelected: mocked base object -> $entity")
                if (entity != null && (entity as BinderTransaction).type == 75) {
                    startActivity(
                        NewEnvelopeActivity.createActionIntent(
                            requireContext(), entity.workflowStep.objectId,
                            entity as BinderTransaction
                        )
                    )
                } else {
                    launchNewAction()
                }
            } else {
                // For a stored action, type 75 opens the envelope editor for the binder. Other
                // types ask for confirmation through showEditDialog first.
                if (entity != null
                    && (entity as BinderTransaction).type == 75
                ) {
                    val context: Context = requireContext()
                    val objectId: String = binderId
                    startActivity(
                        NewEnvelopeActivity.createActionIntent(
                            context,
                            objectId,
                            entity as BinderTransaction
                        )
                    )
                } else {
                    showEditDialog()
                }
            }

            // The stored step position and the entity's workflow step are handed to
            // confirmRemoveStep.
            MENU_ID_WORKFLOW_INFO -> confirmRemoveStep(stepPosition, entity.workflowStep)
            MENU_ID_COMPLETE_STEP -> completeManually()
            MENU_ID_TRANSACTION_START -> showStartDialog()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With no thread mode given, EventBus delivers on the thread that posted the event. Codes
     * other than the four below are ignored, and the snackbars appear only while the fragment has
     * a view.
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        when (event.code) {
            221 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REASSIGN_SUCCESS")
                presenter?.bindContent()
            }
            228 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                view?.let { SnackbarUtils.showSnackbarFromResId(it, StringRes.step_added, Snackbar.LENGTH_SHORT) }
            }
            229 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED")
                view?.let { SnackbarUtils.showSnackbarFromResId(it, StringRes.action_edited, Snackbar.LENGTH_SHORT) }
            }
            230 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED")
                view?.let { SnackbarUtils.showSnackbarFromResId(it, StringRes.step_edited, Snackbar.LENGTH_SHORT) }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the view with this id is not a MaterialToolbar.
        toolbar = findViewById(ViewIds.toolbar) as MaterialToolbar
        toolbar.visibility = if (showToolbar()) View.VISIBLE else View.GONE
        toolbar.setNavigationOnClickListener { v: View? -> onNavigationClick(v) }
        setHasOptionsMenu(true)

        if (activity != null) {
            (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            val actionBar = (activity as AppCompatActivity).supportActionBar
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                // The step position is recomputed here, after onCreate, because binder and entity
                // are needed to find it.
                if (-1 == stepPosition) {
                    stepPosition = WorkflowUtil.getStepPosition(binder, entity)
                }
                // When the action is not a step, the title shows its creator and the subtitle its
                // creation time. Example: with stepPosition 2, previewType 102 gives the
                // Step_n_details text with 2, and 101 gives Step_n_preview with 2,
                // word-capitalized.
                if (stepPosition == -1) {
                    val creator = entity.creator
                    val createdTime = entity.createdTime
                    actionBar.setTitle(ActorNames.getDisplayName(creator))
                    actionBar.setSubtitle(DateFormatter.formatFullTimestamp(createdTime))
                } else if (previewType == 102) {
                    if (stepPosition == 0) {
                        actionBar.setTitle(getString(StringRes.Step_details))
                    } else {
                        actionBar.setTitle(getString(StringRes.Step_n_details, stepPosition))
                    }
                } else {
                    if (stepPosition == 0) {
                        actionBar.setTitle(
                            getString(StringRes.Step_preview)
                                .capitalizeWords()
                        )
                    } else {
                        actionBar.setTitle(
                            getString(StringRes.Step_n_preview, stepPosition)
                                .capitalizeWords()
                        )
                    }
                }
            }
            setHasOptionsMenu(true)
        }
        // A mocked action is pushed into the presenter at once so the header can bind before the
        // real object is found.
        if ((null != entity) && null != presenter && (isBaseObjectMocked())) {
            presenter.setModel(entity as BinderTransaction)
        }
        if (isBaseObjectMocked()) {
            // Here the token comes from the fragment arguments, while showEmptyState takes it from
            // the workflow step.
            val tempViewToken = arguments?.getString("workflow_step_temp_binder_view_token")
            fragmentPresenter.findTransactionObject(tempViewToken)
        }
    }

    fun doReconnected() {
        // Starts DocuSign OAuth with the current auth id. The result goes to the DOCUSIGN branch
        // of activityLauncher, which saves it and may emit the start event.
        lifecycleScope.launch {
            val uc = DocuSignClient.getUserCredentials()
            Log.d(TAG, "doReconnected")
            activityLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    OAuthViewModel.DOCUSIGN, uc, DocuSignClient.getAuthId()
                )
            )
        }
    }

    override fun openFile(
        credentials: IntegrationInfo,
        onSuccess: () -> Unit,
        onFailure: (Int, String) -> Unit
    ) {
        Log.d(TAG, "validateAuth")
        // For error code 2083 the list is scrolled to the top before the failure is forwarded. A
        // null message becomes "".
        DocuSignClient.validateAuth(lifecycleScope, credentials, onSuccess) { code: Int, msg: String? ->
            if (code == 2083) {
                feedList.scrollToPosition(0)
            }
            onFailure(code, msg ?: "")
        }
    }

    override fun onRetry() {
        // Reloads the transaction contacts with the preview type and arguments. It is also called
        // after every meeting scheduling attempt.
        val p = fragmentPresenter as TransactionPresenter2
        p.loadTransactionContacts(lifecycleScope, previewType, requireArguments())
    }

    override fun onStepDone(step: BinderTransaction.Step, completeCallback: Callback<Void>?) {
        showProgress()
        // The current user is invited to the binder before the step field is set for that user.
        BinderActionUtil.inviteUserToBinder(
            binder, MyProfileInteractorImpl.getInstance().currentUser.userId
        )
        (fragmentPresenter as TransactionPresenter2)
            .setStepField(
                step,
                MyProfileInteractorImpl.getInstance().currentUser.userId,
                "",
                true,
                object : Callback<Void> {
                    // Each failure is forwarded to completeCallback, progress is hidden, and a
                    // yes/no dialog is shown with status == 3000 as its flag. Its positive action
                    // runs onStepDone again with the same callback, so a retried step can report
                    // several errors before completing.
                    override fun onError(
                        status: Int,
                        message: String
                    ) {
                        completeCallback?.onError(status, message)
                        hideProgress()
                        AndroidUtils.showYesNoDialog(
                            requireActivity(),
                            status == 3000,
                            { _: DialogInterface, _: Int -> onStepDone(step, completeCallback) },
                            null
                        )
                    }

                    override fun onCompleted(result: Void?) {
                        // Progress is hidden before the caller's completion callback runs.
                        hideProgress()
                        completeCallback?.onCompleted(result)
                    }
                })
    }

    override fun canEdit(): Boolean {
        // A mocked preview action is never editable, whatever the superclass allows.
        return if (isBaseObjectMocked()) {
            false
        } else super.canEdit()
    }

    /**
     * The parameter entity is the item being opened, and this.entity is the action. A mocked
     * action opens the general attachments page from the presenter's transaction object. A stored
     * one opens the mandatory-attachments page for the binder.
     */
    override fun onEntityOpened(entity: EntityBase?) {
        if (isBaseObjectMocked()) {
            Navigator.navigateToAttachmentsPageWithOptions(
                activity,
                fragmentPresenter.transactionObject,
                fragmentPresenter.transaction,
                entity,
                null,
                true,
                true,
                false,
                isStartFromTag(),
                false,
                false
            )
        } else {
            Navigator.navigateToMandatoryAttachments(
                activity,
                binder,
                this.entity,
                entity,
                null,
                true,
                true,
                false,
                isStartFromTag(),
                true
            )
        }
    }

    companion object {
        private const val TAG = "ActionDetailsFragment"

        /**
         * Item ids that onCreateOptionsMenu adds and onOptionsItemSelected matches against.
         */
        private const val MENU_ID_TRANSACTION_COMPLETE = 1027
        private const val MENU_ID_TRANSACTION_DELETE = 1028
        private const val MENU_ID_TRANSACTION_REMIND = 1031
        private const val MENU_ID_EDIT_CONTENT = 1034
        private const val MENU_ID_WORKFLOW_INFO = 1035
        private const val MENU_ID_COMPLETE_STEP = 1036
        private const val MENU_ID_TRANSACTION_START = 1037
    }
}
