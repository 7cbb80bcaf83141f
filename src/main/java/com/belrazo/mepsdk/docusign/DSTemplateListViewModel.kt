/*
 * A ViewModel that backs a template list screen. It pages through templates, loads one template's
 * document info, downloads a template document, builds an envelope draft with its recipients, and
 * disconnects the account. Each operation first sets its own LiveData to REQUESTING on the calling
 * thread. It then launches a coroutine in viewModelScope that gets a fresh access token from
 * DocuSignClient, makes the client call and posts COMPLETED or FAILED to that same LiveData. The
 * templates list, currentTemplate and envelopeItems keep state across calls, and userCredentials
 * is parsed again from stored JSON on every read.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatmodel.AsyncResult
import app.chatmodel.AsyncResult.RequestState
import model.ApiResponse
import dto.BaseResponse
import com.google.gson.Gson
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItem
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItemsResponse
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.mepsdk.model.ProfileInfoResponse
import com.belrazo.mepsdk.model.ProfileInfoResponse.DocumentInfo
import com.belrazo.mepsdk.model.TemplateListResponse
import com.belrazo.util.Log
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DSTemplateListViewModel : ViewModel() {

    /**
     * Holds the most recent template-list fetch, so that starting a new fetch can cancel one that
     * is still active.
     */
    private var retrieveJob: Job? = null

    /**
     * Accumulates template pages: a page-0 result empties the list first and later pages append to
     * it. Observers get a snapshot copy, never this list itself.
     */
    val templates = mutableListOf<TemplateListResponse.Template>()
    val templateListResult = MutableLiveData<AsyncResult<List<TemplateListResponse.Template>>>()
    val disconnectResult = MutableLiveData<AsyncResult<Boolean>>()
    val clearTagResult = MutableLiveData<AsyncResult<Boolean>>()
    val envelopeResult = MutableLiveData<AsyncResult<ApiResponse>>()
    val documentInfoResult = MutableLiveData<AsyncResult<ProfileInfoResponse>>()
    val documentFileResult = MutableLiveData<AsyncResult<File>>()

    /**
     * Set only by loadTemplate, before its request runs, and reset in onCleared.
     */
    var currentTemplate: TemplateListResponse.Template? = null
        private set
    var currentCategory: String? = null
    var keyword: String? = null
    /**
     * Null until the first createEnvelope reaches the recipient step, then replaced by a new list
     * on each such call.
     */
    var envelopeItems: MutableList<EnvelopeItem>? = null

    /**
     * The outcomes of deleteClientTokens and disconnect are only logged, so disconnectResult
     * reports true once both calls return, whatever they returned.
     */
    fun disconnect() {
        Log.d(TAG, "disconnect: ")
        disconnectResult.value = AsyncResult(RequestState.REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.generateAccessToken()
            val credentials = userCredentials
            val userId = credentials?.userId.orEmpty()
            DocuSignClient.deleteClientTokens(token, userId).also {
                Log.d(TAG, "disconnect: delete client tokens -> $it")
            }
            DocuSignClient.disconnect(credentials).also {
                Log.d(TAG, "disconnect: clear user tag -> $it")
            }
            disconnectResult.value = AsyncResult(true, RequestState.COMPLETED)
        }
    }

    /**
     * The keyword parameter is what gets sent to getTemplates; the keyword property is not read
     * here.
     */
    fun retrieveTemplateList(page: Int = 0, pageSize: Int = 20, keyword: String = "") {
        Log.d(TAG, "retrieveTemplateList: currentCategory=$currentCategory")
        templateListResult.value = AsyncResult(RequestState.REQUESTING)

        // Cancels a fetch still in flight before starting this one.
        retrieveJob?.takeIf { it.isActive }?.run {
            cancel()
        }
        retrieveJob = viewModelScope.launch {
            val token = DocuSignClient.generateAccessToken()
            // A null currentCategory is sent as "all".
            val response =
                DocuSignClient.getTemplates(
                    currentCategory ?: "all",
                    token,
                    keyword,
                    page,
                    pageSize
                )
            // A null response is reported as FAILED with code 400 and an empty message.
            if (response == null) {
                templateListResult.value = AsyncResult(RequestState.FAILED, 400, "")
                return@launch
            }
            response?.run {
                if (isSuccessful) {
                    // Page 0 replaces the list and other pages append. For example, page 0 with 20
                    // templates followed by page 1 with 20 gives 40 items.
                    if (page == 0) {
                        templates.clear()
                    }
                    // A missing body or template list leaves the accumulated list unchanged, but
                    // the result is still posted as COMPLETED.
                    body()?.templates?.let {
                        templates.addAll(it)
                    }
                    templateListResult.value = AsyncResult(templates.toList(), RequestState.COMPLETED)
                } else {
                    // The error body is parsed as BaseResponse. The two OAuth2 token errors map to
                    // code 110001, other errors map to 400 with the server's message, and any
                    // parse or read exception maps to 400 with an empty message.
                    try {
                        errorBody()?.run {
                            val errorResponse =
                                Gson().fromJson(string(), BaseResponse::class.java)
                            // expired or inactive OAuth2 token gets its own error code
                            if (errorResponse?.responseCode == "RESPONSE_ERROR_CENTRAL_OAUTH2" &&
                                (errorResponse?.errorCode == "ERROR_REFRESH_TOKEN_EXPIRED"
                                        || errorResponse?.errorCode == "ERROR_CLIENT_TOKEN_INACTIVE")
                            ) {
                                templateListResult.value =
                                    AsyncResult(
                                        RequestState.FAILED,
                                        110001,
                                        errorResponse?.errorMessage
                                    )
                            } else {
                                templateListResult.value =
                                    AsyncResult(
                                        RequestState.FAILED,
                                        400,
                                        errorResponse?.errorMessage
                                    )
                            }
                        }
                    } catch (e: Exception) {
                        templateListResult.value = AsyncResult(RequestState.FAILED, 400, "")
                    }
                }
            }
        }
    }

    /**
     * item.id must be non-null, because it is forced with !!.
     */
    fun createEnvelope(item: TemplateListResponse.Template) {
        Log.d(TAG, "createEnvelope: ")
        envelopeResult.value = AsyncResult(RequestState.REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.generateAccessToken()
            val credentials = userCredentials
            val envelope: ApiResponse? =
                DocuSignClient.createEnvelopeDraft(token, item.id!!, credentials)
            Log.d(TAG, "createEnvelope: envelope=$envelope")
            if (envelope == null) {
                envelopeResult.value = AsyncResult(RequestState.FAILED, 400)
                return@launch
            }
            envelope?.run {
                // Any responseCode other than RESPONSE_OK fails with 400 before recipients are
                // requested.
                if (responseCode != "RESPONSE_OK") {
                    envelopeResult.value = AsyncResult(RequestState.FAILED, 400)
                    return@launch
                }
                // Recipients are looked up with the source id from the draft response, and an
                // absent id becomes an empty string.
                val items: EnvelopeItemsResponse? =
                    DocuSignClient.getRecipients(
                        token,
                        userCredentials,
                        envelopeSource?.id.orEmpty()
                    )
                // Entries from items are added unchanged, while each pinned item is copied with
                // isPinned false and isSelected true. As a result, only entries from items can
                // carry isPinned true into the sort.
                envelopeItems = mutableListOf()
                items?.run {
                    this.items?.let {
                        envelopeItems!!.addAll(it)
                    }
                    this.pinnedItems?.let {
                        envelopeItems!!.addAll(it.map { item ->
                            item.copy(
                                isPinned = false,
                                isSelected = true
                            )
                        })
                    }
                }
                // A draft with no recipients from either list counts as a failure.
                if (envelopeItems.isNullOrEmpty()) {
                    envelopeResult.value = AsyncResult(RequestState.FAILED, 400)
                } else {
                    // by name, then pinned items first
                    envelopeItems!!.sortWith(
                        compareBy<EnvelopeItem> { it.name }.thenBy { !it.isPinned }
                    )
                    // The template id is written into the response's envelopeId before the
                    // response is posted to observers.
                    envelope.envelopeId = item.id
                    envelopeResult.value = AsyncResult(envelope, RequestState.COMPLETED)
                }
            }

        }
    }

    /**
     * item.id is forced non-null, while a missing document id or name is sent as an empty string.
     * A null file posts FAILED with code 400.
     */
    fun loadDocument(item: TemplateListResponse.Template,document: DocumentInfo){
        Log.d(TAG, "loadDocument: ")
        documentFileResult.value = AsyncResult(RequestState.REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.generateAccessToken()
            val credentials = userCredentials
            val file = DocuSignClient.getDocumentFromTemplate(token,item.id!!,document.id.orEmpty(),document.name.orEmpty(),credentials)
            file?.run {
                documentFileResult.value = AsyncResult(this, RequestState.COMPLETED)
            }?: run{
                documentFileResult.value = AsyncResult(RequestState.FAILED, 400, "load document failed")
            }
        }
    }

    /**
     * currentTemplate is recorded before the request, so it already points at this item while
     * documentInfoResult is REQUESTING. Whatever getTemplate returns is posted as COMPLETED.
     */
    fun loadTemplate(item: TemplateListResponse.Template) {
        Log.d(TAG, "loadTemplate: ")
        currentTemplate = item
        documentInfoResult.value = AsyncResult(RequestState.REQUESTING)
        viewModelScope.launch {
            val token = DocuSignClient.generateAccessToken()
            val credentials = userCredentials
            DocuSignClient.getTemplate(token,item.id!!, credentials).run {
                documentInfoResult.value = AsyncResult(this,RequestState.COMPLETED)
            }
        }
    }

    override fun onCleared() {
        currentTemplate = null
        super.onCleared()
    }

    /**
     * Each read fetches the stored JSON and parses it with a new Gson instance. A null or empty
     * string yields null, because TextUtils.isEmpty treats both as empty. createEnvelope reads
     * this property twice, so it parses twice.
     */
    val userCredentials: IntegrationInfo?
        get() {
            Log.d(TAG, "userCredentials: ")
            val jsonData = DocuSignClient.getUserCredentials()
            return if (!TextUtils.isEmpty(jsonData)) {
                Gson().fromJson(jsonData, IntegrationInfo::class.java)
            } else {
                null
            }
        }

    companion object {
        private const val TAG = "DSTemplateListViewModel"
    }

}
