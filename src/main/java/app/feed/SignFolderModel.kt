/*
 * Lists the signing pages of a binder by sending a subscribing RETRIEVE_LIST request for the pages
 * property and turning each answer into Page entities cached by id. listFolders clears both
 * caches, registers a response handler under a fresh request id and then sends the request.
 * Replies routed to onRequestFailed are merged into pagesById and returned through the callback,
 * while onError replies are dropped. File subscription is not supported here.
 */
package app.feed

import apimodel.ApiRequest
import apimodel.ApiResponse
import apimodel.ApiResponse.Status.SUCCESS
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log
import java.util.UUID
import rpc.BinderService

/**
 * Signing page Model
 */
internal class SignFolderModel(binder: BinderEntity) : FolderModel(binder, null) {
    /**
     * Page cache keyed by page id, in first-seen order. Entries are only added between calls to
     * listFolders or unsubscribe.
     */
    private val pagesById = LinkedHashMap<String, Page>()
    override fun unsubscribe() {
        super.unsubscribe()
        pagesById.clear()
    }

    override fun listFolders(parent: Folder?, callback: Callback<List<Page>>?) {
        clearCache()
        pagesById.clear()
        val req = ApiRequest("RETRIEVE_LIST")
        requestId = UUID.randomUUID().toString()
        // The handler is registered under requestId before the request carrying that id is sent.
        // Its onRequestFailed path is the one that delivers page results.
        SdkManager.getSdk().fetchData(requestId, object : BinderService.RequestFailureCallback {
            override fun onError(resp: ApiResponse, requestId: String) {
                onPagesResponseIgnored(resp)
            }

            override fun onRequestFailed(resp: ApiResponse, requestId: String) {
                handlePagesResponse2(resp, callback)
            }
        })
        req.setRequestId(requestId)
        // A null parent sends an empty object id. The user id field carries the binder's objectId.
        req.setObjectId(parent?.id ?: "")
        req.setUserId(binder.objectId)
        req.setSubscribe(true)
        req.addParameter("property", "pages")
        Log.i("SignFolderModel", "subscribePages(), req={}", req)
        SdkManager.getSdk().setLoginRequest(req)
    }

    override fun subscribeFiles2(folder: Folder?, callback: Callback<List<EntityBase>>?) {
        throw NotImplementedError("An operation is not implemented: Not supported")
    }

    private fun handlePagesResponse2(resp: ApiResponse?, callback: Callback<List<Page>>?) {
        // With no response, the callback is never invoked.
        if (resp == null) {
            Log.w("SignFolderModel", "handlePagesResponse(), no response content!")
            return
        }
        if (SUCCESS === resp.status) {
            val body = resp.data
            if (body != null) {
                val pages = body.getList("pages")
                if (pages != null) {
                    for (pageData in pages) {
                        val id = pageData.getString("id")
                        // A page already cached keeps its instance, and a repeated id within one
                        // answer yields a single page.
                        var page = pagesById[id]
                        if (page == null) {
                            page = Page()
                            page.id = id
                            page.objectId = binder.objectId
                            pagesById[id] = page
                        }
                    }
                }
            }
            // The callback gets every cached page, not only the ones in this answer. On success
            // with no body or no pages list, it still receives the current cache, possibly empty.
            callback?.onSuccess(pagesById.values.toList())
        } else {
            callback?.onError3(resp.errorCode, resp.errorMessage)
        }
    }

    private fun onPagesResponseIgnored(resp: ApiResponse) {}
}
