/*
 * Shows a single-choice list of workflow step action types and passes the chosen type on to the
 * screen that creates the step. onCreate unwraps the workflow from the intent extras and caches it
 * in the view model. It then fills the adapter with icon and label resource pairs and attaches a
 * SelectionTracker, whose observer turns the selected row's icon id into a numeric action type and
 * enables the Next action. Next either starts AddNewStepActivity directly or, when the workflow or
 * view model cache is not ready, goes through BinderActionUtil with a MockBinder. Type 70 first
 * requires DocuSign linking through an OAuth round trip under request code 100, and EventBus
 * results close the screen once a step is added or the flow has finished.
 */
package com.belrazo.binder.ui.flow.step

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemDetailsLookup.ItemDetails
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseActivity
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.talmelor.central.auth.OAuthActivity
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderWorkflowVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.chat.AddNewStepActivity
import com.belrazo.mepsdk.docusign.DocuSignClient
import com.belrazo.mepsdk.util2.ActivityStack
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.feed.CoreManager
import com.google.android.material.divider.MaterialDividerItemDecoration
import dialog.AlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.feed.model.ActionResult
import kotlinx.coroutines.launch
import app.oauth.OAuthViewModel
import org.parceler.Parcels
import app.resources.R
import theme.ThemeColors
import app.ui2.ActionTextView
import java.util.ArrayList
import java.util.UUID

class NewFlowStepActivity : BaseActivity() {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance and the most recent
         * createIntent call wins. onDestroy clears it, and the flow-finished handler reads it to
         * decide which activity to close.
         */
        private var sourceContext: Context? = null

        fun getContextFrom() = sourceContext

        /**
         * Records the caller as the source context before building the intent. The args must carry
         * a "BinderWorkflowVO" parcel, because onCreate unwraps it with a non-null assertion.
         */
        @JvmStatic
        fun createIntent(context: Context, args: Bundle): Intent {
            setContext(context)
            val intent = Intent(context, NewFlowStepActivity::class.java)
            intent.putExtras(args)
            return intent
        }

