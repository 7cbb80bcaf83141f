package com.belrazo.mepsdk.util2

import com.belrazo.binder.model.entity.BaseTask
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.TodoInteractor
import com.belrazo.binder.model.interactor.TodoListInteractorImpl

class BinderUpdateObserver(private val binder: BinderEntity, private val listener : ActionsHandler) {

    //==================================================================================================================

    private val signatureListener : BinderContentInteractor2.SignatureFilesListener = object : BinderContentInteractor2.SignatureFilesListener {
        override fun onSignatureFilesDeleted(files: MutableList<SignatureFile>?) {
            if (files != null && files.isNotEmpty()) {
                listener.showActions(files)
            }
        }

        override fun onSignatureFilesUpdated(files: MutableList<SignatureFile>?) {
            if (files != null && files.isNotEmpty()) {
                listener.updateActions(files)
            }
        }

        override fun onSignatureFilesAdded(files: MutableList<SignatureFile>?) {
            if (files != null && files.isNotEmpty()) {
                listener.hideActions(files)
            }
        }
    }

    private val fileListener: TodoInteractor.TodoListener = object : TodoInteractor.TodoListener {

        override fun onTodosDeleted(todos: MutableList<BaseTask>?) {
            if (todos != null && todos.isNotEmpty()) {
                listener.showActions(todos)
            }
        }

        override fun onTodosUpdated(todos: MutableList<BaseTask>?) {
            if (todos != null && todos.isNotEmpty()) {
                listener.updateActions(todos)
            }
        }

        override fun onTodosAdded(todos: MutableList<BaseTask>?) {
            if (todos != null && todos.isNotEmpty()) {
                listener.hideActions(todos)
            }
        }
    }

    /**
     * Transactions use the same mapping, with created treated like added.
     */
    private val transactionListener: BinderInteractor.TransactionListener =
        object : BinderInteractor.TransactionListener {
            override fun onTransactionsCreated(actions: MutableList<BinderTransaction>?) {
                if (actions != null && actions.isNotEmpty()) {
                    listener.hideActions(actions)
                }
            }

            override fun onTransactionsUpdated(actions: MutableList<BinderTransaction>?) {
                if (actions != null && actions.isNotEmpty()) {
                    listener.updateActions(actions)
                }
            }

            override fun onTransactionsDeleted(actions: MutableList<BinderTransaction>?) {
                if (actions != null && actions.isNotEmpty()) {
                    listener.showActions(actions)
                }
            }
        }

    //==================================================================================================================

    private val transactionInteractor = BinderInteractor2(binder).apply {
        // The listener is attached here, before any subscribe call, so the first results from
        // startListening reach it.
        addTransactionListener(transactionListener)
    }

    private val fileInteractor = TodoListInteractorImpl().apply {
        // The binder and listener are bound at construction, so unsubscribeTodoList needs no
        // arguments later.
        init(binder, fileListener)
    }

    private val signatureInteractor = BinderFileFolderInteractor().apply {
        // The signature listener is the third argument; the second is left null.
        initializeWithDefaults(binder, null, signatureListener)
    }

    //==================================================================================================================

    fun startListening() {
        // Every subscribe call passes null, so each relies only on the listener it was given at
        // construction.
        transactionInteractor.subscribeTransactions(null)
        fileInteractor.subscribeTodoList(null)
        signatureInteractor.subscribeSignatureFiles(null)
    }

    fun stopListening() {
        // Each interactor is undone by its own method, which pairs with its subscribe call above.
        transactionInteractor.clearListeners()
        fileInteractor.unsubscribeTodoList()
        signatureInteractor.clearState()
    }
}
