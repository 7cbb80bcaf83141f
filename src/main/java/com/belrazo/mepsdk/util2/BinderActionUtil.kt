package com.belrazo.mepsdk.util2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils

import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

import app.ApplicationDelegate
import app.feed.CoreManager
import app.feed2.ActionObjectState
import app.resources.ClientInternal
import app.res.ResourceIdsMain
import app.resources.StringRes
import binder.steps.StepRowViews
import com.talmelor.service.docusign.DSActivity
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.mepsdk.api.OAuthService
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.contentlibrary.ContentLibraryListFragment
import com.belrazo.mepsdk.milestone.WorkflowItemEditFragment
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import feed.text.HandlerRegistry
import feed.text.TransactionType
import integration.JumioApi
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels

object BinderActionUtil {
    /**
     * Tag for most log calls here; onNextClick's warning and jumpToContentLibrary log under
     * "WorkflowFragment" instead.
     */
    private val logTag: String = "BinderActionUtil"

    @JvmStatic
    fun getStepName(workflowStep: WorkflowStep): String {
        var title = ""
        if (isWorkflowStepSupported(workflowStep)) {
            // A null base object yields a null transaction here. A non-null base object of another
            // class makes the cast throw ClassCastException.
            val transaction: BinderTransaction? = workflowStep.baseObject as BinderTransaction?
            val transactionTitle: String? = transaction?.getTitle()
            if (transactionTitle != null) {
                title = transactionTitle
            }
        } else if (workflowStep.getType() == 60) {
            title = (workflowStep.baseObject as BinderTodo?)!!.getName()
        } else if (workflowStep.getType() == 50) {
            val file: SignatureFile? = workflowStep.baseObject as SignatureFile?
            title = file!!.getName()
        }
        return title
    }

    /**
     * Whether the given action type is supported as a workflow step.
     */
    @JvmStatic
    fun isSupportedActionType(
        objectType: Int
    ): Boolean {
        // Exactly nine step codes count as supported, and 50 and 60 are not among them. That is
        // why getStepName reaches its 60 and 50 branches at all.
        return when (objectType) {
            20, 70, 30, 31, 40, 41, 72, 73, 74 -> true
            else -> false
        }
    }

    /**
     * Maps a step type code to a localized label. Ten codes use fixed string resources, with 60
     * and 74 sharing the To-Do label. Any other code, including the supported 73, is converted to
     * a TransactionType whose integration handler builds details from the step's transaction
     * sub-type. asTitle only matters in that fallback, where it chooses label over subtitle.
     */
    @JvmStatic
    fun getStepTypeLabel(workflowStep: WorkflowStep, asTitle: Boolean = true): String {
        return when (workflowStep.getType()) {
            20 -> {
                ApplicationDelegate.getStringById(StringRes.Form)
            }
            50 -> {
                ApplicationDelegate.getStringById(StringRes.E_Sign)
            }
            60 -> {
                ApplicationDelegate.getStringById(StringRes.To_Do_)
            }
            70 -> {
                ApplicationDelegate.getStringById(StringRes.DocuSign)
            }
            72 -> {
                ApplicationDelegate.getStringById(StringRes.Launch_Web_App)
            }
            74 -> {
                ApplicationDelegate.getStringById(StringRes.To_Do_)
            }
            30 -> {
                ApplicationDelegate.getStringById(StringRes.File_Request)
            }
            31 -> {
                ApplicationDelegate.getStringById(StringRes.Meeting_Request)
            }
            40 -> {
                ApplicationDelegate.getStringById(StringRes.Approval)
            }
            41 -> {
                ApplicationDelegate.getStringById(StringRes.Acknowledgement)
            }
            else -> {
                val transactionType = TransactionType.fromValue(workflowStep.getType())
                val handler = HandlerRegistry.handlerForIntegrationType(transactionType)
                val ctx = ClientInternal.getApplication()
                val builder = handler.createDetails(ctx, workflowStep.getTransactionSubType())
                // Only the fallback reads the base object. The safe cast hands withTransaction a
                // null when the base object is missing or is not a BinderTransaction.
                val baseObject: EntityBase? = workflowStep.baseObject
                if (asTitle) builder.withTransaction(baseObject as? BinderTransaction).label else builder.withTransaction(
                    baseObject as? BinderTransaction
                ).subtitle
            }
        }
    }

    /**
     * Same code list as isSupportedActionType, applied to the step's own type.
     */
    @JvmStatic
    fun isWorkflowStepSupported(workflowStep: WorkflowStep): Boolean {
        return isSupportedActionType(workflowStep.getType())
    }

    /**
     * Non-cancelable delete prompt whose title has the type name formatted in; templates get a
     * different message. It has only a positive button, so the dialog closes only through OK,
     * which runs listener.
     */
    @JvmStatic
    fun showTypeConfirmAlert(
        ctx: Context,
        isTemplate: Boolean,
        type: String,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialogBuilder(ctx).setTitle(ctx.getString(StringRes.msg_delete_action_title_v2, type))
            .messageRes(
                if (isTemplate) StringRes.msg_delete_binder_template_msg else StringRes.msg_delete_action_msg
            ).cancelable(false)
            .setPositiveButton(StringRes.OK, listener).showDialog()
    }

    /**
     * Delete confirmation with the item title formatted into the message. Cancel has a null
     * listener and only dismisses; Delete runs listener.
     */
    @JvmStatic
    fun showConfirmAlert(
        ctx: Context,
        title: String,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialogBuilder(ctx).title(StringRes.confirm_delete_title)
            .message(ctx.getString(StringRes.msg_confirm_delete_action, title)).setNegativeButton(
            StringRes.cancel, null
        ).setPositiveButton(StringRes.delete, listener).showDialog()
    }

