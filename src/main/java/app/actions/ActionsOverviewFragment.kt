package app.actions

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.ApplicationDelegate
import app.resources.DimenRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.search2.BinderLoadPresenter
import app.todo2.TodoDetailsFragment
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.actionfilter.ActionEntity
import com.belrazo.mepsdk.actionfilter.ActionsFilterFragment
import com.belrazo.mepsdk.actionfilter.ActionsPresenterImpl
import com.belrazo.mepsdk.actions.ActionsFragment
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.util2.PreferenceUtil
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import org.parceler.Parcels

class ActionsOverviewFragment : ActionsFragment() {
    /**
     * The load in flight, or null when none is running; cancelPendingRequest cleans it up before a
     * new one takes its place.
     */
    private var request: BinderLoadPresenter? = null
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu exists; setFilterTitle uses
     * safe calls for that reason.
     */
    private var filterButton: Button? = null

    /** The action types picked in ActionsFilterFragment; null or empty means no filter. */
    private var mFilters: IntArray? = null

    private fun setFilterTitle(title: String?, enable: Boolean) {
        Log.d("ActionsFragment", "setFilterTitle: enable=$enable")
        filterButton?.text = title
        filterButton?.isEnabled = enable
    }

    private fun cancelPendingRequest() {
        // Cleanup runs once and then the field is reset, so calling this twice is harmless, e.g.
        // from the progress cancel listener and again from the callback.
        if (request != null) {
            request?.cleanup()
            request = null
        }
    }

    private fun openFilterPicker() {
        val bundle = Bundle()
        // Passes the current selection so the picker can start from it; null goes in when no
        // filter has been chosen yet.
        bundle.putIntArray("mSelectedItems", mFilters)
        // Request code 2021 must match the check in onActivityResult.
        UiUtils.startStackActivityForResultFragment(context,
            this,
            2021,
            MXStackActivity::class.java,
            ActionsFilterFragment::class.java.name,
            bundle)
    }

    /**
     * Casts the presenter to ActionsPresenterImpl to load the transaction's board item, then opens
     * its flow; a failed load offers a retry that calls this method again with the same arguments.
     */
    private fun openTransactionEntity(transaction: BinderTransaction, actionEntity: ActionEntity) {
        (presenter as ActionsPresenterImpl).loadTransaction(transaction, object : Callback<BoardItem> {
            override fun onSuccess(boardItem: BoardItem?) {
                // The load can finish after the fragment is detached; skip navigation then. Load
                // errors offer a retry.
                if (activity == null) return
                val bundle = Bundle()
                bundle.putInt("arg_start_from_tag", 5)
                if (actionEntity.feedSequence != null) {
                    bundle.putLong("feed_sequence", actionEntity.feedSequence!!)
                }
                Navigator.navigateToFlowWhenReady(context, boardItem, bundle)
            }

            override fun onError3(code: Int, message: String?) {
                if (activity == null) return
                showConfirmDialog(DialogInterface.OnClickListener { _, _ -> openTransactionEntity(transaction, actionEntity) })
            }
        })
    }

    override fun onBottomClicked() {
        needsReload = true
        // Passes this fragment's own arguments straight through to ActionHandlerFragment.
        UiUtils.startFragmentActivity(activity,
            MXStackActivity::class.java,
            ActionHandlerFragment::class.java,
            arguments)
    }

    override fun showEmptyState() {
        // With nothing listed there is nothing to filter, so the button is disabled.
        setFilterTitle(getString(StringRes.Filters), false)
        val params = emptyView.layoutParams as ConstraintLayout.LayoutParams
        // Left and right margins use the horizontal dimension, top uses the top dimension, and the
        // bottom is 0.
        params.setMargins(ApplicationDelegate.getDimensionPixelSize2(DimenRes.empty_view_margin_horizontal),
            ApplicationDelegate.getDimensionPixelSize2(DimenRes.empty_view_margin_top),
            ApplicationDelegate.getDimensionPixelSize2(DimenRes.empty_view_margin_horizontal),
            0)
        emptyView.layoutParams = params
        emptyTitle.text = getString(StringRes.all_done_here)
        emptySubtitle.text = getString(StringRes.no_action_empty_message)
    }

