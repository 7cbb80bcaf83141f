/*
 * Loads the transaction's references through an interactor and passes them to the attached view.
 * start must run first: it stores the transaction and creates a BinderTransactionInteractor2 whose
 * listener forwards reference additions, deletions and updates to the view, while step changes are
 * ignored. bindView attaches the view and then fetches the full list, and cleanup cancels the
 * interactor.
 */
package com.belrazo.mepsdk.acknowledge

import app.ui.BasePresenter
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.interactor.BinderTransactionInteractor
import com.belrazo.binder.model.interactor.BinderTransactionInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

class AcknowledgeReviewPresenter : BasePresenter<AcknowledgeReviewView, BinderTransaction>() {
    lateinit var interactor: BinderTransactionInteractor
    private var transaction: BinderTransaction? = null

    companion object {
        val TAG = "AcknowledgeReviewContract.Presenter"
    }

    /**
     * Entries whose original file is deleted are left out. A null or empty result still calls
     * setAttachments with an empty list, while an error is only logged and the view keeps its
     * current list. The view may be null if it was detached before the callback arrives.
     */
    private fun fetchFlowAttachments() {
        interactor.getReferences(object : Callback<List<BinderEntity>> {
            override fun onSuccess(list: List<BinderEntity>?) {
                Log.i(TAG, "fetchFlowAttachments: success")
                val attachments = mutableListOf<BinderEntity>()
                if (list != null && list.isNotEmpty()) {
                    for (b in list) {
                        if (!b.isOriginalFileDeleted) {
                            attachments.add(b)
                        }
                    }
                }
                view?.setAttachments(attachments)
            }

            override fun onError3(code: Int, message: String) {
                Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", code, message)
            }
        })
    }

    /**
     * The view is attached before fetching, so the result has a view to go to.
     */
    fun bindView(view: AcknowledgeReviewView) {
        super.attachView(view)
        fetchFlowAttachments()
    }

    override fun cleanup() {
        super.cleanup()
        interactor.cancel()
    }

    /**
     * Must be called before bindView and cleanup, which both use the interactor it creates.
     */
    fun start(transaction: BinderTransaction) {
        this.transaction = transaction
        interactor = BinderTransactionInteractor2().also {
            it.setTransaction(transaction, object : BinderTransactionInteractor.BinderTransactionListener {
                override fun onStepsAdded(list: MutableList<BinderTransaction.Step>?) {}

                override fun onStepsUpdated(list: MutableList<BinderTransaction.Step>?) {}

                override fun onStepsDeleted(list: MutableList<BinderTransaction.Step>?) {}

                override fun onReferencesAdded(list: MutableList<BinderEntity>?) {
                    view?.addAttachments(list)
                }

                override fun onReferencesDeleted(list: MutableList<BinderEntity>?) {
                    view?.removeAttachments(list)
                }

                override fun onReferencesUpdated(list: MutableList<BinderEntity>?) {
                    view?.refreshAttachments(list)
                }
            })
        }
    }
}