    /**
     * Same layout as showConfirmAlert, but with the permanent-delete message and a "delete
     * permanently" button label.
     */
    @JvmStatic
    fun showTitledConfirmAlert(
        ctx: Context,
        title: String,
        listener: DialogInterface.OnClickListener
    ) {
        AlertDialogBuilder(ctx).title(StringRes.confirm_delete_title)
            .message(ctx.getString(StringRes.msg_permanent_delete_action_v2, title))
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.delete_permanently, listener).showDialog()
    }

    /**
     * Plain failure notice; OK has no listener, so nothing runs after it.
     */
    @JvmStatic
    fun showDeleteErrorAlert(ctx: Context) {
        AlertDialogBuilder(ctx)
            .title(StringRes.msg_delete_failed_title).messageRes(StringRes.msg_delete_failed_msg)
            .setPositiveButton(StringRes.OK, null).showDialog()
    }

    @JvmStatic
    fun showInfoAlert(ctx: Context) {
        AlertDialogBuilder(ctx)
            .title(StringRes.info_alert_title).messageRes(StringRes.info_alert_msg)
            .setPositiveButton(StringRes.OK, null).showDialog()
    }

    /**
     * The type string is formatted into the add-failed message; OK only dismisses.
     */
    @JvmStatic
    fun showErrorAlert(ctx: Context, type: String) {
        AlertDialogBuilder(ctx).title(StringRes.msg_add_failed_title)
            .message(ctx.getString(StringRes.msg_add_failed_msg, type))
            .setPositiveButton(StringRes.OK, null)
            .showDialog()
    }

    @JvmStatic
    fun getStepIconRes(
        objectType: Int,
        baseObject: EntityBase?
    ): Int {
        when (objectType) {
            20 -> {
                return ResourceIdsMain.ic_action_form
            }
            50 -> {
                return ResourceIdsMain.ic_action_esign
            }
            60 -> {
                return ResourceIdsMain.ic_action_todo
            }
            70 -> {
                return ResourceIdsMain.ic_action_docusign
            }
            30 -> {
                return ResourceIdsMain.ic_action_file_request
            }
            31 -> {
                return ResourceIdsMain.ic_action_meeting_request
            }
            40 -> {
                return ResourceIdsMain.ic_action_approval
            }
            41 -> {
                return ResourceIdsMain.ic_action_acknowledgement
            }
            72 -> {
                return ResourceIdsMain.ic_action_web_app
            }
            // Type 73 is the only case that looks at baseObject. A BinderTransaction whose
            // sub-type equals "Jumio" exactly, case included, gets the Jumio icon. For example, a
            // lower-case "jumio" falls through to the integration icon, while getTransactionLabel
            // compares the same value ignoring case.
            73 -> {
                if (baseObject is BinderTransaction) {
                    if (baseObject.getSubType() == "Jumio") {
                        return ResourceIdsMain.ic_action_jumio
                    }
                }
                return ResourceIdsMain.ic_action_integration
            }
            74 -> {
                return ResourceIdsMain.ic_action_todo
            }
            else -> {
                return ResourceIdsMain.ic_action_integration
            }
        }
    }

    /**
     * True when any of three conditions holds: the current user created the entity, the caller's
     * flag is set, or the global flow/internal-user check passes. Short-circuiting means the
     * singletons behind the last check are read only when the first two are false.
     */
    @JvmStatic
    fun isInternalActionRestricted(
        hasAdminAndEnabled: Boolean,
        entity: EntityBase
    ): Boolean {
        // The bare name hasAdminAndEnabled here is the Boolean parameter; the qualified call
        // reaches the no-argument function below.
        return hasInternalOwner(entity) || hasAdminAndEnabled || BinderActionUtil.hasAdminAndEnabled()
    }

    /**
     * True only for a BinderTransaction, BinderTodo or SignatureFile whose creator exists and
     * isMyself(). A null entity, any other entity class or a missing creator all give false.
     */
    @JvmStatic
    private fun hasInternalOwner(baseObject: EntityBase?): Boolean {
        var isInternalOwner = false
        if (baseObject is BinderTransaction) {
            val creator: BoardUser? = baseObject.getCreator()
            isInternalOwner = if (creator == null) {
                false
            } else {
                creator.isMyself()
            }
        } else if (baseObject is BinderTodo) {
            val creator: BoardUser? = baseObject.getCreator()
            isInternalOwner = if (creator == null) {
                false
            } else {
                creator.isMyself()
            }
        } else if (baseObject is SignatureFile) {
            val creator: BoardUser? = baseObject.getCreator()
            isInternalOwner = if (creator == null) {
                false
            } else {
                creator.isMyself()
            }
        }
        return isInternalOwner
    }

    /**
     * Requires both conditions: the binder manager reports flows available, and the current
     * profile user is internal. Both singletons are read on every call, so the answer follows
     * their latest state.
     */
    @JvmStatic
    fun hasAdminAndEnabled(): Boolean {
        return (CoreManager.getInstance().getBinderManager()
            .isFlowAvailable() && MyProfileInteractorImpl.getInstance().getCurrentUser().isInternal())
    }

    /**
     * Passes the transaction's own type and sub-type to getActionTitleRes.
     */
    @JvmStatic
    fun getTransactionTitleRes(transaction: BinderTransaction): Int {
        return getActionTitleRes(transaction.getType(), transaction.getSubType())
    }

    /**
     * Returns an icon resource id keyed on transaction type codes, which differ from the step
     * codes in getStepIconRes. Here 10 gives the approval icon and 20 the acknowledgement icon,
     * whereas step type 20 gets the form icon. Other codes ask the handler registry for an icon
     * built from subType; the default empty subType is passed through unchanged.
     */
    @JvmStatic
    fun getActionTitleRes(type: Int, subType: String? = ""): Int {
        return when (type) {
            10 -> {
                ResourceIdsMain.ic_action_approval
            }
            20 -> {
                ResourceIdsMain.ic_action_acknowledgement
            }
            30 -> {
                ResourceIdsMain.ic_action_file_request
            }
            50 -> {
                ResourceIdsMain.ic_action_form
            }
            75 -> {
                ResourceIdsMain.ic_action_docusign
            }
            77 -> {
                ResourceIdsMain.ic_action_web_app
            }
            else -> {
                HandlerRegistry.handlerForType(type).createIcon(subType).iconRes
            }
        }
    }

    /**
     * Permission warning shown by checkUserCanBeAssigned in place of a positive answer. Its only
     * button is a negative one labeled OK with no listener, so it just closes.
     */
    private fun showWarningAlert(context: Context) {
        AlertDialogBuilder(context)
            .title(StringRes.warning_add_permission_title)
            .messageRes(StringRes.warning_add_permission_msg)
            .setNegativeButton(StringRes.OK, null).showDialog()
    }

    /**
     * Returns true as soon as one clause holds. The clauses are: the owner is the current user and
     * internal; the board user or the requester is the current user; the requester is a BoardUser
     * that StepRowViews deems assignable; checkForInternal is set and hasAdminAndEnabled passes;
     * or the owner's object id makes a supported BinderEntity while the current user is a bot. &&
     * binds tighter than ||, so each line is one condition. Example: a foreign owner, null
     * boardUser and requester, checkForInternal false and a non-bot user give false.
     */
    @JvmStatic
    fun canReassignAction(
        owner: BoardUser,
        boardUser: BoardUser?,
        requester: User2?,
        checkForInternal: Boolean
    ): Boolean {
        Log.d(logTag, "canReassignAction: checkForInternal=$checkForInternal")
        return owner.isMyself() && owner.isInternal()
                || boardUser != null && boardUser.isMyself()
                || requester != null && requester.isMyself()
                || requester is BoardUser && StepRowViews.isAssignable(requester)
                || checkForInternal && hasAdminAndEnabled()
                || BinderEntity(owner.getObjectId()).isSupported() && MyProfileInteractorImpl.getInstance()
            .getCurrentUser().isBot()
    }

    /**
     * Six transaction codes get fixed labels and ignore subType and defaultLabel. For any other
     * code a non-empty defaultLabel wins outright. Only without one does the handler registry
     * build details from subType, returning label or subtitle per asTitle. Example: type 78 with
     * defaultLabel "Verify" returns "Verify" without touching the registry.
     */
    @JvmStatic
    fun getActionLabel(
        type: Int,
        subType: String?,
        asTitle: Boolean = true,
        defaultLabel: String? = null
    ): String {
        when (type) {
            10 -> {
                return ApplicationDelegate.getStringById(StringRes.Approval)
            }
            20 -> {
                return ApplicationDelegate.getStringById(StringRes.Acknowledgement)
            }
            30 -> {
                return ApplicationDelegate.getStringById(StringRes.File_Request)
            }
            50 -> {
                return ApplicationDelegate.getStringById(StringRes.Form)
            }
            75 -> {
                return ApplicationDelegate.getStringById(StringRes.DocuSign)
            }
            77 -> {
                return ApplicationDelegate.getStringById(StringRes.Launch_Web_App)
            }
            else -> {
                // TextUtils.isEmpty treats null and "" alike, so the !! below runs only on a
                // non-empty value.
                if (!TextUtils.isEmpty(defaultLabel)) {
                    return defaultLabel!!
                }
                return if (asTitle) {
                    val handler = HandlerRegistry.handlerForType(type)
                    val ctx = ClientInternal.getApplication()
                    handler.createDetails(ctx, subType).label
                } else {
                    val handler = HandlerRegistry.handlerForType(type)
                    val ctx = ClientInternal.getApplication()
                    handler.createDetails(ctx, subType).subtitle
                }
            }
        }
    }

    /**
     * Type 78 transactions whose sub-type is not "Jumio", compared ignoring case, get a label from
     * details built with withTransaction(transaction). That branch returns the label even when
     * asTitle is false. Everything else, including a Jumio type 78, goes through getActionLabel
     * with only type and sub-type.
     */
    @JvmStatic
    fun getTransactionLabel(
        transaction: BinderTransaction,
        asTitle: Boolean = true
    ): String {
        if (transaction.getType() == 78
            && !"Jumio".equals(transaction.getSubType(), true)
        ) {
            val handler = HandlerRegistry.handlerForType(transaction.getType())
            return handler.createDetails(
                ClientInternal.getApplication(), transaction.getSubType()
            ).withTransaction(transaction).label
        }
        return getActionLabel(
            transaction.getType(),
            transaction.getSubType(),
            asTitle
        )
    }

    /**
     * Shows an alert telling that the action can no longer be changed.
     */
    private fun showActionCompletedAlert(
        context: Context,
        actionType: Int,
        stepTitle: String?,
        stepHint: String? = null,
        isStepDone: Boolean = false,
        transaction: BinderTransaction? = null,
        onDismiss: (() -> Unit)?
    ): AlertDialog {
        // Codes 200 and 210 use the fixed To-Do and E-Sign labels. Otherwise a transaction that
        // exists and is not deleted is labeled by getTransactionLabel. A missing or deleted one
        // falls back to getActionLabel, with stepTitle passed in the sub-type slot and stepHint as
        // the default label. isStepDone only switches between the after-completed and
        // before-completed wording. The dialog can't be cancelled, so onDismiss runs only from OK.
        Log.d(logTag, "showActionCompletedOrDeletedAlert: actionType=$actionType")
        val title: String = when (actionType) {
            200 -> context.getString(StringRes.To_Do_)
            210 -> context.getString(StringRes.E_Sign)
            else -> if (transaction != null && !transaction.isDeleted()) {
                getTransactionLabel(transaction)
            } else {
                getActionLabel(actionType, stepTitle, defaultLabel = stepHint)
            }
        }
        return AlertDialogBuilder(context).setTitle(context.getString(StringRes.alert_cannot_complete_since_title))
            .cancelable(false)
            .message(
                context.getString(
                    if (isStepDone) StringRes.msg_after_completed_warning else StringRes.msg_before_completed_warning,
                    title
                )
            ).setPositiveButton(
                context.getString(StringRes.OK)
            ) { _, _ -> onDismiss?.invoke() }
            .showDialog()
    }

    /**
     * Shown by checkEditingStatus when ActionObjectState.isWorkflowActive() is true. It is
     * non-cancelable, and OK invokes onDismiss when one is given.
     */
    private fun showFlowFinishedAlert(context: Context, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(logTag, "showFlowFinishedAlert: ")
        return AlertDialogBuilder(context).title(StringRes.alert_cannot_complete_since_title).cancelable(false)
            .message(context.getString(StringRes.msg_flow_finished_warning))
            .setPositiveButton(
                context.getString(StringRes.OK)
            ) { _, _ -> onDismiss?.invoke() }
            .showDialog()
    }

    /**
     * count and maxSize are formatted into the message in that order, e.g. 20 and 20 fill both
     * placeholders of step_limit_reached_msg.
     */
    @JvmStatic
    fun showStepLimitReachedAlert(
        context: Context,
        count: Int,
        maxSize: Int,
        onDismiss: (() -> Unit)?
    ) {
        Log.d(logTag, "showStepLimitReachedAlert: ")
        AlertDialogBuilder(context).title(StringRes.step_limit_reached_title).cancelable(false)
            .message(context.getString(StringRes.step_limit_reached_msg, count, maxSize))
            .setPositiveButton(
                context.getString(StringRes.OK)
            ) { _, _ -> onDismiss?.invoke() }
            .showDialog()
    }

    /**
     * Reuses the flow-finished message under an "unable to add step" title. OK invokes onDismiss
     * when present.
     */
    fun showUnableToAddStepAlert(context: Context, onDismiss: (() -> Unit)?) {
        Log.d(logTag, "showUnableToAddStepAlert: ")
        AlertDialogBuilder(context).title(StringRes.unable_to_add_step_title).cancelable(false)
            .messageRes(StringRes.msg_flow_finished_warning)
            .setPositiveButton(
                context.getString(StringRes.OK)
            ) { _, _ -> onDismiss?.invoke() }
            .showDialog()
    }

    /**
     * messageRes is not the dialog body: its string is formatted into the title, and the body is
     * always unable_action_msg. The setters chain on one builder, which the separate statement
     * below then shows.
     */
    @JvmStatic
    fun showActionBlockedAlert(
        context: Context,
        messageRes: Int,
        onDismiss: (() -> Unit)?
    ) {
        val builder = AlertDialogBuilder(context)
        builder.setTitle(
            context.getString(
                StringRes.unable_action_title,
                context.getString(messageRes)
            )
        ).messageRes(StringRes.unable_action_msg)
            .cancelable(false)
            .setPositiveButton(
                StringRes.OK
            ) { _, _ -> onDismiss?.invoke() }
        builder.showDialog()
    }

    /**
     * Non-cancelable success notice; onDismiss runs from OK.
     */
    @JvmStatic
    fun showConfirmationAlert(context: Context, onDismiss: (() -> Unit)?) {
        val builder = AlertDialogBuilder(context)
        builder.title(StringRes.alert_successfully_saved_title).messageRes(StringRes.alert_successfully_saved_message)
            .cancelable(false)
            .setPositiveButton(
                StringRes.OK
            ) { _, _ -> onDismiss?.invoke() }
        builder.showDialog()
    }

    /**
     * Close prompt with a single OK button that runs onDismiss. Because it can't be cancelled,
     * there is no way to back out of it.
     */
    @JvmStatic
    fun showDiscardAlert(context: Context, onDismiss: (() -> Unit)?) {
        val builder = AlertDialogBuilder(context)
        builder.setTitle(context.getString(StringRes.alert_close)).messageRes(StringRes.alert_close_message)
            .cancelable(false)
            .setPositiveButton(
                StringRes.OK
            ) { _, _ -> onDismiss?.invoke() }
        builder.showDialog()
    }

    /**
     * Answers through callback whether userObject may be assigned, or shows the permission warning
     * instead. For a non-bot current user, the id goes to BizGroupInteractorImpl.addMembers and
     * the returned member decides. A bot current user is answered synchronously: assigning itself
     * needs isAssignmentAllowed, and any other user is accepted. onSuccess only ever receives
     * true; a refusal surfaces as the warning dialog.
     */
    @JvmStatic
    fun checkUserCanBeAssigned(
        context: Context,
        userObject: User2,
        callback: Callback<Boolean>
    ) {
        val currentUser: User2 = MyProfileInteractorImpl.getInstance().getCurrentUser()
        if (!currentUser.isBot()) {
            val list: MutableList<String> = ArrayList()
            list.add(userObject.getUserId())
            val bizGroupInteractor = BizGroupInteractorImpl()
            // Returned members are matched by user id. If the list is null or nothing matches,
            // neither callback method is called.
            bizGroupInteractor.addMembers(list, object : Callback<List<BizGroupMember>> {
                override fun onSuccess(users: List<BizGroupMember>?) {
                    if (users != null) {
                        for (user in users) {
                            if (userObject.getUserId() == user.getUserId()) {
                                // Copies the member's ACL onto the caller's userObject, so the
                                // relation read next reflects the membership just returned.
                                userObject.setRelation(user.getAcl())
                                val relation = userObject.getRelation()
                                var goodReceiver = true
                                // A null relation makes canSign false, so such a user ends up with
                                // the warning rather than a callback.
                                val canSign = relation != null && relation.canSignFiles()
                                if (currentUser.isBot() && userObject.isMyself()) {
                                    goodReceiver = CoreManager.getInstance().getBinderManager()
                                        .isAssignmentAllowed()
                                } else if (!currentUser.isBot()) {
                                    goodReceiver = canSign
                                }
                                if (goodReceiver) {
                                    callback.onSuccess(goodReceiver)
                                } else {
                                    showWarningAlert(context)
                                }
                            }
                        }
                    }
                }

                // Interactor failures pass straight through with their code and message.
                override fun onError(errorCode: Int, errorMessage: String?) {
                    callback.onError(errorCode, errorMessage)
                }
            })
        } else if (userObject.isMyself()) {
            if (CoreManager.getInstance().getBinderManager().isAssignmentAllowed()) {
                callback.onSuccess(true)
            } else {
                showWarningAlert(context)
            }
        } else {
            callback.onSuccess(true)
        }
    }

    /**
     * Returns true when it has shown a blocking alert (onDismiss then runs from its OK) and false
     * when editing may continue. The check runs only if the view model has a primary item and its
     * flow type doesn't skip status checks; pendingItem must then be non-null for the !!. With a
     * selected step the tests run in order: workflow active, then step final or done, then step
     * active. Without a step, a done or locked state blocks.
     */
    fun checkEditingStatus(context: Context, viewModel: ActionViewModel<*>, onDismiss: () -> Unit): Boolean {
        if (viewModel.hasPrimaryItem() && !viewModel.flowType.skipStatusCheck) {
            // The state is built from selectedStep before the null check, so it sees the same step
            // the branches below test.
            val state = ActionObjectState(viewModel.pendingItem!!, viewModel.selectedStep)
            val step = viewModel.selectedStep
            return if (step != null) {
                if (state.isWorkflowActive()) {
                    showFlowFinishedAlert(context) { onDismiss() }
                    true
                } else if (state.isStepFinal() || state.isStepDone()) {
                    // Here the step's real done flag picks the message, while the step-active
                    // branch below always uses the before-completed wording.
                    showActionCompletedAlert(
                        context,
                        viewModel.flowType.actionType,
                        viewModel.title,
                        viewModel.description,
                        viewModel.isStepDone(),
                        viewModel.pendingItem as? BinderTransaction
                    ) { onDismiss() }
                    true
                } else if (state.isStepActive()) {
                    showActionCompletedAlert(
                        context,
                        viewModel.flowType.actionType,
                        viewModel.title,
                        viewModel.description,
                        false,
                        viewModel.pendingItem as? BinderTransaction
                    ) { onDismiss() }
                    true
                } else {
                    Log.d(logTag, "checkEditingStatus: ignore!")
                    false
                }
            } else {
                if (state.isDone()) {
                    // A done standalone action passes no hint, so getActionLabel can't fall back
                    // to the description; the locked case below does pass it.
                    showActionCompletedAlert(
                        context,
                        viewModel.flowType.actionType,
                        viewModel.title,
                        null,
                        false,
                        viewModel.pendingItem as? BinderTransaction
                    ) { onDismiss() }
                    true
                } else if (state.isLocked()) {
                    showActionCompletedAlert(
                        context,
                        viewModel.flowType.actionType,
                        viewModel.title,
                        viewModel.description,
                        false,
                        viewModel.pendingItem as? BinderTransaction
                    ) { onDismiss() }
                    true
                } else {
                    Log.d(logTag, "checkEditingStatus: ignore!")
                    false
                }
            }
        }
        return false
    }

    /**
     * Blocks in fewer cases than checkEditingStatus. With a selected step, only a final step
     * blocks, so done or active steps can still be deleted. Without a step, only the locked state
     * blocks. The preconditions and the meaning of true and false are the same as for the editing
     * check.
     */
    fun checkDeletingStatus(context: Context, viewModel: ActionViewModel<*>, onDismiss: () -> Unit): Boolean {
        if (viewModel.hasPrimaryItem() && !viewModel.flowType.skipStatusCheck) {
            val state = ActionObjectState(viewModel.pendingItem!!, viewModel.selectedStep)
            val step = viewModel.selectedStep
            return if (step != null) {
                if (state.isStepFinal()) {
                    showActionCompletedAlert(
                        context,
                        viewModel.flowType.actionType,
                        viewModel.title,
                        viewModel.description,
                        viewModel.isStepDone(),
                        viewModel.pendingItem as? BinderTransaction
                    ) { onDismiss() }
                    true
                } else {
                    Log.d(logTag, "checkDeletingStatus: ignore!")
                    false
                }
            } else if (state.isLocked()) {
                showActionCompletedAlert(
                    context,
                    viewModel.flowType.actionType,
                    viewModel.title,
                    viewModel.description,
                    false,
                    viewModel.pendingItem as? BinderTransaction
                ) { onDismiss() }
                true
            } else {
                Log.d(logTag, "checkDeletingStatus: ignore!")
                false
            }
        }
        return false
    }

    /**
     * Packs a parcelled WorkflowStepVO copy of the step, its binder id and the insert position
     * into extras, then routes on the step type. For nine listed types, internal users with the
     * content library available go to the content library. Other users open the action editor with
     * a transaction code mapped from the step code, e.g. step 40 becomes 10 and step 74 becomes
     * 79. Type 70 opens DocuSign, 1000 the milestone editor, and any other code does nothing.
     */
    @JvmStatic
    fun onNextClick(
        context: Context,
        extras: Bundle,
        step: WorkflowStep,
        objectType: Int,
        position: Int
    ) {
        val stepVO = WorkflowStepVO()
        stepVO.copyFrom(step)
        // Writes into the caller's Bundle. The content-library and DocuSign paths copy it whole,
        // while newTodo, newTransaction and newMilestone ignore it and read the step directly.
        extras.putParcelable("WorkflowStepVO", Parcels.wrap(stepVO))
        extras.putString("binder_id", step.getObjectId())
        extras.putInt("step_position", position)
        when (objectType) {
            20, 50, 60, 30, 31, 40, 41, 73, 74 ->                 // jump to content library
                if (CoreManager.getInstance().getBinderManager()
                        .isContentLibraryAvailable() && MyProfileInteractorImpl.getInstance()
                        .getCurrentUser().isInternal()
                ) {
                    jumpToContentLibrary(context, extras)
                } else when (objectType) {
                    // Step types 20 and 50 have no entry in this inner mapping, so outside the
                    // content library they reach the warning log and open nothing.
                    60 -> newTodo(context, step, position)
                    40 -> newTransaction(context, step, 10, position)
                    74 -> newTransaction(context, step, 79, position)
                    41 -> newTransaction(context, step, 20, position)
                    30 -> newTransaction(context, step, 30, position)
                    31 -> newTransaction(context, step, 40, position)
                    // The only route that passes an OAuthService provider class, JumioApi, into
                    // the editor intent.
                    73 -> newTransaction(context, step, 78, position, JumioApi::class.java)
                    else -> Log.w("WorkflowFragment", "onNextClick: the selected type is not recognized!")
                }
            70 -> openDocuSignActivity(context, extras)
            1000 -> newMilestone(context, step, position)
        }
    }

    /**
     * Starts NewActionActivity to create a transaction of txnType tied to the step and its binder
     * (step.getObjectId()). When omitted, stepPosition defaults to 100 and providers to null. All
     * arguments go unchanged into createStepIntent.
     */
    @JvmStatic
    fun newTransaction(
        context: Context,
        step: WorkflowStep,
        txnType: Int,
        stepPosition: Int = 100,
        providers: Class<out OAuthService>? = null
    ) {
        Log.d(logTag, "newTransaction: transactionType=$txnType")
        context.startActivity(
            NewActionActivity.createStepIntent(
                context, step.getObjectId(), txnType, step, stepPosition, providers
            )
        )
    }

    /**
     * Uses action code 200, the same code showActionCompletedAlert labels as To-Do, with no
     * provider class.
     */
    @JvmStatic
    fun newTodo(context: Context, step: WorkflowStep, stepPosition: Int) {
        Log.d(logTag, "newTodo: ")
        context.startActivity(
            NewActionActivity.createStepIntent(
                context, step.getObjectId(), 200, step, stepPosition
            )
        )
    }

    /**
     * Opens WorkflowItemEditFragment inside MXStackActivity with action type 220. Its keys differ
     * from onNextClick's: dest_binder_id, current_step and new_step_position rather than
     * binder_id, WorkflowStepVO and step_position.
     */
    @JvmStatic
    fun newMilestone(context: Context, step: WorkflowStep, position: Int) {
        Log.d(logTag, "newMilestone: ")
        val args = Bundle()
        // binder id under which a milestone need to be created
        args.putString("dest_binder_id", step.getObjectId())
        args.putInt("action_type", 220)
        // send current step as argument
        val stepVO = WorkflowStepVO()
        stepVO.copyFrom(step)
        args.putParcelable(
            "current_step", Parcels.wrap(
                stepVO
            )
        )
        // send new step position
        args.putInt("new_step_position", position)
        UiUtils.startFragmentActivity(
            context,
            MXStackActivity::class.java,
            WorkflowItemEditFragment::class.java,
            args
        )
    }

    /**
     * Copies the entries into a new Bundle for the fragment. The fragment class name is passed
     * both as the fragment to show and as the final argument of startStackActivityWithArg.
     */
    private fun jumpToContentLibrary(context: Context, bundle: Bundle) {
        Log.d("WorkflowFragment", "jumpToContentLibrary: ")
        val args = Bundle()
        args.putAll(bundle)
        UiUtils.startStackActivityWithArg(
            context, MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.getName(),
            args,
            ContentLibraryListFragment::class.java.getName()
        )
    }

    /**
     * binder_id is read back from the extras; onNextClick stores it before routing here, so it is
     * set on that path.
     */
    private fun openDocuSignActivity(context: Context, bundle: Bundle) {
        val args = Bundle()
        args.putAll(bundle)
        context.startActivity(DSActivity.createIntent(context, args, bundle.getString("binder_id")))
    }

    /** Opens the url in a Custom Tab, preferring a package that can handle it. */
    fun openUrlInCustomTab(context: Context, url: String) {
        // Lists every activity that can view the URI with MATCH_ALL, using the flags overload on
        // Android 13 and later, where the int overload is deprecated.
        // CustomTabsClient.getPackageName then picks one that supports Custom Tabs from that list.
        // If none qualifies the intent keeps no package, and launchUrl goes to whichever app
        // handles ACTION_VIEW.
        val uri: Uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val resolveInfoList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
            )
        } else {
            context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_ALL)
        }
        val packageNames = resolveInfoList.map { it.activityInfo.packageName }
        val packageName: String? = CustomTabsClient.getPackageName(context, packageNames)
        // SHARE_STATE_OFF removes the share action from the tab's toolbar.
        val customTabsIntent: CustomTabsIntent =
            CustomTabsIntent.Builder().setShareState(CustomTabsIntent.SHARE_STATE_OFF).build()
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName)
        }
        customTabsIntent.launchUrl(context, uri)
    }

    /**
     * Handles a contact-picker result. A non-OK result or missing data returns without touching
     * callback. Otherwise the picked contact's target becomes the user, who is invited to the
     * binder only when needInvite holds. callback.onSuccess receives the user after the invite, or
     * at once when none is needed. The contact extra must be present and be a ContactInfo
     * targeting a User2, or the !! and casts throw.
     */
    @JvmStatic
    fun handleInviteResult(result: ActivityResult, binderId: String, callback: Callback<User2>) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        if (result.data == null) {
            return
        }
        val data: Intent = result.data!!
        val contact: Parcelable = data.getParcelableExtra<Parcelable>("contact")!!
        val user: User2 = (contact as ContactInfo<*>).getTarget() as User2
        val isBoardMember: Boolean = data.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember: Boolean =
            data.getBooleanExtra("is_team_board_member", false)
        // WorkflowRole users are never invited. A board member is invited only if also a team
        // board member, and a BoardUser already of board-member type is skipped. Example:
        // isBoardMember true and isTeamBoardMember false gives false. Both true, with a BoardUser
        // not of board-member type, gives true. isBoardMember false invites any non-role user.
        val needInvite: Boolean =
            (if (isBoardMember && user is BoardUser) !user.isBoardMemberType() else true)
                    && user !is WorkflowRole
                    && (!isBoardMember || isTeamBoardMember)
        if (needInvite) {
            val binderEntity = BinderEntity(binderId)
            val interactor = BinderInteractor2(binderEntity)
            // The same isBoardMember value fills all three Boolean flags of inviteMembers.
            interactor.inviteMembers(listOf(user.getUserId()), isBoardMember, isBoardMember, isBoardMember, object : Callback<Void> {
                override fun onSuccess(v: Void?) {
                    callback.onSuccess(user)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    // For a team board member a failed invite still reports success with the user;
                    // other failures forward the error code and message.
                    if (isTeamBoardMember) {
                        // ignore invite error
                        Log.d(logTag, "onError: ignore invite failure, user={}", user)
                        callback.onSuccess(user)
                    } else {
                        callback.onError(errorCode, errorMessage)
                    }
                }
            })
        } else {
            callback.onSuccess(user)
        }
    }

    /**
     * Fire-and-forget invite. It runs only when the id has no board user in the binder, or that
     * user came from a team, and then calls inviteMembers with all three flags false. Success is
     * ignored and failure only logged, so callers never learn the outcome.
     */
    @JvmStatic
    fun inviteUserToBinder(binderObject: BinderEntity, inviteUserId: String) {
        val user: BoardUser? = binderObject.queryBoardUser(inviteUserId)
        if (user == null || user.isFromTeam()) {
            val interactor = BinderInteractor2(binderObject)
            interactor.inviteMembers(
                listOf(inviteUserId),
                false,
                false,
                false,
                object : Callback<Void> {
                    override fun onSuccess(v: Void?) {
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        Log.d(logTag, "onError: ignore invite failure, message={}", errorMessage)
                    }
                })
        }
    }

    @JvmStatic
    fun getBinderUserMap(binderObject: BinderEntity): Map<String, FieldState> {
        val users: Map<String, FieldState> = if (!binderObject.isTypeUser() && !binderObject.isTypeSystem()) {
            collectUsersFromRetrievedItems(binderObject)
        } else {
            collectUsersFromWorkflow(binderObject)
        }
        return users
    }

    private fun collectUsersFromRetrievedItems(binderObject: BinderEntity): Map<String, FieldState> {
        // LinkedHashMap keeps first-insertion order. Putting an existing id again keeps its
        // position, and the collectors update that id's FieldState in place, so flags from
        // different sources accumulate on one entry.
        val result: MutableMap<String, FieldState> = LinkedHashMap<String, FieldState>()
        val interactor = BinderInteractor2(binderObject)
        val todos = interactor.retrieveTodos()
        for (todo in todos) {
            collectTodoOwner(result, todo)
        }
        val files = interactor.retrieveSignatureFiles()
        for (file in files) {
            collectSignatureSignees(result, file)
        }
        val txns = interactor.retrieveTransactions3()
        for (txn in txns) {
            collectTransactionSignees(result, txn)
        }
        return result
    }

    private fun collectUsersFromWorkflow(binderObject: BinderEntity): Map<String, FieldState> {
        val users: MutableMap<String, FieldState> = LinkedHashMap<String, FieldState>()
        val workflow = binderObject.getLastWorkflow() ?: return users
        if (workflow.isTemplate) {
            for (step in workflow.steps) {
                collectStepAssignees(users, step)
            }
        } else {
            for (step in workflow.steps) {
                if (step.getStatus() < 10) {
                    collectStepAssignees(users, step)
                } else if (step.getStatus() == 10) {
                    val base: EntityBase? = step.baseObject
                    if (base is BinderTodo) {
                        // These casts repeat the is-checks already made on base, so they match the
                        // branch taken.
                        collectTodoOwner(users, step.baseObject as BinderTodo)
                    } else if (base is SignatureFile) {
                        collectSignatureSignees(users, step.baseObject as SignatureFile)
                    } else if (base is BinderTransaction) {
                        collectTransactionSignees(users, step.baseObject as BinderTransaction)
                    }
                }
            }
        }
        return users
    }

    private fun collectTodoOwner(users: MutableMap<String, FieldState>, todo: Task) {
        if (todo.isCompleted()) {
            return
        }
        val recipient: BoardUser? = todo.getAssignee()
        if (recipient != null) {
            val id: String? = recipient.getDisplayTargetId()
            if (id != null) {
                var state = users[id]
                if (state == null) {
                    state = FieldState(id)
                }
                users.put(id, state)
            }
        }
    }

    /**
     * Adds nothing once the transaction reports isStarted(). Otherwise each unfinished step's
     * assignee id is added: type 75 marks the entry for signature, type 78 for initials, and other
     * types add it without a flag.
     */
    private fun collectTransactionSignees(users: MutableMap<String, FieldState>, transaction: BinderTransaction) {
        if (transaction.isStarted()) {
            return
        }
        for (step in transaction.getSteps()) {
            if (!step.isFinished()) {
                val id = step.getAssignee().getDisplayTargetId()
                var state = users[id]
                if (state == null) state = FieldState(id)
                // Example: a type 75 transaction with two unfinished steps assigned to one user
                // yields a single entry with signature set.
                if (transaction.getType() == 75) state.setSignature(
                    true
                ) else if (transaction.getType() == 78) state.setInitials(
                    true
                )
                users.put(id, state)
            }
        }
    }

    private fun collectSignatureSignees(users: MutableMap<String, FieldState>, file: SignatureFile) {
        // only check active file
        if (file.getStatus2() != 20) return
        // Each active signee not yet submitted is keyed by the signer's group id when non-empty,
        // else by user id; a null id is skipped, and no flags are set.
        for (signee in file.getActiveSignees()) {
            if (!signee.isSubmitted()) {
                val signer: User2 = signee.getActor()
                val id: String? = if (!signer.getGroupId().isNullOrEmpty()) signer.getGroupId() else signer.getUserId()
                if (id == null) continue
                var state = users[id]
                if (state == null) {
                    state = FieldState(id)
                }
                users.put(id, state)
            }
        }
    }

    /**
     * Adds every step assignee, with signature set for step type 70 and initials for 73. It then
     * marks invitees of outgoing integrations as checked. For type 31 it reads the meetRequest
     * custom data, marking the host with date and each participant with text.
     */
    private fun collectStepAssignees(users: MutableMap<String, FieldState>, step: WorkflowStep) {
        val recipients = step.getAssignees()
        for (recipient in recipients) {
            val id = recipient.getDisplayTargetId()
            var state = users[id]
            if (state == null) state = FieldState(id)
            if (step.getType() == 70) {
                state.setSignature(true)
            } else if (step.getType() == 73) {
                state.setInitials(true)
            }
            users.put(id, state)
        }
        // add the invitees of the outgoing integrations
        val outgoings = step.getOutgoings()
        // Any JSON failure, such as malformed integrations text or an invitee without an id,
        // leaves this whole outgoing loop. Ids added before the failure stay in the map, and the
        // remaining outgoings are not read.
        try {
            for (outgoing in outgoings) {
                if (outgoing.getIntegrations().length > 0) {
                    val arrayIntegrations = JSONArray(outgoing.getIntegrations())
                    val integrations = arrayIntegrations.length()
                    for (k in 0 until integrations) {
                        // Integration objects without an actions array are passed over rather than
                        // failing.
                        val actions = arrayIntegrations.getJSONObject(k).optJSONArray("actions") ?: continue
                        val actionLen = actions.length()
                        for (i in 0 until actionLen) {
                            val action: JSONObject = actions.getJSONObject(i)
                            if (action.has("data")) {
                                // An action whose data has no invitees array moves on to the next
                                // action.
                                val invitees = action.optJSONObject("data")?.optJSONArray("invitees") ?: continue
                                val len = invitees.length()
                                for (l in 0 until len) {
                                    val roleId = invitees.getJSONObject(l).getString("id")
                                    var state = users[roleId]
                                    if (state == null) {
                                        state = FieldState(roleId)
                                    }
                                    state.setChecked(true)
                                    users.put(roleId, state)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
        if (step.getType() == 31) {
            // A type 31 step must carry a BinderTransaction base object. This cast sits outside
            // the try, so any other base object throws to the caller.
            val transaction: BinderTransaction = step.baseObject as BinderTransaction
            val metaDataStr: String? = transaction.getCustomData()
            try {
                // Null custom data parses as an empty object, which has no meetRequest and
                // returns. Returns here and below end the method, since this block is its last
                // work.
                val meetRequestObj = JSONObject(metaDataStr ?: "{}")
                    .optJSONObject("meetRequest") ?: return

                // add host
                val hostObj = meetRequestObj.optJSONObject("host")
                if (hostObj != null) {
                    val hostId = hostObj.optString("id")
                    if (hostId != null) {
                        var state = users[hostId]
                        if (state == null) {
                            state = FieldState(hostId)
                        }
                        state.setDate(true)
                        users[hostId] = state
                    }
                }
                // add participants
                val participantArray = meetRequestObj.optJSONArray("participants")
                    ?: return

                // optJSONObject skips participant entries that are not objects instead of
                // throwing.
                for (i in 0 until participantArray.length()) {
                    val user = participantArray.optJSONObject(i)
                    if (user != null) {
                        val participantId = user.optString("id")
                        if (participantId != null) {
                            var state = users[participantId]
                            if (state == null) {
                                state = FieldState(participantId)
                            }
                            state.setText(true)
                            users[participantId] = state
                        }
                    }
                }
            } catch (ex: Exception) {
                // ignore
            }
        }
    }

    /**
     * Wraps createReassignMemberIntent with fromSignature false, so creator becomes the current
     * assignee and the signature flag is omitted.
     */
    @JvmStatic
    fun createReassignIntent(
        activity: Context,
        binderId: String,
        creator: BoardUser?,
        isRoleSupported: Boolean,
        isRoleAvailable: Boolean,
        isTeamSupported: Boolean,
        exitUserIds: ArrayList<String>? = null
    ): Intent {
        return BinderActionUtil.createReassignMemberIntent(
            activity, binderId, creator, false, isRoleSupported, isRoleAvailable, isTeamSupported,
            exitUserIds
        )
    }

    /**
     * Builds the ReassignMemberActivity intent. It always carries invite type 28, the binder as a
     * parcelled BinderObjectVO and the three role and team flags. Optional extras are added only
     * when set: the signature flag when fromSignature, the current assignee id when user is
     * non-null, and exitUserIds under arg_exist_user_ids.
     */
    @JvmStatic
    fun createReassignMemberIntent(
        activity: Context,
        binderId: String,
        user: User2?,
        fromSignature: Boolean,
        isRoleSupported: Boolean,
        isRoleAvailable: Boolean,
        isTeamSupported: Boolean,
        exitUserIds: ArrayList<String>?
    ): Intent {
        val binder = BinderEntity(binderId)
        val intent = Intent(activity, ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        if (fromSignature) {
            bundle.putBoolean("arg_is_from_signature", true)
        }
        if (user != null) {
            // A BoardUser of board-member type is identified by its group id; every other user by
            // its user id.
            val currentAssignUserId: String? = if (user is BoardUser && user.isBoardMemberType()
            ) user.getGroupId() else user.getUserId()
            bundle.putString("current_assignee_user_id", currentAssignUserId)
        }
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binder)))
        bundle.putBoolean("is_role_support", isRoleSupported)
        bundle.putBoolean("is_role_enable", isRoleAvailable)
        bundle.putBoolean("is_team_support", isTeamSupported)
        if (exitUserIds != null) {
            bundle.putStringArrayList("arg_exist_user_ids", exitUserIds)
        }
        // putExtras copies the bundle's entries into the intent's own extras.
        intent.putExtras(bundle)
        return intent
    }
}