        fun setContext(context: Context) {
            sourceContext = context
        }
    }

    private lateinit var viewModel: SelectActionTypeViewModel

    private lateinit var actionTypesView: RecyclerView
    private lateinit var typesAdapter: TypesAdapter

    /**
     * 0 means no row is selected, and the Next action stays disabled while it is 0.
     */
    private var actionType: Int = 0
    /**
     * Only the Jumio row sets a subtype; every other selection resets it to null.
     */
    private var actionSubtype: String? = null
    private var nextMenuItem: MenuItem? = null

    private fun onNextMenuClick(v: View) {
        onNextPressed()
    }

    private fun continueToNextStep() {
        launchNextStep()
    }

    private var workflow: Workflow? = null

    /**
     * The action view is created in onCreateOptionsMenu, so before the menu exists nextMenuItem is
     * null and this call does nothing.
     */
    private fun setNextEnabled(enable: Boolean) {
        nextMenuItem?.actionView?.isEnabled = enable
    }

    /**
     * The direct path needs both a workflow unwrapped in onCreate and a ready view model cache;
     * otherwise a placeholder binder is built and handed to BinderActionUtil.
     */
    private fun launchNextStep() {
        if (workflow != null && viewModel.isCacheReady()) {
            val args = intent?.extras ?: Bundle()
            args.putInt("arg_action_type", actionType)
            actionSubtype?.let { args.putString("arg_action_subtype", it) }
            startActivity(AddNewStepActivity.createIntent(this, args))
        } else {
            // The binder id is taken from an optional "UserBinderVO" parcel. When it is absent,
            // binderVO is null and the mock binder gets a null group id; the extras bundle itself
            // must exist, or the assertion throws.
            val binderVO =
                if (intent.extras!!.containsKey("UserBinderVO")) {
                    val extras = intent.extras!!
                    val parcelable: Parcelable? =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            extras.getParcelable("UserBinderVO", Parcelable::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            extras.getParcelable<Parcelable>("UserBinderVO")
                        }
                    val userBinderVO = Parcels.unwrap<UserBinderVO>(parcelable)
                    userBinderVO.toUserBinder()
                } else {
                    null
                }
            val binderId: String? = binderVO?.boardId
            // use mock binder instead
            val mockBinder = MockBinder(binderId, "mock-" + UUID.randomUUID())
            val args = intent?.extras ?: Bundle()
            args.putInt("arg_action_type", actionType)
            actionSubtype?.let { args.putString("arg_action_subtype", it) }
            BinderActionUtil.onNextClick(
                this,
                args,
                mockBinder,
                actionType,
                200
            )
        }
    }

    private fun onNextPressed() {
        // 70 is the type the observer assigns to the DocuSign row. Until the account is linked,
        // Next opens the linking prompt instead of moving on.
        if (actionType == 70 && !DocuSignClient.isLinked()) {
            // show required alert when DocuSign action need.
            showRequiredDialog()
        } else {
            launchNextStep()
        }
    }

    /**
     * On OK, a coroutine on the lifecycle scope gets the auth URL and opens OAuthActivity with
     * request code 100. onActivityResult picks up that code and resumes the flow.
     */
    private fun showRequiredDialog() {
        val activity = this
        AlertDialogBuilder(this).setTitle(getString(R.string.required_action_title))
            .setMessage(getString(R.string.required_action_message))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.OK) { _, _ ->
                lifecycleScope.launch {
                    val url: String = DocuSignClient.generateAccessToken()
                    Log.d("NewFlowStepActivity", "showRequiredDialog: connecting...")
                    activity.startActivityForResult(OAuthActivity.createIntent(
                        activity, OAuthViewModel.DOCUSIGN, url, DocuSignClient.getAuthId()
                    ), 100)
                }
            }
            .show()
    }

    // process auth result simple
    private fun startDocusignAuth(authResult: AuthResult) {
        // Shows a progress dialog while the auth result is saved. On success the dialog is
        // dismissed and the step flow continues; on failure the dialog is dismissed and a generic
        // error is shown.
        Log.d("NewFlowStepActivity", "doDocusignAuth: ")

        // show loading dialog
        ProgressHelper.showSimple(this)

        // save docusign auth info.
        DocuSignClient.save(lifecycleScope, authResult, {
            // loading dismissed
            ProgressHelper.dismiss2()
            continueToNextStep()
        }, { errorCode, errorMessage ->
            // loading dismissed
            ProgressHelper.dismiss2()

            // error alert dialog display
            AndroidUtils.showErrorMessage(this)
        })
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 100, the OAuth launch, is handled here, and all other codes go to
        // super. A result that is not OK, or that carries no auth result, is dropped without any
        // message.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                val authResult: AuthResult?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // for android 13(T) and above using new API
                    authResult = data?.getParcelableExtra("auth_result", AuthResult::class.java)
                } else {
                    // legacy API
                    val parcelable = data?.getParcelableExtra<Parcelable>("auth_result")
                    // The legacy API returns a plain Parcelable, so the type check keeps a foreign
                    // parcel from being treated as an AuthResult.
                    authResult = if (parcelable is AuthResult) parcelable else null
                }
                if (authResult != null) {
                    // for docusign process
                    if (authResult.service == OAuthViewModel.DOCUSIGN) {
                        startDocusignAuth(authResult)
                    } else {
                        // error alert dialog display
                        AndroidUtils.showErrorMessage(this)
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setContentView(R.layout.activity_flow_step)

        // Register event subscriber
        EventBus.getDefault().register(this)

        // Setup the toolbar
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation icon simply finishes the activity.
        toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }

        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        val title = getString(R.string.select_action_type)

        collapsingToolbar.title = capitalizeWords(title)

        @Suppress("DEPRECATION")
        val binderWorkflowVO = Parcels.unwrap<BinderWorkflowVO>(intent.extras!!.getParcelable<Parcelable>("BinderWorkflowVO"))
        workflow = binderWorkflowVO.toWorkflow()

        // view model
        viewModel = ViewModelProvider(this)[SelectActionTypeViewModel::class.java]
        // HACK singleton
        SelectActionTypeViewModel.instance = viewModel
        // update back workflow VO to viewModel
        viewModel.cacheBinder(workflow)

        // actionTypes
        actionTypesView = findViewById(R.id.rv_action_types)

        // set adapter
        typesAdapter = TypesAdapter()

        // layout manager & item divider
        actionTypesView.layoutManager = FixedLinearLayoutManager(this)
        // item divider
        val dividerItemDecoration = MaterialDividerItemDecoration(
            this, LinearLayoutManager.VERTICAL // vertical
        )
        // The last row gets no divider, and the 72 dp start inset makes dividers begin past the
        // icon column.
        dividerItemDecoration.setLastItemDecorated(
            false
        )
        dividerItemDecoration.setDividerInsetStart(
            UiUtils.dpToPx(this, 72f) // padding
        )
        dividerItemDecoration.setDividerColor(
            ThemeColors.getColor(actionTypesView, R.attr.dividerLineColor) // color
        )
        actionTypesView.addItemDecoration(dividerItemDecoration)

        // the adapter
        actionTypesView.adapter = typesAdapter

        /********************
         * set selection tracker
         */
        val itemKeyProvider: ItemKeyProvider<Long> = // stored ID
            StableIdKeyProvider(actionTypesView)
        val itemDetailsLookup: ItemDetailsLookup<Long> = ItemDetailsLookupImpl(actionTypesView)
        // selected state storage
        val storageStrategy = StorageStrategy.createLongStorage()

        // tracker
        val tracker = SelectionTracker.Builder(
            "actionType",
            actionTypesView,
            itemKeyProvider,
            itemDetailsLookup,
            storageStrategy
        ).withSelectionPredicate(
            SelectionPredicates.createSelectSingleAnything()
        ).build()
        // set tracker to adapter
        typesAdapter.selectionTracker = tracker

        tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onItemStateChanged(key: Long, selected: Boolean) {
                super.onItemStateChanged(key, selected)
                Log.i("Hello", "changes is index $key, and value is $selected")
                // handle the changes
                var newActionType = 0
                var newActionSubtype: String? = null
                if (selected) when (key) {
                    R.drawable.ic_action_todo.toLong() -> {
                        newActionType = 40
                    }
                    R.drawable.ic_action_sign.toLong() -> {
                        newActionType = 30
                    }
                    R.drawable.ic_action_esign.toLong() -> {
                        newActionType = 31
                    }
                    R.drawable.ic_action_form.toLong() -> {
                        newActionType = 60
                        // The form row becomes type 74 when canSign is true and 60 otherwise, so
                        // the same row can lead to two different step types.
                        if (CoreManager.getInstance().binderManager.canSign()) {
                            newActionType = 74
                        }
                    }
                    R.drawable.ic_action_review.toLong() -> {
                        newActionType = 41
                    }
                    R.drawable.ic_action_meet.toLong() -> {
                        newActionType = 50
                    }
                    R.drawable.ic_action_call.toLong() -> {
                        newActionType = 20
                    }
                    R.drawable.ic_action_docusign.toLong() -> {
                        newActionType = 70
                    }
                    R.drawable.ic_action_custom.toLong() -> {
                        newActionType = 1000
                    }
                    R.drawable.ic_action_jumio.toLong() -> {
                        newActionType = 73
                        newActionSubtype = "Jumio"
                    }
                }

                actionType = newActionType
                actionSubtype = newActionSubtype
                // Next is enabled only while a mapped row is selected.
                setNextEnabled(actionType != 0)
            }
        })
    }

    private fun onNavigationClick(v: View) {
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_new_flow_step, menu)
        nextMenuItem = menu.findItem(R.id.menu_next)
        nextMenuItem?.let { menuItem ->
            val actionView = ActionTextView(this).apply {
                text = getString(R.string.Next)
                setOnClickListener { v -> onNextMenuClick(v) }
            }
            menuItem.actionView = actionView
        }
        // update next enabled status
        setNextEnabled(false)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister event subscriber
        EventBus.getDefault().unregister(this)
        // Clearing the shared context keeps the companion from holding the caller after this
        // screen is gone.
        sourceContext = null
    }

    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        // Per the log text, 228 means a step was added, which closes this screen, and 232 means
        // the flow finished.
        when (event.code) {
            228 -> {
                Log.d("NewFlowStepActivity", "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                finish()
            }
            232 -> {
                val workflow = workflow
                // A finished-flow event is ignored for parallel workflows and for workflows whose
                // status is 20.
                if (workflow != null && (workflow.isProcessInParallel || workflow.status == 20)) {
                    Log.d("NewFlowStepActivity", "onSubscribeEvent: ACTION_FLOW_FINISHED ignored!")
                    return
                }
                val topActivity = ActivityStack.getInstance().topActivity
                // The alert is shown on whatever activity is on top. On confirm, it finishes the
                // recorded source activity if there is one, or this screen otherwise.
                BinderActionUtil.showUnableToAddStepAlert(topActivity) {
                    Log.d(
                        "NewFlowStepActivity",
                        "onSubscribeEvent: ACTION_FLOW_FINISHED, contextFrom=" + getContextFrom()
                    )
                    if (getContextFrom() is Activity) {
                        ActivityStack.getInstance().finishActivity(getContextFrom() as Activity)
                    } else {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * An ItemDetailsLookup using the given RecyclerView.
     */
    inner class ItemDetailsLookupImpl internal constructor(private val recyclerView: RecyclerView) :
        ItemDetailsLookup<Long>() {
        /**
         * Finds the row under the touch point and returns its details. It returns null when the
         * touch falls between or outside rows, so the tracker ignores that touch.
         */
        override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
            val view = recyclerView.findChildViewUnder(event.x, event.y)
            if (view != null) {
                val holder = recyclerView.getChildViewHolder(view)
                return (holder as ViewHolder).getItemDetails()
            }
            return null
        }
    }

    internal inner class TypesAdapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Each entry is [drawable id, string id]. The drawable id also serves as the stable item
         * id and selection key, so no two rows may share an icon.
         */
        private val actionTypes = ArrayList<IntArray>()

        var selectionTracker: SelectionTracker<Long>? = null

        init {
            setHasStableIds(true)

            // Meet and call rows both need meeting creation rights from the binder manager and
            // scheduling rights in the profile settings.
            val isMoxoMeetAllowed = CoreManager.getInstance().getBinderManager().canCreateMeet()
                    && MyProfileInteractorImpl.getInstance().settings.canScheduleMeet()
            actionTypes.add(intArrayOf(R.drawable.ic_action_todo, R.string.LABEL_TODO))
            actionTypes.add(intArrayOf(R.drawable.ic_action_sign, R.string.LABEL_SIGN))
            actionTypes.add(intArrayOf(R.drawable.ic_action_review, R.string.LABEL_REVIEW))
            if (isMoxoMeetAllowed) {
                actionTypes.add(intArrayOf(R.drawable.ic_action_meet, R.string.LABEL_MEET2))
            }
            actionTypes.add(intArrayOf(R.drawable.ic_action_form, R.string.LABEL_PUBLIC_FORM))
            if (isMoxoMeetAllowed) {
                actionTypes.add(intArrayOf(R.drawable.ic_action_call, R.string.LABEL_MEET))
            }
            if (BinderUtil.isBinderSupported()) {
                actionTypes.add(intArrayOf(R.drawable.ic_action_esign, R.string.LABEL_DIGITAL_SIGN))
            }
            if (CoreManager.getInstance().binderManager.canSign()) {
                actionTypes.add(intArrayOf(R.drawable.ic_action_docusign, R.string.LABEL_DOCUSIGN))
            }
            // The Jumio row needs a premium group org config plus the scheduling setting.
            if (CoreManager.getInstance().userManager.orgConfig.isPremiumGroup && MyProfileInteractorImpl.getInstance().settings.canScheduleMeet()) {
                actionTypes.add(intArrayOf(R.drawable.ic_action_jumio, R.string.LABEL_JUMIO))
            }
        }

        override fun getItemCount(): Int {
            return actionTypes.size
        }

        /**
         * Returning the icon resource as the id keeps keys stable when optional rows are left out.
         * For example, the review row keeps its id whether it sits at position 2 or 3.
         */
        override fun getItemId(position: Int): Long {
            return actionTypes[position][0].toLong()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val actionType = actionTypes[position]
            // The tracker is assigned in onCreate after the adapter is built, so rows bound before
            // then show no tick.
            val selected =
                if (selectionTracker != null) selectionTracker!!.isSelected(getItemId(position)) else false
            holder.bind(actionType, selected)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(this@NewFlowStepActivity)
                .inflate(R.layout.item_action_type, parent, false)
            return ViewHolder(this@NewFlowStepActivity, itemView)
        }
    }

    inner class ViewHolder internal constructor(
        private val context: Context,
        itemView: View
    ) :
        RecyclerView.ViewHolder(itemView) {

        private val iconView: ImageView
        private val titleView: TextView
        private val tickView: ImageView

        init {
            iconView = itemView.findViewById(R.id.iv_icon)
            titleView = itemView.findViewById(R.id.tv_title)
            tickView = itemView.findViewById(R.id.iv_tick)
            itemView.setOnClickListener { v ->
                onItemClicked(this@NewFlowStepActivity, this@ViewHolder, v)
            }
        }

        private fun onItemClicked(activity: NewFlowStepActivity, holder: ViewHolder, v: View) {
            // Taps select explicitly by stable id, so a plain click picks a row without depending
            // on the tracker's own gesture handling.
            activity.typesAdapter.selectionTracker?.select(holder.itemId)
        }

        fun getItemDetails(): ItemDetails<Long> {
            return object : ItemDetails<Long>() {
                override fun getPosition(): Int {
                    // bindingAdapterPosition can be NO_POSITION while the holder is being rebound
                    // or removed.
                    return bindingAdapterPosition
                }

                override fun getSelectionKey(): Long? {
                    return itemId
                }
            }
        }

        fun bind(row: IntArray, selected: Boolean) {
            iconView.setImageResource(row[0])
            titleView.setText(row[1])
            // The tick is removed from layout rather than hidden, so unselected rows take no space
            // for it.
            tickView.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    /**
     * A placeholder step whose order number is always 0 and which never reports itself as deleted.
     * It only carries the group and board ids into BinderActionUtil.
     */
    class MockBinder(
        groupId: String?,
        boardId: String?
    ) : WorkflowStep(groupId, boardId) {
        override val orderNumber: Float get() = 0f
        override fun isDeleted(): Boolean = false
    }
}
