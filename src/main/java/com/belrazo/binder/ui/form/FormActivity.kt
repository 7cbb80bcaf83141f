/*
 * Runs a form screen whose launch data comes from intent extras that createIntent writes: a
 * wrapped transaction, a view type, an optional workflow step with its position, a destination
 * binder id and an in-flow-template flag. onCreate hands the transaction and flags to
 * FormViewModel and then sets up the toolbar for the view type. Toolbar actions refresh the hosted
 * fragment's web view, share through the view model with a retry dialog on failure, or "Use" the
 * form by opening NewActionActivity. The activity listens on EventBus from onCreate until
 * onDestroy and closes itself on events about its own form or step.
 */
package com.belrazo.binder.ui.form

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import dialog.AlertDialogBuilder
import form.FormType
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.share.FileDownloadTask
import app.share.FileOpenCallback
import app.ui.BaseActivity
import app.ui2.ActionTextView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Resource
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.ChatPermissions
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

class FormActivity : BaseActivity(), FileOpenCallback {
    private lateinit var viewModel: FormViewModel

    private var currentFragment: Fragment? = null

    /**
     * On API 33 and later this uses the typed overload, and on older versions the untyped call
     * with a safe cast, so the result is null when the extra is absent or is not Parcelable.
     */
    private fun getActionObject(): Parcelable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(KEY_ACTION_OBJECT, Parcelable::class.java)
        } else {
            intent.getParcelableExtra(KEY_ACTION_OBJECT) as? Parcelable
        }
    }

    private fun getStepPosition(): Int {
        // Falls back to 100 when the extra is missing, the same default createIntent uses for
        // stepPosition.
        return intent.getIntExtra(KEY_STEP_POSITION, 100)
    }

    /**
     * A non-null result here sends performUse down the workflow-template path instead of the
     * regular conversation path.
     */
    private fun getCurrentStep(): Parcelable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(KEY_CURRENT_STEP, Parcelable::class.java)
        } else {
            intent.getParcelableExtra(KEY_CURRENT_STEP) as? Parcelable
        }
    }

    private fun getDestBinderId(): String? {
        return intent.getStringExtra(KEY_DEST_BINDER_ID)
    }

    private fun isInFlowTemplate(): Boolean {
        return intent.getBooleanExtra(KEY_IN_FLOW_TEMPLATE, false)
    }

    private fun getViewType(): FormType {
        // The cast is unchecked, so every launching intent must carry a view type; createIntent
        // always puts one.
        return intent.getSerializableExtra(KEY_VIEW_TYPE) as FormType
    }

    private fun performRefresh() {
        Log.d(TAG, "performRefresh: ")
        val fragment = currentFragment
        // Does nothing unless the hosted fragment is a FormFragment.
        if (fragment is FormFragment)
            fragment.reloadWebView()
    }

    private fun performShare() {
        Log.d(TAG, "performShare: ")
        // The first lambda gets the resolved Resource and starts a FileDownloadTask that reports
        // back to this activity as its FileOpenCallback. The second lambda gets an error code and
        // message, and it returns early while the activity is finishing so that no dialog is shown
        // on it.
        viewModel.share({ rsc: Resource ->
            FileDownloadTask(this, rsc, false, this).execute(null)
        }) { errCode: Int, msg: String ->
            if (isFinishing) return@share

            val builder = AlertDialogBuilder(this)
            // Error code 3000 picks the internet-error title and message. Any other code falls
            // back to the generic "can't share" text.
            if (errCode == 3000) {
                builder.withTitle(StringRes.Internet_Error)
                    .withMessage(StringRes.Error_Sharing)
            } else {
                builder.withTitle(StringRes.Oops)
                    .withMessage(StringRes.Can_not_share_this_resource)
            }
            // Retry calls performShare again, so every further failure shows a new dialog. Dismiss
            // has no listener and only closes the dialog.
            builder.setNegativeButton(StringRes.I_Know_and_Dismiss, null)
                .setPositiveButton(StringRes.Retry) { dialog: DialogInterface, which: Int ->
                    performShare()
                }
                .showDialog()
        }
    }

    private fun performUse() {
        Log.d(TAG, "performUse: ")
        if (getCurrentStep() != null) {
            Log.d(TAG, "performUse: add step to flow conversation.")
            // Unwraps the Parceler wrapper back into the VO. If unwrapping yields null, nothing is
            // launched.
            val vo: WorkflowStepVO? = Parcels.unwrap<WorkflowStepVO>(
                getCurrentStep()
            )
            if (vo != null) {
                val step = vo.toWorkflowStep()
                // The step's objectId, the form type, the step, the form and the position from the
                // intent (default 100) all go into the template intent.
                val intent = NewActionActivity.transactionTemplateIntent(
                    this,
                    step.objectId,
                    viewModel.form.type,
                    step,
                    viewModel.form,
                    getStepPosition()
                )
                startActivity(intent)
            }
        } else {
            Log.d(TAG, "performUse: add to regular conversation.")
            // When there is no step, this path needs a non-empty destination. createIntent
            // defaults the id to "", so callers that omit it get no action. The !! below relies on
            // this check because isEmpty treats null as empty.
            if (!TextUtils.isEmpty(getDestBinderId())) {
                val intent = NewActionActivity.transactionIntent(
                    this,
                    getDestBinderId()!!,
                    viewModel.form
                )
                startActivity(intent)
            }
        }
    }

    /**
     * No menu click listener is set in this mode. The only action is the "Use" view, which handles
     * its own clicks.
     */
    private fun initTemplatePreview(toolbar: MaterialToolbar) {
        Log.d(TAG, "initTemplatePreview: ")
        toolbar.title = getString(StringRes.Template_Preview)
        toolbar.subtitle = ""

        menuInflater.inflate(MenuRes.menu_template_preview, toolbar.menu)

        // The "Use" menu item is shown as a custom text view
        val useMenuView = toolbar.menu.findItem(ViewIds.menu_use)
        val textView = ActionTextView(this)
        textView.text = getString(StringRes.Use)
        textView.setOnClickListener(this::onUseButtonClick)
        // Once an action view is assigned, taps reach the text view's listener and call performUse
        // through onUseButtonClick.
        useMenuView.actionView = textView

        toolbar.setNavigationIcon(ResourceIdsMain.ic_toolbar_nav)
    }

    private fun initFormView(
        toolbar: MaterialToolbar,
        tittleId: Int,
        subtitle: String = "",
        showShare: Boolean = true
    ) {
        Log.d(TAG, "initFormView: ")
        toolbar.title = getString(tittleId)
        toolbar.subtitle = subtitle

        menuInflater.inflate(MenuRes.menu_form_view, toolbar.menu)
        // This must come after the inflate, because the share item only exists in the menu once it
        // has been inflated.
        toolbar.menu.findItem(ViewIds.menu_share).isVisible = showShare
        toolbar.setOnMenuItemClickListener(this::onToolbarMenuItemClick)
    }

    /**
     * UI Handlers
     */
    private fun onUseButtonClick(view: View) {
        performUse()
    }

    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        // Returning true marks the click as handled. Unknown ids return false so that default menu
        // handling can continue.
        return when (item.itemId) {
            ViewIds.menu_refresh -> {
                performRefresh()
                true
            }

            ViewIds.menu_share -> {
                performShare()
                true
            }

            else -> {
                Log.d(TAG, "initFormView: unknown menu!")
                false
            }
        }
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(app.resources.LayoutRes.activity_form)
        // Registration is balanced by the unregister call in onDestroy. Events arrive at
        // onSubscribeEvent.
        EventBus.getDefault().register(this)
        // Custom Toolbar
        val toolbar = findViewById<MaterialToolbar>(ViewIds.toolbar)!!
        toolbar.setNavigationOnClickListener(this::onNavigationClick)

        // After recreation the fragment manager restores the existing fragment, so a new
        // FormFragment is added only when none is present, which avoids stacking a duplicate.
        // currentFragment is set on both paths.
        var fragment = supportFragmentManager.findFragmentById(ViewIds.fragment_container)
        if (fragment == null) {
            fragment = FormFragment.newInstance()
            currentFragment = fragment
            supportFragmentManager.beginTransaction().add(ViewIds.fragment_container, fragment).commit()
        } else {
            currentFragment = fragment
        }

        // ViewModelProvider hands back the same FormViewModel across configuration changes, but
        // the form, view type and flag are set again from the intent on every onCreate.
        viewModel = ViewModelProvider(this)[FormViewModel::class.java]
        // The form is set only when the action-object extra unwraps to a non-null VO.
        Parcels.unwrap<BinderTransactionVO>(
            getActionObject()
        )?.let {
            viewModel.setForm(it.toBinderTransaction())
        }
        viewModel.setViewType(getViewType())
        viewModel.inFlowTemplate = isInFlowTemplate()

        // Any view type not listed leaves the toolbar without an inflated menu.
        when (viewModel.getViewType()) {
            FormType.TEMPLATE_PREVIEW -> {
                initTemplatePreview(toolbar)
            }

            FormType.FORM_PREVIEW -> {
                // Form preview reuses the Template_Preview title. Both preview and filling hide
                // the share item.
                initFormView(toolbar, StringRes.Template_Preview, showShare = false)
            }

            FormType.FORM_FILLING -> {
                initFormView(toolbar, StringRes.Preview_Form, showShare = false)
            }

            FormType.RESPONSE -> {
                // In response mode, the share item is visible only when canSendVoice() is true for
                // a BinderEntity built from the form's folder name.
                val permissions =
                    ChatPermissions(BinderEntity(viewModel.form.customFolderNameOrDefault), false)
                val subtitle =
                    if (viewModel.form.steps.isNotEmpty()) {
                        val step =
                            viewModel.form.steps.firstOrNull { it.status == 20 }
                        val stepAssignee = step?.assignee
                        val assigneeName = ActorNames.getDisplayName(stepAssignee)
                        val assignee = if (stepAssignee == null || !stepAssignee.isMyself)
                            assigneeName else assigneeName + " " + getString(StringRes.How_it_works)
                        getString(StringRes.User_responded, assignee)
                    } else ""
                initFormView(
                    toolbar,
                    StringRes.Form_Response,
                    subtitle,
                    permissions.canSendVoice()
                )
            }

            else -> {}
        }
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching an activity that is
        // being destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Each of the codes 227, 223 and 224 compares its payload with this screen's form or step
     * using equals. Only a match shows the alert. Its confirm action posts ActionResult(222) and
     * then finishes. Code 213 finishes unconditionally.
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        when (event.code) {
            227 -> {
                // The cast assumes that any 227 event carries a BinderTransaction payload. Any
                // other payload type throws a ClassCastException.
                val form = event.payload as BinderTransaction
                if (form == viewModel.form) {
                    BinderActionUtil.showConfirmationAlert(this) {
                        EventBus.getDefault()
                            .post(ActionResult(222))
                        finish()
                    }
                }
            }
            223 -> {
                val form = event.payload as BinderTransaction
                if (form == viewModel.form) {
                    BinderActionUtil.showActionBlockedAlert(this, StringRes.This_form_no_longer_exists) {
                        EventBus.getDefault()
                            .post(ActionResult(222))
                        finish()
                    }
                }
            }

            224 -> {
                val flow = event.payload as WorkflowStep
                // Code 224 is matched against the form's workflowStep rather than against the form
                // itself.
                if (flow == viewModel.form.workflowStep) {
                    BinderActionUtil.showDiscardAlert(this) {
                        EventBus.getDefault()
                            .post(ActionResult(222))
                        finish()
                    }
                }
            }

            213 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_EVENT_CLOSE_CONTENT_LIBRARY")
                finish()
            }
        }
    }

    override fun onFinished(isSucceeded: Boolean) {

    }

    /**
     * createIntent writes every key that the private getters above read, so any new extra needs
     * both a key here and a matching getter.
     */
    companion object IntentFactory {
        private const val TAG = "FormActivity"
        private const val KEY_ACTION_OBJECT = "action_obj"
        private const val KEY_STEP_POSITION = "step_position"
        private const val KEY_CURRENT_STEP = "current_step"
        private const val KEY_DEST_BINDER_ID = "dest_binder_id"
        private const val KEY_IN_FLOW_TEMPLATE = "in_flow_template"
        private const val KEY_VIEW_TYPE = "view_type"

        fun createIntent(
            context: Context,
            viewType: FormType,
            destBinderId: String = "",
            transaction: BinderTransaction,
            step: WorkflowStep? = null,
            isP2F: Boolean = false,
            stepPosition: Int = 100
        ): Intent {
            val intent = Intent(context, FormActivity::class.java)
            // An Application context has no task of its own, and Android requires
            // FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity context.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra(KEY_VIEW_TYPE, viewType)
            intent.putExtra(KEY_DEST_BINDER_ID, destBinderId)
            // The transaction travels as a Parceler-wrapped BinderTransactionVO. onCreate unwraps
            // it and converts it with toBinderTransaction before handing it to the view model.
            intent.putExtra(KEY_ACTION_OBJECT, Parcels.wrap(BinderTransactionVO().also {
                it.copyFrom(transaction)
            }))
            // isP2F is stored under the in-flow-template key and ends up in
            // viewModel.inFlowTemplate.
            intent.putExtra(KEY_IN_FLOW_TEMPLATE, isP2F)
            // The step extra is written only when a step is given, so getCurrentStep returns null
            // otherwise and performUse takes the regular conversation path.
            if (step != null) {
                intent.putExtra(KEY_CURRENT_STEP, Parcels.wrap(WorkflowStepVO().also {
                    it.copyFrom(step)
                }))
            }
            intent.putExtra(KEY_STEP_POSITION, stepPosition)

            return intent
        }
    }
}
