/*
 * A view model that turns a DocuSign envelope into a workflow action by pairing envelope signers
 * with binder members and building one signing step per pair. Credentials come from the pending
 * transaction's docuSignData or from saved user credentials. Every DocuSign call goes through
 * DocuSignClient with success and failure callbacks. The commit overrides run sendEnvelope or
 * updateEnvelope first, and the inherited commit runs only when DocuSign answers RESPONSE_OK.
 * Documents and thumbnails come from the draft envelope when envelopeId is set, otherwise from the
 * transaction's template, and a draft left uncommitted is deleted in onCleared.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.resources.ClientInternal
import com.google.gson.Gson
import com.belrazo.binder.model.StepWrapper
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.action.ActionCommitError
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.TransactionViewModel
import com.belrazo.mepsdk.model.DocumentTemplate
import com.belrazo.mepsdk.model.DocumentTemplate.Document
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItem
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import workflow.ActionStep
import java.io.File

class NewEnvelopeViewModel : TransactionViewModel() {
    var transactionId: String? = null
    var envelopeName: String? = null
    private var modified = false
    var envelopeId: String? = null
    var documents: DocumentTemplate? = null
    /**
     * mutableMapOf keeps insertion order, so the order members were assigned decides the fallback
     * counter values in prepareActionData and the recipient order in sendEnvelope.
     */
    val membersByRecipientId = mutableMapOf<String, User2>() // Key is recipient_id
    /**
     * Receives only code 2083 from commitPendingItem, so the screen can react to a DocuSign
     * authorization failure apart from the other errors that go to errorEvent.
     */
    val errorEvent2 = MutableLiveData<ActionCommitError>()
    val signers: MutableList<EnvelopeItem> = arrayListOf()

    /**
     * Evaluated once, on first access, so later edits to signers are not reflected. For example,
     * signer orders 1, 1, 2 give true, while a single signer or an empty list gives false.
     */
    private val mixedOrder by lazy {
        if (signers.size > 1) {
            signers.any { it.order != signers.first().order }
        } else {
            false
        }
    }

    val isModified: Boolean
        get() = modified

    init {
        // DocuSign flow type
        actionData.flowType = 75
    }

    /**
     * The attach request is started before the inherited commit, but its outcome is only logged
     * and never stops or delays the commit.
     */
    override fun markCommitted(transaction: BinderTransaction) {
        emitStartEvent(transaction)
        super.markCommitted(transaction)
    }

    /**
     * Emits the start event.
     *
     * @param transaction The transaction
     */
    private fun emitStartEvent(transaction: BinderTransaction) {
        val credentials = buildCredentials()
        val binderId = transaction.binderId
        DocuSignClient.attachToBoard(
            viewModelScope,
            credentials,
            binderId,
            transaction.sequence,
            onSuccess = {
                Log.d(
                    TAG,
                    "emitStartEvent onSuccess"
                )
            },
            onFailure = { errorCode, errorMsg ->
                Log.d(
                    TAG,
                    "emitStartEvent onFailure $errorCode - $errorMsg"
                )
            })
    }

    /**
     * Builds Credentials
     *
     * @return The credentials
     */
    private fun buildCredentials(): IntegrationInfo? {
        Log.d(TAG, "userCredentials: ")
        val userCredentials = DocuSignClient.getUserCredentials()
        // A pending transaction takes precedence: if it exists but has no docuSignData the result
        // is null, and the saved user credentials are not tried.
        return when {
            // from transaction
            pendingItem != null -> (pendingItem as BinderTransaction).docuSignData?.let { IntegrationInfo(it) }
            // saved user credentials
            !TextUtils.isEmpty(userCredentials) -> IntegrationInfo(JSONObject(userCredentials))
            else -> null
        }
    }

    /**
     * Adds a step for the signer to the action data.
     */
    private fun addStep(counter: Int, signer: EnvelopeItem, contact: User2): Int {
        // Returns the next counter so the caller can thread it through successive calls. The
        // counter advances even when the signer has its own order.
        val step = ActionStep()
        // make button action as signer
        val body = JSONObject()
        body.put("recipient_id", signer.recipientId)
        Log.d(TAG, "addStep: new step -> $counter")
        step.assignee = contact
        // An explicit order wins over the counter. For example, order 2 gives 200, while a null
        // order with counter 3 gives 300.
        step.orderNumber = (signer.order ?: counter) * 100
        step.style = 0
        step.actions.add(
            BinderTransaction.StepAction(
                "Button1",
                "branding",
                "Sign",
                body.toString(),
                "",
                false,
                false,
                false,
                "ACTION_TYPE_SIGN"
            )
        )
        step.type = if (signer.isRequired) 100 else 0
        actionData.steps.add(step)

        // One workflow role is added per step, in the same order as actionData.steps.
        members3.add(StepWrapper(null, convertToWorkflowRole(contact)))

        return counter + 1
    }

    /**
     * With no envelopeId the commit goes straight to the superclass; otherwise the envelope title
     * and content are pushed to DocuSign first, and the binder is updated only on success.
     */
    override fun commitPendingItem() {
        if (TextUtils.isEmpty(envelopeId)) {
            super.commitPendingItem()
        } else {
            updateEnvelope({
                // update binder
                super.commitPendingItem()
            }, { errorCode: Int, errorMsg: String? ->
                if (errorCode == 2083) {
                    commitState.value = ActionCommitState.FAILED
                    errorEvent2.value = ActionCommitError(errorCode, errorMsg)
                } else {
                    commitState.value = ActionCommitState.FAILED
                    errorEvent.value = ActionCommitError(errorCode, errorMsg)
                }
            })
        }
    }

    override fun commitToBinder() {
        // The superclass commit runs only after the recipients are updated and the envelope is
        // sent.
        sendEnvelope({ super.commitToBinder() }, { errorCode: Int, errorMsg: String? ->
            commitState.value = ActionCommitState.FAILED
            errorEvent.value = ActionCommitError(errorCode, errorMsg)
        })
    }

    override fun commitNewStep() {
        sendEnvelope({ super.commitNewStep() }, { errorCode: Int, errorMsg: String? ->
            commitState.value = ActionCommitState.FAILED
            errorEvent.value = ActionCommitError(errorCode, errorMsg)
        })
    }

    /**
     * Updates the current envelope: re-authenticates, then updates the envelope in DocuSign
     * and reports the result.
     */
    private fun updateEnvelope(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) {
        // When envelopeId is empty, onFailure is called synchronously with 400 and no coroutine is
        // started.
        Log.d(TAG, "sendEnvelope: ")
        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            onFailure(400, "invalid envelope")
            return
        }

        viewModelScope.launch {
            // A fresh token is generated for every call, before the credentials are built.
            val accessToken = DocuSignClient.generateAccessToken() // reauthenticate
            val credentials = buildCredentials()
            val response = DocuSignClient.updateEnvelope(
                accessToken,
                credentials,
                envelopeId!!,
                actionData.title,
                actionData.content
            )
            // A null response falls through to the else branch and is reported as 400.
            when (response?.code) {
                "RESPONSE_OK" -> onSuccess()
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> onFailure(
                    2083, "USER_NOT_AUTHORIZED"
                )
                else -> onFailure(400, "send envelope failed")
            }
        }
    }

    /**
     * Runs three DocuSign calls in order: update recipients, delete recipients, send. The first
     * call that does not return RESPONSE_OK calls onFailure and stops the rest, and onSuccess
     * fires only after the send succeeds.
     */
    private fun sendEnvelope(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "sendEnvelope: ")
        if (TextUtils.isEmpty(envelopeId)) {
            Log.w(TAG, "sendEnvelope: invalid envelope!")
            onFailure(400, "invalid envelope")
            return
        }
        viewModelScope.launch {
            val accessToken = DocuSignClient.generateAccessToken()
            val credentials = buildCredentials()

            // update recipients
            val recipients = arrayListOf<EnvelopeItem>()
            // Only map entries with a matching signer are sent. Those signer objects are changed
            // in place, so signers keeps the member's email, name and userId even if a later step
            // fails.
            membersByRecipientId.forEach {
                val signer = signers.firstOrNull { s -> s.recipientId == it.key }
                if (signer != null) {
                    // update signer's details from the assigned member
                    signer.email = it.value.email
                    signer.name = it.value.displayName
                    signer.userId = it.value.userId
                    recipients.add(signer)
                }
            }
            if (recipients.isNotEmpty()) {
                val response =
                    DocuSignClient.updateRecipients(
                        accessToken,
                        credentials,
                        envelopeId!!,
                        recipients
                    )
                if (response?.code != "RESPONSE_OK") {
                    onFailure(400, "update recipients failed")
                    return@launch
                }
            }

            // delete recipients
            val deletedList = signers.filter { it.isSaved && !TextUtils.isEmpty(it.recipientId) }
            if (deletedList.isNotEmpty()) {
                val response =
                    DocuSignClient.deleteRecipients(
                        accessToken,
                        credentials,
                        envelopeId!!,
                        deletedList
                    )
                if (response?.code != "RESPONSE_OK") {
                    onFailure(400, "delete recipients failed")
                    return@launch
                }
            }

            // send envelope
            val response = DocuSignClient.sendEnvelope(
                accessToken,
                credentials,
                envelopeId!!,
                actionData.title,
                actionData.content
            )
            if (response?.code == "RESPONSE_OK") {
                onSuccess()
            } else {
                onFailure(400, "send envelope failed")
            }
        }
    }

    /**
     * Rebuilds actionData.steps from scratch on each call. An existing transaction has its steps
     * copied; otherwise the steps are generated from the member assignments.
     */
    override fun prepareActionData() {
        Log.d(TAG, "generateSteps: ")
        actionData.steps.clear()
        if (hasPrimaryItem()) {
            // In this branch members3 is left untouched, and each step's action list is copied by
            // reference from the transaction step.
            pendingItem!!.steps.forEach { s ->
                val newSt = ActionStep()
                newSt.assignee = s.assignee
                newSt.orderNumber = s.orderNumber
                // Only button-style steps get style 0; other steps keep the
                // default of a new ActionStep.
                if (s.actionStyle == "button") {
                    newSt.style = 0
                }
                newSt.actions.addAll(s.actions)
                newSt.type = s.type
                newSt.status = s.status

                actionData.steps.add(newSt)
            }
        } else {
            // Cleared so that calling this again does not duplicate roles. actionData.steps was
            // already cleared above.
            members3.clear()
            var counter = 1
            membersByRecipientId.forEach {
                val signer = signers.firstOrNull { sg -> sg.recipientId == it.key }
                if (signer != null) {
                    // Signers with no assigned member get no step and do not advance the counter.
                    counter = addStep(counter, signer, it.value)
                }
            }
        }
    }

    fun loadEnvelopeIdFromTransaction() {
        pendingItem?.docuSignData?.let {
            // optString returns an empty string when the key is absent, and the commit paths treat
            // that the same as no envelope.
            envelopeId = it.optString("envelope_id")
        }
    }

    fun preloadDocuments() {
        Log.d(TAG, "preloadDocuments: ")

        // from transaction
        if (pendingItem != null) {
            pendingItem?.docuSignData?.let {
                // The documents array is wrapped under "data" so Gson can map it onto
                // DocumentTemplate. This branch finishes synchronously and never falls through to
                // the network load.
                val array = it.optJSONArray("documents")
                val root = JSONObject().put("data", array)
                documents =
                    Gson().fromJson(root.toString(), DocumentTemplate::class.java)
            }
            return
        }

        // draft envelope
        viewModelScope.launch {
            val accessToken = DocuSignClient.generateAccessToken()
            // A missing id is passed on as an empty string, not null.
            val envelopeId = envelopeId ?: ""
            val credentials = buildCredentials()
            // load documents
            documents = DocuSignClient.getDocuments(accessToken, envelopeId, credentials)
        }
    }

    /**
     * Find the member associated with the signer
     */
    fun findMemberForSigner(signer: EnvelopeItem): User2? {
        // Returns null when no member has been assigned to that signer's recipient id.
        return membersByRecipientId[signer.recipientId]
    }

    /**
     * Loads the thumbnail of a page.
     *
     * @param doc The document
     * @param onSuccess The success callback
     */
    fun loadPageThumbnail(
        doc: Document,
        onSuccess: (String) -> Unit
    ) {
        Log.d(TAG, "loadPageThumbnail: doc=${doc}")
        // Always requests page 1. Failures are ignored, so onSuccess is simply never called on
        // error.
        if (!envelopeId.isNullOrEmpty()) {
            // loads thumbnail from draft envelope
            DocuSignClient.getRecipientPageThumbnail(
                viewModelScope, envelopeId!!, buildCredentials(),
                doc.id!!, doc.name!!, 1,
                {
                    onSuccess(it)
                }, { _, _ -> }
            )
        } else {
            // With no envelopeId and no transaction docuSignData, nothing is requested and no
            // callback fires.
            pendingItem?.docuSignData?.let {
                val templateId = it.optString("template_id")
                // loads thumbnail from template
                DocuSignClient.getTemplatePageThumbnail(
                    viewModelScope, templateId, buildCredentials(),
                    doc.id!!, doc.name!!, 1,
                    onSuccess, { _, _ -> }
                )
            }
        }
    }


    fun downloadDocument(
        doc: Document,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "downloadDSDocument: ")

        // The same source choice as loadPageThumbnail; if neither branch applies, neither
        // onSuccess nor onFailure is called.
        if (!envelopeId.isNullOrEmpty()) {
            // document from draft envelope
            DocuSignClient.getRecipientDocument(
                viewModelScope,
                envelopeId!!,
                buildCredentials(),
                doc.id!!,
                doc.name!!,
                onSuccess,
                onFailure
            )
        } else {
            // document from template
            pendingItem?.docuSignData?.let {
                val templateId = it.optString("template_id")
                DocuSignClient.getTemplateDocument(
                    viewModelScope,
                    templateId,
                    buildCredentials(),
                    doc.id!!,
                    doc.name!!,
                    onSuccess,
                    onFailure
                )
            }
        }
    }

    /**
     * Load the document.
     *
     * @param docId The document id in DocuSign
     * @param docName The document name to display
     */
    fun loadDocument(
        docId: String,
        docName: String,
        onSuccess: (String, File) -> Unit,
        onFailure: ((Int, String) -> Unit)?
    ) {
        // A null file from getDocument is reported as 400. When onFailure is null, failures go
        // unreported.
        viewModelScope.launch {
            val accessToken = DocuSignClient.generateAccessToken()
            val envelopeId = envelopeId ?: ""

            val docFile = DocuSignClient.getDocument(
                accessToken, envelopeId, docId,
                docName,
                buildCredentials()
            )
            if (docFile != null) {
                onSuccess.invoke(docId, docFile)
            } else {
                onFailure?.invoke(400, "load document failed")
            }
        }
    }

    /**
     * Load the page.
     *
     * @param docId The document id in DocuSign
     */
    fun fetchPageThumbnail(
        docId: String,
        onSuccess: (String, File) -> Unit,
        onFailure: ((Int, String) -> Unit)? = null
    ) {
        // Unlike loadDocument, this builds the credentials before the request and always asks for
        // page 1.
        viewModelScope.launch {
            val accessToken = DocuSignClient.generateAccessToken()
            val credentials = buildCredentials()
            val envelopeId = envelopeId ?: ""
            val pageFile = DocuSignClient.getPageThumbnail(
                accessToken,
                credentials,
                envelopeId,
                docId,
                1
            )
            if (pageFile != null) {
                onSuccess.invoke(docId, pageFile)
            } else {
                onFailure?.invoke(400, "load page failed")
            }
        }
    }

    /**
     * A null commitState means no commit was ever attempted. A separate scope is used because
     * viewModelScope is cancelled as the view model is cleared, and the delete result is ignored
     * because both callbacks are null.
     */
    override fun onCleared() {
        // the envelope was never committed, so drop the temporary one
        if (commitState.value == null && !TextUtils.isEmpty(envelopeId)) {
            Log.d(TAG, "onCleared: deleting temp envelope...")
            DocuSignClient.deleteEnvelope(
                CoroutineScope(SupervisorJob() + Dispatchers.Main),
                envelopeId!!,
                buildCredentials(),
                null,
                null
            )
        }
        super.onCleared()
    }

    /**
     * Delegates entirely to validateAuth with the current credentials, passing the caller's
     * callbacks through unchanged.
     */
    fun withdrawEnvelope(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) {
        DocuSignClient.validateAuth(
            viewModelScope,
            buildCredentials(),
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    fun saveActionData() {
        // Stores the same JSON that getSourceTag builds as the action's custom data.
        actionData.customData = getSourceTag()
    }

    override fun getSourceTag(): String {
        Log.d(TAG, "getSourceTag: ")
        val credentials = buildCredentials()

        // org.json drops a key when put is given null, so with null credentials the credential
        // fields are left out rather than written as nulls.
        val docObj = JSONObject().apply {
            put("base_uri", credentials?.baseUri)
            put("account_id", credentials?.accountId)
            put("auth_id", credentials?.authId)
            put("creator_user_id", MyProfileInteractorImpl.getInstance().settings.userId)
            put("creator_docusign_email", credentials?.email)
            put("envelope_id", envelopeId)
            // documents
            val array = JSONArray()
            // The documents array is always written, and it is empty when documents has not been
            // loaded yet.
            documents?.items?.forEach {
                array.put(it.toJsonObject())
            }
            put("documents", array)
            put("type", "docusign")
            // This is always true here.
            put("draft", true) // draft envelopes
        }
        // Wrapped as {"docusign": {...}}, the same object shape that buildCredentials,
        // loadEnvelopeIdFromTransaction and preloadDocuments read back through docuSignData.
        val root = JSONObject().apply {
            put("docusign", docObj)
        }
        return root.toString()
    }

    override fun getExtraJson(): JSONObject {
        val dataObject = JSONObject().apply {
            put("type", "FEED_TRANSACTION_CREATE")
        }
        val integrationObj = JSONObject().apply {
            put(
                "site_url",
                ClientInternal.getCurrentAccountId()
            )
        }
        // Returns constant values apart from site_url, which is the current account id.
        // integrations_ext is stored as a JSON string, not a nested object.
        return JSONObject().apply {
            put("name", "FEED_TRANSACTION_CREATE")
            put(
                "queue_type",
                10
            )
            put(
                "feed_type",
                1220
            )
            put(
                "integrations_ext",
                integrationObj.toString()
            )
        }
    }

    override fun isTransactionBinder(): Boolean {
        // A throwaway entity carries transactionId so its isTypeUser check can decide the result;
        // a null transactionId is passed as is.
        val b = BinderEntity().apply { objectId = transactionId }
        return b.isTypeUser
    }

    /**
     * Returns true if the given member has any mapping which existing in the membersByRecipientId
     *
     * @param member The member
     */
    fun hasMemberMatching(member: User2): Boolean {
        // Members are compared by userId only, so a different User2 instance with the same userId
        // counts as a match.
        membersByRecipientId.forEach { en ->
            if (en.value.userId == member.userId)
                return true
        }
        return false
    }

    /**
     * Verifies all signers are resolved (either restored from a previously saved state,
     * or assigned with a member).
     */
    fun allSignersResolved(): Boolean {
        // A saved signer passes without an assigned member, while an unsaved signer needs one. For
        // example, one saved signer plus one unsaved signer with no member gives false.
        signers.forEach { signer ->
            if (!signer.isSaved && membersByRecipientId[signer.recipientId] == null) {
                return false
            }
        }
        return true
    }

    /**
     * Verifies all signers are saved.
     */
    fun allSignersVerified(): Boolean {
        // Stricter than allSignersResolved: member assignments are ignored and every signer must
        // be saved. An empty list gives true.
        signers.forEach { signer ->
            if (!signer.isSaved) {
                return false
            }
        }
        return true
    }

    fun hasMissingMembers(): Boolean = membersByRecipientId.values.filterNotNull().size < membersByRecipientId.values.size

    /**
     * Returns the lazily cached value, fixed by the signers list at the time of the first call.
     */
    fun isMixedOrder() = mixedOrder

    companion object {
        private const val TAG = "NewEnvelopeViewModel"
    }
}
