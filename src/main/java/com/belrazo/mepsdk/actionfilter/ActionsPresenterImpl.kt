/*
 * Drives a completed-actions screen. initialize chooses BinderActionsInteractorImpl plus a
 * BinderInteractor2 account load when a binder is given, or OverviewActionsInteractorImpl
 * otherwise. Completed lists reach the view, and open lists are dropped. initialize must run
 * before any other interactor call, because mActionsInteractor is lateinit.
 */
package com.belrazo.mepsdk.actionfilter

import com.belrazo.binder.model.SortOrder
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.Callback

class ActionsPresenterImpl : ActionsPresenter, ActionsInteractor.Listener {
    var view: ActionsView? = null
        private set
    private var transactionInteractor: BinderInteractor? = null
    /**
     * Assigned only in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mActionsInteractor: ActionsInteractor

    /**
     * Turn and pending lists are discarded, so the view only ever receives completed lists.
     */
    override fun onActions(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, hasMore: Boolean, isRefresh: Boolean, isCompleted: Boolean) {}

    override fun attachView(view: ActionsView?) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun loadCompletedActions(types: IntArray?) {
        view?.showProgress()
        // turnsOnly is false; this one-off listener hides progress only when the completed list
        // arrives, so an onActions-only reply would leave progress showing.
        mActionsInteractor.loadActions(types, false,
                object : ActionsInteractor.Listener {
                    override fun onActions(yourTurns: List<ActionEntity>, pendingActions: List<ActionEntity>, hasMore: Boolean, isRefresh: Boolean, isCompleted: Boolean) {
                    }

                    override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {
                        view?.hideProgress()
                        view?.showActions(completedActions, hasMore)
                    }
                })
    }

    override fun setSortType(sortType: SortOrder) {
        mActionsInteractor.setSortType(sortType)
    }

    override fun initialize(binder: BinderEntity?) {
        if (binder != null) {
            // loadTransaction keeps using this interactor only while its binderInfo.objectId
            // equals the transaction's objectId.
            transactionInteractor = BinderInteractor2().apply { addBinderListener(null) }
            transactionInteractor?.loadAccount(binder?.entityId, null)
            mActionsInteractor = BinderActionsInteractorImpl()
            (mActionsInteractor as BinderActionsInteractorImpl).loadBinderActions(binder, this)
        } else {
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(null, this)
        }
    }

    override fun start() {
        mActionsInteractor.start()
    }

    override fun cleanup() {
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

    override fun refresh() {
        mActionsInteractor.refresh()
    }

    /**
     * Forwards completed lists to the view without touching progress.
     */
    override fun onCompletedActions(completedActions: List<ActionEntity>, hasMore: Boolean) {
        view?.showActions(completedActions, hasMore)
    }
}
