/*
 * Builds the screen that creates or edits one action in a binder. The companion's builders pack a
 * binder id, a numeric action type and optional extras into an Intent: a file, title, description,
 * template, existing object, workflow step, integration service or reopen flag. The activity reads
 * these back through getters keyed by the same strings. On first creation onCreate picks a view
 * model class and a root fragment by action type, fills the model from the extras through
 * initTodoModel or initTransactionModel, and adds the fragment. refreshToolbar then sets the
 * navigation icon and title from the back stack depth, the model and the fragment on top, and runs
 * again on every back stack change.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.action.ActionAssigneesFragment
import com.belrazo.mepsdk.action.ActionPreviewFragment
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.mepsdk.action.CustomDueDateFragment
import com.belrazo.mepsdk.action.CustomFolderNameFragment
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.api.OAuthService
import com.belrazo.mepsdk.datetime.AdditionalOptionsFragment as NewTodoAdditionalOptionsFragment
import com.belrazo.mepsdk.datetime.NewTodoFragment
import com.belrazo.mepsdk.datetime.NewTodoViewModel
import com.belrazo.mepsdk.filerequest.FileRequestViewModel
import com.belrazo.mepsdk.filerequest.NewFileRequestFragment
import com.belrazo.mepsdk.integration.ActionSettingsFragment
import com.belrazo.mepsdk.integration.IntegrationFragment
import com.belrazo.mepsdk.integration.IntegrationViewModel
import com.belrazo.mepsdk.integration.JumioIntegrationFragment
import com.belrazo.mepsdk.integration.JumioIntegrationModel
import com.belrazo.mepsdk.acknowledge.AdditionalOptionsFragment as AcknowledgeAdditionalOptionsFragment
import com.belrazo.mepsdk.acknowledge.AcknowledgementViewModel
import com.belrazo.mepsdk.acknowledge.NewAcknowledgementFragment
import com.belrazo.mepsdk.meeting.MeetRequestFragment
import com.belrazo.mepsdk.meeting.MeetRequestViewModel
import com.belrazo.mepsdk.meeting.SchedulerFragment
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords

import org.parceler.Parcels

import app.ui.BaseActivity
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds

import feed.text.HandlerRegistry
import feed.text.appName

import app.approval.ApprovalFragment
import app.approval.ApprovalViewModel

import form.NewFormFragment
import form.NewFormViewModel

import integration.JumioApi

import go.TransactionToDoOptionsFragment as TransactionTodoAdditionalOptionsFragment
import go.NewTodoFragment as TransactionTodoFragment
import go.TransactionTodoViewModel

/**
 * Hosts every page of the flow in one container and listens to its own fragment back stack so the
 * toolbar follows page changes.
 */
class NewActionActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * Assigned only in onCreate's first-creation branch, to the model built for the chosen action
     * type; refreshToolbar reads it with safe calls, so a null model makes every check on it
     * false.
     */
    private var viewModel: ActionViewModel<out EntityBase>? = null

    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView

    /**
     * Every builder writes extras under string keys that the private getters further down read
     * back, so a key renamed here must be renamed there too.
     */
    companion object Launcher {
        private const val TAG = "NewActionActivity"

        /**
         * Minimal launch with only the binder id and type: the model gets no template, object or
         * step, so the root page shows the close icon.
         */
        fun createIntent(context: Context, destBinderId: String, actionType: Int): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            return intent
        }

        /**
         * Prefills a new action from a feed entry. Feed types 300, 200 and 201 pass the feed's
         * file id, with its entity name as the title; type 102 passes the board comment text. Any
         * other feed type, or a missing file or comment, returns the intent with only the binder
         * id and type.
         */
        @JvmStatic
        fun createFeedIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            feed: BinderFeed
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            when (feed.type) {
                300, 200, 201 -> {
                    // The early return keeps the intent usable when the feed has no file, so the
                    // caller still opens a blank action of the requested type.
                    val file = feed.file ?: return intent
                    intent.putExtra("action_file_id", file.id)
                    intent.putExtra("action_title", BinderFileUtil.getEntityName(file))
                }

                102 -> {
                    val comment = feed.boardComment ?: return intent
                    // Empty or null comment text adds nothing. With action type 200 the text
                    // becomes the title, and with any other type the description; e.g. comment
                    // "Send invoice" with type 10 gives action_description "Send invoice".
                    if (!TextUtils.isEmpty(comment.text)) {
                        if (actionType == 200) {
                            intent.putExtra("action_title", comment.text)
                        } else {
                            intent.putExtra("action_description", comment.text)
                        }
                    }

                }
            }
            return intent
        }

        /**
         * Same as the minimal intent, plus the document's id and its entity name as the title.
         */
        @JvmStatic
        fun createFileIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            file: Document2
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            intent.putExtra("action_file_id", file.id)
            intent.putExtra("action_title", BinderFileUtil.getEntityName(file))
            return intent
        }

        /**
         * Opens the flow for adding a step to a workflow. The step is copied into a WorkflowStepVO
         * and wrapped with Parcels instead of being put into the Intent directly; both init
         * methods unwrap it into the model's destStep. The position default of 100 matches the
         * default that newStepPosition reads back.
         */
        fun createStepIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            position: Int = 100,
            service: Class<out OAuthService>? = null
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", actionType)
            intent.putExtra("current_step", Parcels.wrap(WorkflowStepVO().apply {
                copyFrom(currentStep)
            }))
            intent.putExtra("new_step_position", position)
            // Only the JumioApi class sets the service here; any other service class, or none,
            // leaves the extra absent.
            if (service == JumioApi::class.java) {
                // Jumio process service flow
                intent.putExtra("integration_service", "Jumio")
            }
            return intent
        }

        /**
         * Step intent for a transaction built from a template; the template is copied into a
         * BinderTransactionVO and read back by templateTransaction as the model's primaryItem.
         */
        fun transactionTemplateIntent(
            context: Context,
            destBinderId: String,
            actionType: Int,
            currentStep: WorkflowStep,
            template: BinderTransaction,
            position: Int
        ): Intent {
            val intent = createStepIntent(context, destBinderId, actionType, currentStep, position)
            // Runs after createStepIntent, so a non-null template subType replaces any service
            // already written under the same key; a null subType leaves it as it was.
            template.subType?.also { intent.putExtra("integration_service", it) }
            intent.putExtra(
                "action_template", Parcels.wrap(
                    BinderTransactionVO().apply {
                        copyFrom(template)
                    }
                )
            )

            // The header prefers the template name and falls back to the title: templateName ""
            // with title "Wire transfer" gives the header "Wire transfer", later read as
            // headerTitle.
            if (!TextUtils.isEmpty(template.templateName)) {
                intent.putExtra("action_header_title", template.templateName)
            } else {
                intent.putExtra("action_header_title", template.title)
            }

            return intent
        }

        fun todoTemplateIntent(
            context: Context,
            destBinderId: String,
            currentStep: WorkflowStep,
            template: Task,
            position: Int
        ): Intent {
            val intent = createStepIntent(
                context,
                destBinderId,
                200,
                currentStep,
                position
            )
            intent.putExtra(
                "action_template", Parcels.wrap(
                    BinderTodoVO().apply {
                        copyFrom(template)
                    }
                )
            )
            if (!TextUtils.isEmpty(template.templateName)) {
                intent.putExtra("action_header_title", template.templateName)
            } else {
                intent.putExtra("action_header_title", template.name)
            }

            return intent
        }

        fun todoIntent(
            context: Context,
            destBinderId: String,
            action: Task
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 200)
            intent.putExtra(
                "action_template", Parcels.wrap(
                    BinderTodoVO().apply {
                        copyFrom(action)
                    }
                )
            )
            if (!TextUtils.isEmpty(action.templateName)) {
                intent.putExtra("action_header_title", action.templateName)
            } else {
                intent.putExtra("action_header_title", action.name)
            }

            return intent
        }

        fun transactionIntent(
            context: Context,
            destBinderId: String,
            action: BinderTransaction
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", action.type)
            intent.putExtra(
                "action_template", Parcels.wrap(
                    BinderTransactionVO().apply {
                        copyFrom(action)
                    }
                )
            )
            if (!TextUtils.isEmpty(action.templateName)) {
                intent.putExtra("action_header_title", action.templateName)
            } else {
                intent.putExtra("action_header_title", action.title)
            }

            // Only type 78 carries its subType as the service; onCreate compares that extra with
            // "Jumio" to choose the model and page for type 78.
            if (action.type == 78) {
                intent.putExtra("integration_service", action.subType)
            }

            return intent
        }

        @JvmStatic
        fun todoObjectIntent(
            context: Context,
            destBinderId: String,
            action: Task,
            reopen: Boolean
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 200)
            intent.putExtra(
                "action_obj", Parcels.wrap(
                    BinderTodoVO().apply {
                        copyFrom(action)
                    }
                )
            )
            intent.putExtra("action_title", action.name)
            if (!TextUtils.isEmpty(action.note)) {
                intent.putExtra("action_description", action.note)
            }
            intent.putExtra("action_header_title", context.getString(StringRes.edit_todo))
            intent.putExtra("action_reopen", reopen)
            return intent
        }

        @JvmStatic
        fun transactionObjectIntent(
            context: Context,
            destBinderId: String,
            action: BinderTransaction,
            reopen: Boolean
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", action.type)
            intent.putExtra(
                "action_obj", Parcels.wrap(
                    BinderTransactionVO().apply {
                        copyFrom(action)
                    }
                )
            )
            intent.putExtra("integration_service", action.subType)
            intent.putExtra("action_reopen", reopen)

            // Types 10, 20, 30, 50 and 75 get fixed edit strings; any other type asks the handler
            // registered for it for an edit label built from this transaction's subType and
            // contents.
            val header = when (action.type) {
                10 -> context.getString(StringRes.edit_approval)
                20 -> context.getString(StringRes.edit_acknowledgement)
                30 -> {
                    context.getString(StringRes.edit_file_request)
                }

                50 -> {
                    context.getString(StringRes.edit_form)
                }

                75 -> {
                    context.getString(StringRes.edit_transaction)
                }

                else -> {
                    HandlerRegistry.handlerForType(action.type)
                        .createDetails(context, action.subType)
                        .withTransaction(action).editLabel
                }
            }

            // An empty label leaves the header extra out, so refreshToolbar falls back to its own
            // default title for the page.
            if (header.isNotEmpty()) {
                intent.putExtra("action_header_title", header)
            }

            return intent
        }

        /**
         * Opens a new action of type 78 with an optional service name; an empty or null service
         * adds no extra.
         */
        fun createIntentForIntegration(
            context: Context,
            destBinderId: String,
            service: String?
        ): Intent {
            val intent = Intent(context, NewActionActivity::class.java)
            intent.putExtra("dest_binder_id", destBinderId)
            intent.putExtra("action_type", 78)
            if (!TextUtils.isEmpty(service)) {
                intent.putExtra("integration_service", service)
            }
            return intent
        }
    }

    private fun initTodoModel(vm: NewTodoViewModel) {
        // Both unwrap results are used only through safe calls, so an intent without these extras
        // leaves pendingItem, selectedStep and destStep null.
        val pendingItem = Parcels.unwrap<BinderTodoVO>(actionObject)?.toBinderTodo()
        val currStep = Parcels.unwrap<WorkflowStepVO>(currentStep)?.toWorkflowStep()

        vm.pendingItem = pendingItem
        pendingItem?.workflowStep?.let {
            vm.currentWorkflow = Workflow(it.objectId, it.getWorkflow())
            vm.reviewFlag = it.isParallelWithPrevStep()
        }
        vm.selectedStep = pendingItem?.workflowStep

        var newDestStep: WorkflowStep? = null
        // Runs after the pending item's workflow was set, so when both exist, the workflow
        // referenced by the current step wins.
        currStep?.also {
            newDestStep = it
            vm.currentWorkflow = it.objectRef.workflow
        }
        vm.destStep = newDestStep

        vm.newStepPosition = newStepPosition
        vm.binderName = actionDescription
        vm.binderToken = actionFileId
        vm.conversationId = actionTitle

        vm.primaryItem = templateTodo
        vm.flowType.reopen = reopen
    }

    /**
     * Transaction counterpart of initTodoModel, with the same order of steps; it also sets the
     * title and description from the pending item's subType or the service extra.
     */
    private fun initTransactionModel(vm: TransactionViewModel) {
        Log.d(TAG, "init: ")

        val pendingItem = Parcels.unwrap<BinderTransactionVO>(actionObject)?.toBinderTransaction()
        val currStep = Parcels.unwrap<WorkflowStepVO>(currentStep)?.toWorkflowStep()

        vm.pendingItem = pendingItem
        pendingItem?.workflowStep?.let {
            vm.currentWorkflow = Workflow(it.objectId, it.getWorkflow())
            vm.reviewFlag = it.isParallelWithPrevStep()
        }
        vm.selectedStep = pendingItem?.workflowStep

        var newDestStep: WorkflowStep? = null
        currStep?.also {
            newDestStep = it
            vm.currentWorkflow = it.objectRef.workflow
        }
        vm.destStep = newDestStep

        vm.newStepPosition = newStepPosition
        vm.binderName = actionDescription
        vm.binderToken = actionFileId
        vm.conversationId = actionTitle

        vm.primaryItem = templateTransaction

        // Example: editing a transaction whose subType is "Jumio" sets the title "Jumio". Any
        // other subType takes the service extra as the title and the item's appName as the
        // description. Only this editing path passes on the reopen flag.
        if (vm.pendingItem != null) {
            if (vm.pendingItem?.subType == "Jumio") {
                vm.title = "Jumio"
            } else {
                vm.title = integrationService
                vm.description = vm.pendingItem?.appName
            }
            vm.flowType.reopen = reopen
        } else {
            // A new transaction takes its title straight from the service extra, which may be
            // null.
            vm.title = integrationService
        }
    }

    /**
     * A missing extra gives 0, which matches no branch in onCreate, so no root page is added.
     */
    private val actionType: Int
        get() = intent.getIntExtra("action_type", 0)

    private val reopen: Boolean
        get() = intent.getBooleanExtra("action_reopen", false)

    /**
     * Decides the navigation icon and title from the state after each back stack change; onCreate
     * also calls it once after the root fragment is committed.
     */
    private fun refreshToolbar() {
        // Example: createIntent on the root page gives count 0 with no template or step, so it
        // shows close; a template intent sets primaryItem, so even its first page shows back.
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")

        // The close icon is shown only on the root page of a fresh, unlinked action
        if (count > 0 || viewModel?.hasPrimaryItem() == true || viewModel?.destStep != null || viewModel?.primaryItem != null) {
            toolbar.setNavigationIcon(ResourceIdsMain.ic_back)
        } else {
            toolbar.setNavigationIcon(ResourceIdsMain.ic_close)
        }

        // The top page is the fragment most recently added to the container.
        val current = supportFragmentManager.findFragmentById(ViewIds.fragment_container)
        Log.d(TAG, "refreshToolbar: current=$current")

        // Read once into a local, since each access of the getter goes back to the intent.
        val headerTitle = headerTitle
        // Each branch matches one page class; a page matching none keeps the previous title and
        // style, though the icon was already updated above.
        if (current is ActionAssigneesFragment) {
            toolbarTitle.text = ""
        } else if (current is ActionAssigneesFragment) {
            toolbarTitle.text = ""
        } else if (current is ActionPreviewFragment) {
            applyTitleStyle(true)
            // On the preview page, adding a step gets its own title; otherwise the title depends
            // on hasPrimaryItem.
            if (viewModel?.destStep != null) {
                toolbarTitle.text = getString(StringRes.preview_and_add_step).capitalizeWords()
            } else {
                toolbarTitle.text =
                    if (viewModel?.hasPrimaryItem() == true)
                        getString(StringRes.preview_edit_action)
                    else getString(StringRes.preview_new_action)
            }
        } else if (current is ApprovalFragment) {
            // Pages that start an action share one pattern: a header from the intent is shown with
            // autosizing off, otherwise a default string is shown with uniform autosizing.
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                toolbarTitle.text = getString(StringRes.new_approval).capitalizeWords()
            }
        } else if (current is NewAcknowledgementFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                toolbarTitle.text = getString(StringRes.New_acknowledgement).capitalizeWords()
            }
        } else if (current is AcknowledgeAdditionalOptionsFragment) {
            applyTitleStyle(true)
            toolbarTitle.text = getString(StringRes.Additional_options).capitalizeWords()
        } else if (current is NewTodoAdditionalOptionsFragment) {
            applyTitleStyle(true)
            toolbarTitle.text = getString(StringRes.Additional_options).capitalizeWords()
        } else if (current is NewFileRequestFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                toolbarTitle.text = getString(StringRes.New_file_request).capitalizeWords()
            }
        } else if (current is CustomFolderNameFragment) {
            // This page swaps the icon chosen above for the close icon, whatever the back stack
            // depth.
            toolbar.setNavigationIcon(ResourceIdsMain.ic_close)
            applyTitleStyle(true)
            toolbarTitle.text = getString(StringRes.Folder).capitalizeWords()
        } else if (current is MeetRequestFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                // Default titles for types 40, 78 and 79 come from the handler registered for that
                // type, not from string resources; the 78 handler also receives the service extra.
                toolbarTitle.text = HandlerRegistry.handlerForType(40).createDetails(this, null).title
            }
        } else if (current is NewTodoFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                toolbarTitle.text = getString(StringRes.new_todo)
            }
        } else if (current is CustomDueDateFragment) {
            applyTitleStyle(true)
            toolbarTitle.text = getString(StringRes.Custom_due_date).capitalizeWords()
        } else if (current is NewFormFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                toolbarTitle.text = getString(StringRes.New_form_request).capitalizeWords()
            }
        } else if (current is JumioIntegrationFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                toolbarTitle.text =
                    HandlerRegistry.handlerForType(78).createDetails(this, integrationService).title
            }
        } else if (current is ActionSettingsFragment) {
            // These branches and the two below never call applyTitleStyle, so the text keeps
            // whatever autosize setting the previous page left.
            if (viewModel?.hasPrimaryItem() == true) {
                toolbarTitle.text = getString(StringRes.Edit_Jumio_details).capitalizeWords()
            } else {
                toolbarTitle.text = getString(StringRes.Add_Jumio_details).capitalizeWords()
            }
        } else if (current is SchedulerFragment) {
            if (viewModel?.hasPrimaryItem() == true) {
                toolbarTitle.text = getString(StringRes.edit_scheduler)
            } else {
                toolbarTitle.text = getString(StringRes.new_scheduler)
            }
        } else if (current is TransactionTodoFragment) {
            if (viewModel?.hasPrimaryItem() == true) {
                toolbarTitle.text = HandlerRegistry.handlerForType(79).createDetails(this, null).editLabel
            } else {
                toolbarTitle.text = HandlerRegistry.handlerForType(79).createDetails(this, null).title
            }
        } else if (current is TransactionTodoAdditionalOptionsFragment) {
            toolbarTitle.text = getString(StringRes.Additional_options).capitalizeWords()
        } else if (current is IntegrationFragment) {
            if (!TextUtils.isEmpty(headerTitle)) {
                applyTitleStyle(false)
                toolbarTitle.text = headerTitle
            } else {
                applyTitleStyle(true)
                // Without a header this page shows an empty title.
                toolbarTitle.text = ""
            }
        }
    }

    private val actionDescription: String?
        get() = intent.getStringExtra("action_description")

    /**
     * True turns on uniform autosizing from 12 to 20 sp in 1 sp steps, so a long default title
     * shrinks to fit. False turns autosizing off, so a header passed in the intent keeps the
     * view's own text size.
     */
    private fun applyTitleStyle(single: Boolean) {
        if (single) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                toolbarTitle, 12,
                20, 1, TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                toolbarTitle,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
        }
    }

    private val actionFileId: String?
        get() = intent.getStringExtra("action_file_id")

    private val headerTitle: String?
        get() = intent.getStringExtra("action_header_title")

    /**
     * On API 33 and later the typed getParcelableExtra is used. Older releases use the untyped
     * call, where the safe cast turns a non-Parcelable value into null instead of an exception.
     */
    private val currentStep: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("current_step", Parcelable::class.java)
        } else {
            intent.getParcelableExtra("current_step")
                    as? Parcelable
        }

    /**
     * Holds an existing object being edited, as written by the object intents; each init method
     * unwraps it into its own VO type.
     */
    private val actionObject: Parcelable?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("action_obj", Parcelable::class.java)
        } else {
            intent.getParcelableExtra("action_obj")
                    as? Parcelable
        }

    /**
     * Both template getters read the same action_template key, and which one is meaningful depends
     * on the VO type the builder wrapped. Each init method reads only its own:
     * initTransactionModel uses this one, initTodoModel uses templateTodo.
     */
    private val templateTransaction: BinderTransaction?
        get() {
            val action =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        "action_template",
                        Parcelable::class.java
                    )
                } else {
                    intent.getParcelableExtra("action_template")
                            as? Parcelable
                }
            return if (action != null) {
                Parcels.unwrap<BinderTransactionVO>(action).toBinderTransaction()
            } else {
                null
            }
        }

    private val actionTitle: String?
        get() = intent.getStringExtra("action_title")

    private val integrationService: String?
        get() = intent.getStringExtra("integration_service")

    /**
     * Falls back to 100 like createStepIntent's default, so intents without a step still give the
     * model a position.
     */
    private val newStepPosition: Int
        get() = intent.getIntExtra("new_step_position", 100)

    private val templateTodo: Task?
        get() {
            val action =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(
                        "action_template",
                        Parcelable::class.java
                    )
                } else {
                    intent.getParcelableExtra("action_template")
                            as? Parcelable
                }
            return if (action != null) {
                Parcels.unwrap<BinderTodoVO>(action).toBinderTodo()
            } else {
                null
            }
        }

    /**
     * Fires on every push and pop, keeping the icon and title in step with the page on top.
     */
    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window now draws behind the status and navigation bars, which is why the insets
        // listener at the end of onCreate pads the app bar and content itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.setContentView(LayoutRes.activity_new_action)

        toolbar = findViewById(ViewIds.toolbar)
        toolbarTitle = toolbar.findViewById(ViewIds.toolbar_title)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // The navigation icon, whether back or close, goes through the same back handling as the
        // system key, popping a page before leaving the activity.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Runs only on first creation. After recreation the fragment manager restores the pages
        // and the activity-scoped view model keeps its values, so neither the fragment nor the
        // model init is repeated.
        if (savedInstanceState == null) {
            val actionType = actionType
            Log.d(TAG, "onCreate: actionType=$actionType")
            // Each type pairs a view model class with its root page. The model is fetched from the
            // activity's ViewModelProvider and filled before the fragment is created. Type 200
            // uses initTodoModel, and every other handled type uses initTransactionModel.
            val fragment = when (actionType) {
                10 -> {
                    viewModel =
                        ViewModelProvider(this)[ApprovalViewModel::class.java].also { initTransactionModel(it) }
                    ApprovalFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                20 -> {
                    viewModel =
                        ViewModelProvider(this)[AcknowledgementViewModel::class.java].also { initTransactionModel(it) }
                    NewAcknowledgementFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                30 -> {
                    viewModel =
                        ViewModelProvider(this)[FileRequestViewModel::class.java].also { initTransactionModel(it) }
                    NewFileRequestFragment.newInstance(
                        intent.getStringExtra("dest_binder_id")
                    )
                }

                40 -> {
                    viewModel =
                        ViewModelProvider(this)[MeetRequestViewModel::class.java].also { initTransactionModel(it) }
                    MeetRequestFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                50 -> {
                    viewModel =
                        ViewModelProvider(this)[NewFormViewModel::class.java].also { initTransactionModel(it) }
                    NewFormFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                200 -> {
                    viewModel =
                        ViewModelProvider(this)[NewTodoViewModel::class.java].also { initTodoModel(it) }
                    NewTodoFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                78 -> {
                    // Each fragment shares the model of its kind from the activity.
                    if (integrationService == "Jumio") {
                        viewModel =
                            ViewModelProvider(this)[JumioIntegrationModel::class.java].also { initTransactionModel(it) }
                        IntegrationFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                    } else {
                        viewModel =
                            ViewModelProvider(this)[IntegrationViewModel::class.java].also { initTransactionModel(it) }
                        JumioIntegrationFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                    }
                }

                79 -> {
                    viewModel =
                        ViewModelProvider(this)[TransactionTodoViewModel::class.java].also { initTransactionModel(it) }
                    TransactionTodoFragment.newInstance(intent.getStringExtra("dest_binder_id"))
                }

                else -> {
                    // Any other type adds no page, so the container stays empty.
                    null
                }
            }

            if (fragment != null) {
                supportFragmentManager.beginTransaction().add(ViewIds.fragment_container, fragment).commit()
                // Runs the commit right away, so that refreshToolbar below already finds the new
                // fragment in the container.
                supportFragmentManager.executePendingTransactions()
            }
        }

        // Called before the listener is registered, because adding the root fragment without
        // addToBackStack is not a back stack change and would not trigger it.
        refreshToolbar()
        supportFragmentManager.addOnBackStackChangedListener(this)

        val contentContainer = findViewById<View>(ViewIds.content_container)
        val appBarLayout = findViewById<AppBarLayout>(ViewIds.app_bar_layout)
        // The top inset, with system bars and keyboard combined, goes to the app bar's top
        // padding. Left, right and bottom go to the content container, whose own top padding is
        // kept. Example: a 24 px status bar and a 48 px navigation bar give the app bar 24 on top
        // and the content 48 at the bottom. An open keyboard raises the bottom to the keyboard's
        // inset.
        ViewCompat.setOnApplyWindowInsetsListener(contentContainer) { _, insets ->
            val top = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            ).top
            appBarLayout.setPadding(
                appBarLayout.paddingLeft,
                top,
                appBarLayout.paddingRight,
                appBarLayout.paddingBottom
            )
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            contentContainer.setPadding(
                systemBars.left,
                contentContainer.paddingTop,
                systemBars.right,
                systemBars.bottom
            )
            // Returning CONSUMED stops the insets from reaching child views, so they do not pad a
            // second time.
            WindowInsetsCompat.CONSUMED
        }

    }
}