    override fun showActionLists(
        entities: MutableList<ActionEntity>,
        yourTurns: List<ActionEntity>,
        pendingActions: List<ActionEntity>,
        canLoadMore: Boolean,
    ) {
        // The guide shows only while the preference holds true (true when unset) and no filter is
        // active; for example, mFilters = [2] hides it.
        val showGuideMsg =
            (PreferenceUtil.getPreference(context, "show_action_overview_guide_message", true) as Boolean)
                    && (mFilters == null || mFilters?.isEmpty() == true)
        // With a filter active, the count title from onActivityResult is kept; without one, the
        // button is enabled only if either list has entries.
        if (mFilters == null || mFilters!!.isEmpty()) {
            if (yourTurns.isEmpty() && pendingActions.isEmpty()) {
                setFilterTitle(getString(StringRes.Filters), false)
            } else {
                setFilterTitle(getString(StringRes.Filters), true)
            }
        }
        Log.d("ActionsFragment", "preloadData: showGuide=$showGuideMsg")
        if (showGuideMsg) {
            // Appends a guide entry to the caller's mutable list rather than drawing anything
            // here.
            entities.add(ActionEntity(
                type = "guide"))
        }
    }

    override fun onActionClicked(actionEntity: ActionEntity) {
        needsReload = true
        // The offline dialog's retry repeats the whole tap.
        if (!AndroidUtils.isNetworkConnected(context)) {
            showRetryDialog(DialogInterface.OnClickListener { _, _ -> onActionClicked(actionEntity) })
            return
        }
        // Cancelling the progress drops the request, so a late result does not navigate.
        ProgressHelper.showIndefiniteWithListener(context, true) { cancelPendingRequest() }
        // Drops any earlier load still running, e.g. after a double tap.
        cancelPendingRequest()
        // Defaults are "signature" and 0; an entity of none of the three checked types is loaded
        // with these defaults.
        var type = "signature"
        var seq: Long = 0
        val objectRef = actionEntity.entity
        if (objectRef is SignatureFile) {
            seq = objectRef.sequence
        } else if (objectRef is BinderTodo) {
            type = "todo"
            seq = objectRef.sequence
        } else if (objectRef is BinderTransaction) {
            type = "transaction"
            seq = objectRef.sequence
        }
        // A null binderId leaves request null, and that case is handled after the load call.
        request = actionEntity.binderId?.let {
            BinderLoadPresenter(it,
                type,
                seq,
                object : Callback<EntityBase> {
                    override fun onSuccess(result: EntityBase?) {
                        // Clears the request before navigating so a later tap starts fresh.
                        cancelPendingRequest()
                        ProgressHelper.dismiss2()
                        if (result != null) {
                            val binder = BinderEntity(actionEntity.binderId)
                            if (result is SignatureFile) {
                                // Sign details open only when feedSequence is non-null; otherwise
                                // nothing happens after the progress closes.
                                actionEntity.feedSequence?.run {
                                    Navigator.navigateToSignDetailWithFeed(context,
                                        actionEntity.binderId,
                                        result,
                                        6,
                                        this)
                                }
                            } else if (result is BinderTodo) {
                                val args = Bundle()
                                val vo = BinderTodoVO()
                                // Copies the tapped entity rather than the loaded result.
                                vo.copyFrom(actionEntity.entity as BinderTodo?)
                                args.putParcelable("BinderTodoVO", Parcels.wrap(vo))
                                args.putInt("arg_start_from_tag", 4)
                                if (actionEntity.feedSequence != null) {
                                    args.putLong("feed_sequence", actionEntity.feedSequence!!)
                                }
                                args.putBoolean("extra_need_clear_focus_for_edittext", true) //clear focus
                                UiUtils.startStackActivityWithArg(activity,
                                    MXStackActivity::class.java,
                                    TodoDetailsFragment::class.java.name,
                                    args,
                                    "TodoDetailsFragment")
                            } else if (result is BinderTransaction) {
                                // A transaction needs a second load through openTransactionEntity
                                // before it can be opened.
                                openTransactionEntity(result, actionEntity)
                            }
                        } else {
                            // A null result is treated as item not found.
                            showNoticeDialog()
                        }
                    }

                    override fun onError3(code: Int, message: String) {
                        cancelPendingRequest()
                        ProgressHelper.dismiss2()
                        // Only code 3000 while offline gets the no-network dialog; every other
                        // failure gets the load-failed dialog, and each retry repeats the tap.
                        if (code != 3000) {
                            showConfirmDialog(DialogInterface.OnClickListener { _, _ -> onActionClicked(actionEntity) })
                        } else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                            showConfirmDialog(DialogInterface.OnClickListener { _, _ -> onActionClicked(actionEntity) })
                        } else {
                            showRetryDialog(DialogInterface.OnClickListener { _, _ -> onActionClicked(actionEntity) })
                        }
                    }
                })
        }
        request?.loadBinder()
        // Request is null here only when binderId was null.
        if (request == null) {
            ProgressHelper.dismiss2()
            showNoticeDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker leaves the current filter unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (requestCode == 2021) {
            // Throws if RESULT_OK arrives without an intent or without the "result" extra.
            mFilters = data?.getIntArrayExtra("result")!!
            // An empty selection clears the filter and reloads everything; for example, three
            // picked types show Filters_x with 3 and call loadTurns.
            if (mFilters!!.isEmpty()) {
                setFilterTitle(getString(StringRes.Filters), true)
                presenter.reload()
            } else {
                setFilterTitle(getString(StringRes.Filters_x, mFilters!!.size), true)
                presenter.loadTurns(mFilters)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_action_list, menu)
        val filterItem = menu.findItem(ViewIds.filter)
        // The action view's small_title view serves as the button; this throws if the menu item
        // has no action view.
        filterButton = filterItem.actionView!!.findViewById(ViewIds.small_title)
        filterButton?.setOnClickListener { v -> openFilterPicker() }
        setFilterTitle(getString(StringRes.Filters), true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hands any request still in flight to cleanup so its callback does not navigate from a
        // destroyed fragment.
        cancelPendingRequest()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        (requireActivity() as? AppCompatActivity)?.supportActionBar?.setTitle(StringRes.Actions)
    }

    /**
     * Load-failed dialog; like the other two builders, it builds nothing and shows nothing when
     * the fragment has no context.
     */
    private fun showConfirmDialog(listener: DialogInterface.OnClickListener) {
        val builder: AlertDialogBuilder? = context?.let { AlertDialogBuilder(it) }
        builder?.titleRes(StringRes.load_failed_title)
            ?.messageRes(StringRes.load_failed_message)
            ?.setNegativeButton(StringRes.dialog_dismiss, null)
            ?.setPositiveButton(StringRes.dialog_retry, listener)
        builder?.showDialog()
    }

    private fun showNoticeDialog() {
        // Not-found dialog with only a dismiss button, since retrying would load the same missing
        // item.
        val builder: AlertDialogBuilder? = context?.let { AlertDialogBuilder(it) }
        builder?.titleRes(StringRes.item_not_found_title)
            ?.messageRes(StringRes.item_not_found_message)
            ?.setPositiveButton(StringRes.dialog_dismiss, null)
        builder?.showDialog()
    }

    private fun showRetryDialog(listener: DialogInterface.OnClickListener) {
        // No-network dialog whose positive button runs the supplied retry listener.
        val builder: AlertDialogBuilder? = context?.let { AlertDialogBuilder(it) }
        builder?.titleRes(StringRes.no_network_title)
            ?.messageRes(StringRes.no_network_message)
            ?.setNegativeButton(StringRes.dialog_dismiss, null)
            ?.setPositiveButton(StringRes.dialog_retry, listener)
        builder?.showDialog()
    }
}
