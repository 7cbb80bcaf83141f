package com.belrazo.binder.model.interactor

import android.text.TextUtils
import apimodel.ApiRequest
import apimodel.ApiResponse
import apimodel.ResponseData
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.BaseTask
import com.belrazo.util.Log
import java.util.UUID

class ViewTokenInteractor {
    /**
     * Must be set by init before readBinder builds its request; reading this lateinit property
     * earlier throws.
     */
    private lateinit var viewToken: String
    /**
     * Cached result of the first successful board read; once set, readBinder answers from it
     * without sending a request.
     */
    private var accessBinder: BinderEntity? = null

    fun init(viewToken: String) {
        Log.d(TAG, "init: ")
        this.viewToken = viewToken
    }

    /**
     * On a cache hit the callback gets the binder at once on the calling thread and domain is
     * ignored; otherwise one request with a fresh random request id is sent and its response goes
     * to onBoardRead.
     */
    fun readBinder(domain: String?, callback: Callback<BinderEntity>?) {
        Log.d(TAG, "readBinder: ")
        accessBinder?.let {
            callback?.onSuccess(it)
        } ?: run {
            val req = ApiRequest("READ_BOARD_BY_ACCESS_TOKEN")
            req.setRequestId(UUID.randomUUID().toString())
            req.addParam("access_token", viewToken)
            // The domain param is added only when it is non-empty.
            if (!TextUtils.isEmpty(domain)) {
                req.put("domain", domain)
            }
            Log.i(TAG, "readBinder: req={}", req)
            SdkManager.getSdk().startRequestAsync(req) { response, _ ->
                onBoardRead(response, null, callback)
            }
        }
    }

    /**
     * Needs the binder first: when none is cached it reads one and then calls itself again. That
     * second call takes the cached branch, because onBoardRead reports success only after setting
     * accessBinder, so the retry happens once per read.
     */
    fun findTodoObject(
        sequence: Long,
        callback: Callback<Task?>?) {
        Log.d(TAG, "findTodoObject: sequence=$sequence")

        if (accessBinder != null) {
            // Load all the ToDo items from binder
            var mInteractor = TodoListInteractorImpl()
            mInteractor.init(accessBinder!!, null)
            mInteractor.retrieveAllTodoList2(TodoCallback(callback, sequence))
        } else {
            readBinder(null, object : Callback<BinderEntity> {
                override fun onSuccess(binder: BinderEntity?) {
                    findTodoObject(sequence, callback)
                }

                override fun onError3(code: Int, message: String?) {
                    callback?.onError3(code, message)
                }
            })
        }
    }

    /**
     * Follows the same read-then-retry flow as findTodoObject, loading the binder's transactions
     * through BinderInteractor2 and matching them by sequence.
     */
    fun findTransactionObject(
        sequence: Long,
        callback: Callback<BinderTransaction?>?) {
        Log.d(TAG, "findTransactionObject: sequence=$sequence")

        if (accessBinder != null) {
            // Get the Interactor to operate on the binder
            val interactor = BinderInteractor2(accessBinder!!)
            interactor.retrieveTransactions2(TransactionCallback(callback, sequence))
        } else {
            readBinder(null, object : Callback<BinderEntity> {
                override fun onSuccess(binder: BinderEntity?) {
                    findTransactionObject(sequence, callback)
                }

                override fun onError3(code: Int, message: String?) {
                    callback?.onError3(code, message)
                }
            })
        }
    }

    /**
     * Same flow for signature files; the folder interactor is initialized with the binder and two
     * null arguments before the files are requested.
     */
    fun findESignObject(
        sequence: Long,
        callback: Callback<SignatureFile?>?) {
        Log.d(TAG, "findESignObject: ")
        if (accessBinder != null) {
            // Retrieve all signature files of the binder and pick the one with the given sequence
            val mFileFolderInteractor = BinderFileFolderInteractor()
            val binder = accessBinder!!
            mFileFolderInteractor.initializeWithDefaults(binder, null, null)
            mFileFolderInteractor.retrieveSignatureFiles(ESignCallback(callback, sequence))
        } else {
            readBinder(null, object : Callback<BinderEntity> {
                override fun onSuccess(binder: BinderEntity?) {
                    findESignObject(sequence, callback)
                }

                override fun onError3(code: Int, message: String?) {
                    callback?.onError3(code, message)
                }
            })
        }
    }

    private class TodoCallback(
        private val callback: Callback<Task?>?,
        private val sequence: Long) : Callback<List<BaseTask?>?> {
        override fun onSuccess(todos: List<BaseTask?>?) {
            var todo: BaseTask? = null
            if (todos != null) {
                for (t in todos) {
                    if (sequence == t!!.getSequence()) {
                        todo = t
                        break
                    }
                }
            }
            callback?.onSuccess(todo as? Task)
        }

        override fun onError3(code: Int, message: String?) {
            callback?.onError3(code, message)
        }

    }

    /**
     * Same first-match scan for transactions; errors pass straight through to the wrapped
     * callback.
     */
    private class TransactionCallback(
        private val callback: Callback<BinderTransaction?>?,
        private val sequence: Long
    ) : Callback<List<BinderTransaction?>?> {
        override fun onSuccess(trans: List<BinderTransaction?>?) {
            var transaction: BinderTransaction? = null
            if (trans != null) {
                for (t in trans) {
                    if (sequence == t!!.getSequence()) {
                        transaction = t
                        break
                    }
                }
            }
            callback?.onSuccess(transaction)
        }

        override fun onError3(code: Int, message: String?) {
            callback?.onError3(code, message)
        }

    }

    /**
     * Same first-match scan for signature files, with errors passed through unchanged.
     */
    private class ESignCallback(
        private val callback: Callback<SignatureFile?>?,
        private val sequence: Long) : Callback<List<SignatureFile?>?> {
        override fun onSuccess(files: List<SignatureFile?>?) {
            var file: SignatureFile? = null
            if (files != null) {
                for (f in files) {
                    if (sequence == f!!.getSequence()) {
                        file = f
                        break
                    }
                }
            }
            callback?.onSuccess(file)
        }

        override fun onError3(code: Int, message: String?) {
            callback?.onError3(code, message)
        }

    }

    /**
     * On success, the value under the access_board_id key of the response data becomes the cached
     * BinderEntity. If the key is absent, accessBinder stays null on this path, since readBinder
     * only sends a request when nothing is cached, and the callback gets 404. Non-success
     * responses pass the server's error code and message on.
     */
    private fun onBoardRead(
        response: ApiResponse,
        extra: Any?,
        callback: Callback<BinderEntity>?
    ) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            val data: ResponseData? = response.getData()
            if (data != null) {
                var keys: Set<String>? = data.entrySet().map { it.key }.toSet()
                keys?.let {
                    for (key in it) {
                        if (key == "access_board_id") {
                            accessBinder = BinderEntity(data.getString(key))
                        }
                    }
                }
            }
            accessBinder?.let {
                callback?.onSuccess(it)
            }?:run{
                callback?.onError3(404, "cannot access the board") }
        } else {
            callback?.onError3(response.getErrorCode(), response.getErrorMessage())
        }
    }

    companion object {
        private const val TAG = "ViewTokenInteractor"
    }
}
