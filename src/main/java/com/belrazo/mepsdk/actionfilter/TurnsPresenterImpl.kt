/*
 * Drives the your-turns and pending-actions screen. With a binder, initialize uses
 * BinderActionsInteractorImpl, loads the account through BinderInteractor2 and registers on
 * EventBus; without one, it uses OverviewActionsInteractorImpl. In both cases this presenter
 * becomes the listener, forwarding both lists and every flag to the view while dropping completed
 * lists. Sorting, loading state and reload pass straight through to the interactor. ActionResult
 * events from the actions screen make the view redraw. Because mActionsInteractor is lateinit,
 * initialize must come before any other interactor call.
 */
package com.belrazo.mepsdk.actionfilter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.feed.model.ActionResult
import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.Callback

class TurnsPresenterImpl : TurnsPresenter, ActionsInteractor.Listener {
    var view: TurnsView? = null
        private set
    private var transactionInteractor: BinderInteractor2? = null
    /**
     * Assigned only in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mActionsInteractor: ActionsInteractor

    override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {}

    /**
     * Passes isRefresh and isCompleted through, unlike the loadTurns listener.
     */
    override fun onActions(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, hasMore: Boolean, isRefresh: Boolean, isCompleted: Boolean) {
        view?.setDataList(yourTurns, pendingActions, hasMore, isRefresh, isCompleted)
    }

    override fun attachView(view: TurnsView?) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun loadTurns(types: IntArray?) {
        view?.showProgress()
        // turnsOnly is true. The one-off listener calls setDataList with only three arguments, so
        // isRefresh and isCompleted take their false defaults.
        mActionsInteractor.loadActions(types, true,
                object : ActionsInteractor.Listener {
                    override fun onActions(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, hasMore: Boolean, isRefresh: Boolean, isCompleted: Boolean) {
                        view?.hideProgress()
                        view?.setDataList(yourTurns, pendingActions, hasMore)
                    }

                    override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {
                    }
                })
    }

    override fun sortActions(sortType: SortOrder) {
        mActionsInteractor.sortActions(sortType)
    }

    override fun setSortType(sortType: SortOrder) {
        mActionsInteractor.setSortType(sortType)
    }

    override fun setLoading(isLoading: Boolean) {
        mActionsInteractor.setLoading(isLoading)
    }

    override fun initialize(binder: BinderEntity?) {
        if (binder != null) {
            // loadTransaction keeps using this interactor only while its binderInfo.objectId
            // equals the transaction's objectId.
            transactionInteractor = BinderInteractor2().apply { addBinderListener(null) }
            transactionInteractor?.loadAccount(binder?.entityId, null)
            mActionsInteractor = BinderActionsInteractorImpl()
            (mActionsInteractor as BinderActionsInteractorImpl).loadBinderActions(binder, this)
            // Paired with EventBus.getDefault().unregister(this) in cleanup; done only when a binder is given.
            EventBus.getDefault().register(this)
        } else {
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(binder, this)
        }
    }

    /**
     * Also clears the listeners of any interactor that loadTransaction replaced, and stops the
     * interactor chosen in initialize.
     */
    override fun cleanup() {
        EventBus.getDefault().unregister(this)
        transactionInteractor?.clearListeners()
        mActionsInteractor.stop()
    }

    override fun loadTransaction(transaction: BinderTransaction?, callback: Callback<BoardItem>?) {
        // Reuse the interactor only while it is bound to the transaction's binder
        if (transactionInteractor == null || (transaction != null && transactionInteractor!!.binderInfo.objectId != transaction.objectId)) {
            transactionInteractor?.clearListeners()
            transactionInteractor = BinderInteractor2().apply { addBinderListener(null) }
            transaction?.objectId?.let { transactionInteractor?.loadAccount(it, null) }
        }
        transaction?.let {
            transactionInteractor?.fetchItemInfo(it, callback)
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        if (event.extras?.getString("REQUEST_FROM") == "actions") {
            view?.notifyChanged()
        }
    }

    override fun reload() {
        mActionsInteractor.reload()
    }
}
