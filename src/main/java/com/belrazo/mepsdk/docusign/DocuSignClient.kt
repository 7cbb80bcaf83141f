/*
 * Talks to the DocuSign integration endpoints through one lazily created Retrofit service, and
 * keeps the user's link state in a profile tag whose value is a JSON object with auth_id,
 * account_id and related fields. Callers either pass success and error lambdas or call a suspend
 * function. With lambdas, the request is enqueued and one of the private Callback adapters turns
 * the reply into onSuccess or an integer error code (400, 2083 or 110001). The suspend functions
 * wrap the enqueued call in a continuation that resumes with the body or with null. Most suspend
 * methods first check isLinked and resume null when the tag lacks an account id, and every request
 * carries an Authorization header built as Integration access_token=..., auth_id=...,
 * base_uri=..., sometimes with creator_user_id. INSTANCE and cacheFile are shared by all callers,
 * and cacheFile is the root under which getDocument stores downloads, so it is set through
 * setCacheFile first.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.mepsdk.calendar2.CalendarClient
import com.belrazo.mepsdk.model.IntegrationInfo
import integration.DocuSignApi
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.ApiResponse
import dto.BaseResponse
import model.DocuSignResponse
import model.RecipientViewRequest
import model.RecipientViewResponse
import model.RespCode
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.belrazo.binder.model.interactor.Callback as InteractorCallback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.model.DocumentTemplate
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItem
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItemsResponse
import com.belrazo.mepsdk.model.ProfileInfoResponse
import com.belrazo.mepsdk.model.TemplateListResponse
import dto.UserInfo
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray

/**
 * @description The client for the DocuSign integration calls.
 * A single shared instance. cacheFile and the service are common to every caller in the process.
 */
object DocuSignClient : CalendarClient<DocuSignApi>() {

    private const val TAG = "DocuSignClient"

    /**
     * Overrides the base class's tag name; the profile lookups in this object pass the same string
     * as a literal rather than reading this property, so changing one does not change the other.
     */
    override val tagName: String = "moxo_docusign"

    /**
     * Holds the service after the first service() call and stays null until then.
     */
    private var INSTANCE: DocuSignApi? = null

    /**
     * Returns the cached service, creating it through getService on first use and storing it in
     * INSTANCE so later calls from any caller reuse the same object.
     */
    internal fun service(): DocuSignApi {
        val ins = INSTANCE
        return ins ?: getService().also { INSTANCE = it }
    }

    /**
     * Property form of service(); each read goes through the same lazy cache.
     */
    internal val service: DocuSignApi get() = service()

    /**
     * To resume a suspend thread when the response comes
     */
    private class ResumeCallback(
        private val continuation: Continuation<ApiResponse?>
    ) : Callback<ApiResponse?> {
        // Both a transport failure and a reply without a parsed body resume with null; non-2xx
        // replies also yield null because Retrofit's body() is null for them, so the caller sees
        // one null for all three.
        override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
            continuation.resume(response.body())
        }
    }

    /**
     * Passes the response to the error or the success callback
     * according to its status.
     */
    private class ErrorHandlingCallback(
        private val onError: (errorCode: Int, message: String?) -> Unit,
        private val onSuccess: (result: ApiResponse?) -> Unit
    ) : Callback<ApiResponse?> {
        /**
         * Transport failures are reported with the fixed code 400 and the throwable's message,
         * which may itself be null.
         */
        override fun onFailure(call: Call<ApiResponse?>, t: Throwable) {
            onError(400, t.message)
        }

        override fun onResponse(call: Call<ApiResponse?>, response: Response<ApiResponse?>) {
            // Only the status field of the parsed body is inspected: the central OAuth2 error maps
            // to 2083, the generic error to 400, and anything else, including a null body or a
            // null status, goes to onSuccess with the body as is. For example a reply with status
            // RESPONSE_ERROR and message m calls onError(400, m).
            when (response.body()?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" ->
                    onError(2083, response.body()?.message)

                "RESPONSE_ERROR" -> onError(
                    400,
                    response.body()?.message
                )

                else -> onSuccess(response.body())
            }
        }
    }

    /**
     * To resume a suspend thread when the response comes
     */
    private class ResponseResumeCallback(
        private val continuation: Continuation<BaseResponse?>
    ) : Callback<BaseResponse?> {
        override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
            continuation.resume(null)
        }

        /**
         * Resumes with the body on any HTTP reply; for non-2xx replies Retrofit yields a null
         * body, so the caller gets null just as for a transport failure.
         */
        override fun onResponse(call: Call<BaseResponse?>, response: Response<BaseResponse?>) {
            continuation.resume(response.body())
        }
    }

    private class RecipientViewCallback(
        private val onSuccess: (result: RecipientViewResponse?) -> Unit,
        private val onError: (errorCode: Int, message: String?) -> Unit
    ) : Callback<RecipientViewResponse> {
        /**
         * Network failures map to 400 with the throwable's message.
         */
        override fun onFailure(call: Call<RecipientViewResponse>, t: Throwable) {
            onError(400, t.message)
        }

        override fun onResponse(
            call: Call<RecipientViewResponse>,
            response: Response<RecipientViewResponse>
        ) {
            Log.d(TAG, "createRecipientView: view url = $response")
            // A 2xx reply hands over the body, which may still be null; error details are read
            // from the error body only on non-2xx replies.
            if (response.isSuccessful) {
                onSuccess(response.body())
            } else {
                try {
                    response.errorBody()?.let { errorBody ->
                        val responseJson = errorBody.string()
                        // The error body is read as a string once and parsed into RespCode;
                        // failures while reading or parsing fall through to the catch below.
                        val result: RespCode = Gson().fromJson(responseJson, RespCode::class.java)
                        when (result.status) {
                            "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                                // Within the OAuth2 error status, an expired refresh token or an
                                // inactive client token gets the distinct code 110001, separate
                                // from other OAuth2 failures, which get 2083; for example
                                // errorCode ERROR_CLIENT_TOKEN_INACTIVE gives onError(110001,
                                // message).
                                if (result.errorCode == "ERROR_REFRESH_TOKEN_EXPIRED"
                                    || result.errorCode == "ERROR_CLIENT_TOKEN_INACTIVE"
                                ) {
                                    onError(110001, result.message)
                                } else {
                                    onError(2083, result.message)
                                }
                            }

                            "RESPONSE_ERROR" -> {
                                onError(400, result.message)
                            }

                            else -> {
                                // Any other or missing status is reported the same way as the
                                // generic error, with 400.
                                onError(400, result.message)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any exception while reading or parsing the error body becomes 400 with an
                    // empty message instead of escaping the Retrofit callback.
                    onError(400, "")
                }
            }
        }
    }

    /**
     * To resume a suspend thread when the response comes
     */
    private class VoidResultCallback(
        private val continuation: Continuation<Boolean>
    ) : InteractorCallback<Void> {
        /**
         * Maps the interactor's outcome to a Boolean: any error resumes false and completion
         * resumes true, which is the value disconnect returns when it updates the tag.
         */
        override fun onError(errorCode: Int, message: String?) {
            continuation.resume(false)
        }

        override fun onCompleted(response: Void?) {
            continuation.resume(true)
        }
    }

    /**
     * Create a recipient view
     *
     * @param request         The request
     * @param credentials     The DocuSign credentials
     * @param envelopeId      The envelope id
     * @param onSuccess       The callback for success
     * @param onError         The callback to handle error
     */
    fun createRecipientView(
        request: RecipientViewRequest,
        credentials: IntegrationInfo?,
        envelopeId: String,
        onSuccess: (result: RecipientViewResponse?) -> Unit,
        onError: (errorCode: Int, message: String?) -> Unit
    ) {
        // Runs in a new IO-dispatched scope that belongs to no caller, so generating the access
        // token happens off the calling thread; the outcome then reaches the lambdas only through
        // RecipientViewCallback.
        CoroutineScope(Dispatchers.IO).launch {
            val accessToken = generateAccessToken()
            val body = request.toJson()
                .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

            // Built fresh per call from the generated token and the credentials' fields; the
            // account id is passed separately as its own argument.
            val AuthorizationHeader =
                "Integration access_token=${accessToken}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}, creator_user_id=${credentials?.creatorUserId}"
            service().createRecipientView(
                AuthorizationHeader,
                credentials?.accountId,
                envelopeId,
                body
            ).enqueue(
                RecipientViewCallback(
                    onSuccess, onError
                )
            )
        }
    }

    // Callback for deleting an envelope
    private class DeleteEnvelopeCallback(
        private val onSuccess: (() -> Unit)?,
        private val onError: ((errorCode: Int, message: String?) -> Unit)?
    ) : Callback<BaseResponse?> {
        override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
            onError?.invoke(400, t.message)
        }

        /**
         * Every HTTP reply, whatever its status code or body, counts as success here; only a
         * transport failure reaches onError, with 400.
         */
        override fun onResponse(call: Call<BaseResponse?>, response: Response<BaseResponse?>) {
            onSuccess?.invoke()
        }
    }

    /**
     * delete the envelope
     */
    fun deleteEnvelope(
        credentials: IntegrationInfo?,
        envelopeId: String,
        onSuccess: (() -> Unit)?,
        onError: ((errorCode: Int, message: String?) -> Unit)?
    ) {
        // Same pattern as createRecipientView: a fresh IO scope, a generated token, then an
        // enqueued call whose outcome arrives through DeleteEnvelopeCallback.
        CoroutineScope(Dispatchers.IO).launch {
            val accessToken = generateAccessToken()

            val AuthorizationHeader =
                "Integration access_token=${accessToken}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri},creator_user_id=${credentials?.creatorUserId}"
            service().deleteEnvelope(
                AuthorizationHeader,
                credentials?.accountId,
                envelopeId
            ).enqueue(DeleteEnvelopeCallback(onSuccess, onError))
        }
    }

    /**
     * Passes the start event response to the error or the success callback
     * according to its status.
     */
    private class EmitStartEventCallback(
        private val onError: (errorCode: Int, message: String?) -> Unit,
        private val onSuccess: () -> Unit
    ) : Callback<BaseResponse?> {
        override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
            onError(400, t.message)
        }

        override fun onResponse(call: Call<BaseResponse?>, response: Response<BaseResponse?>) {
            Log.d(TAG, "emitStartEvent: result = ${response.body()}")
            // Same status mapping as ErrorHandlingCallback, but onSuccess takes no argument, so
            // the body is only logged.
            when (response.body()?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" ->
                    onError(2083, response.body()?.message)

                "RESPONSE_ERROR" -> onError(
                    400,
                    response.body()?.message
                )

                else -> onSuccess()
            }
        }
    }

    /**
     * Emit start events
     *
     * @param credentials The DocuSign credentials
     * @param boardId The board id
     * @param transactionSequence The transaction sequence
     * @param onError The failure handling callback
     * @param onSuccess The success handling callback
     */
    fun emitStartEvent(
        credentials: IntegrationInfo?,
        boardId: String,
        transactionSequence: Long,
        onError: (errorCode: Int, message: String?) -> Unit,
        onSuccess: () -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            Log.d(TAG, "emitStartEvent: has credentials=${credentials != null}")
            val accessToken = generateAccessToken()
            // With null credentials no request is built and neither callback runs, although the
            // token has already been generated.
            credentials?.let {
                // Body example: boardId B1 and sequence 7 give {board_id: B1,
                // transaction_sequence: 7}.
                val jsonObject = JSONObject()
                jsonObject.put("board_id", boardId)
                jsonObject.put("transaction_sequence", transactionSequence)
                val body = jsonObject.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                // Unlike createRecipientView, this header carries no creator_user_id and the
                // account id is not passed.
                service().startEvents(
                    "Integration access_token=$accessToken, auth_id=${it.authId}, base_uri=${it.baseUri}",
                    body
                ).enqueue(EmitStartEventCallback(onError, onSuccess))
            }
        }
    }

    /**
     * To resume a suspend thread when the response comes
     */
    private class GetDocumentCallback(
        private val continuation: Continuation<File?>,
        private val folderName: String,
        private val boardId: String,
        private val interactionId: String
    ) : Callback<ResponseBody?> {
        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            // The body is kept in result so that the file branch can close it in its finally
            // block.
            val result = response.body()
            Log.d(TAG, "getDocument: response content type = ${response.body()?.contentType()}")
            // A JSON content type means the server answered with a descriptor rather than the
            // bytes: it is parsed into DocuSignResponse, and the continuation resumes with a File
            // at document.path when that path is non-empty, otherwise with null.
            if ("json" == response.body()?.contentType()?.subtype) {
                try {
                    val documentFile = Gson().fromJson(
                        response.body()?.string(),
                        DocuSignResponse::class.java
                    )
                    if (!TextUtils.isEmpty(documentFile?.document?.path)) {
                        continuation.resume(File(documentFile?.document?.path!!))
                    } else {
                        continuation.resume(null)
                    }
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON and a failed read of the body both resume with null instead
                    // of throwing out of the callback.
                    Log.e(TAG, "getDocument: exception=" + e.message)
                    continuation.resume(null)
                } catch (e: java.io.IOException) {
                    Log.e(TAG, "getDocument: exception=" + e.message)
                    continuation.resume(null)
                }
            } else {
                // Anything else is treated as raw document bytes and cached under the object-wide
                // cacheFile, which is read here before the local of the same name below shadows
                // it. getDocument passes envelopeId, documentId and documentName as folderName,
                // boardId and interactionId, so envelope E1, document 3 named a.pdf is stored at
                // cacheFile/E1/3_a.pdf. If cacheFile is null, File(null, name) resolves the folder
                // relative to the working directory.
                val cacheFolder = File(cacheFile, folderName)
                // The result of mkdirs is ignored; a directory that could not be made shows up as
                // an exception from FileOutputStream and is handled by the catch.
                cacheFolder.mkdirs()
                val cacheFile = File(cacheFolder, "${boardId}_${interactionId}")
                val file: File? = try {
                    // An existing file with that name is returned without reading the body, so a
                    // second request for the same document reuses the first download.
                    if (!cacheFile.exists()) {
                        result?.byteStream()?.let { input ->
                            FileOutputStream(cacheFile).use { fos ->
                                input.copyTo(fos)
                            }
                            // use closes only the output stream, so the input stream is closed
                            // here; result is closed again in finally.
                            input.close()
                        }
                    }
                    // Resumes with the file only if it now exists; a null body with no earlier
                    // file gives null.
                    cacheFile.takeIf { it.exists() }
                } catch (e: Exception) {
                    Log.e(TAG, "getDocument: exception=" + e.message)
                    // A partly written file is removed so that the exists check on a later request
                    // does not return a truncated document.
                    cacheFile.delete()
                    null
                } finally {
                    // The response body is closed whether the file was written, reused or failed.
                    result?.close()
                }
                // Resumes with null when the body was null and nothing was written, or when the
                // download failed; a partial file is not kept.
                continuation.resume(file)
            }
        }
    }

    // Resumes with the response body, or with null when the request fails.
    class ContinuationCallback(private val continuation: Continuation<BaseResponse?>) :
            Callback<BaseResponse?> {
        override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
            continuation.resume(null)
        }

        override fun onResponse(call: Call<BaseResponse?>, response: Response<BaseResponse?>) {
            continuation.resume(response.body())
        }
    }

    class ValidateAuthCallback(
        private val onError: (Int, String?) -> Unit,
        private val onSuccess:() -> Unit
    ) : Callback<BaseResponse?> {
        override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
            onError(400, t.message)
        }

        override fun onResponse(call: Call<BaseResponse?>, response: Response<BaseResponse?>) {
            val res = response.body()
            Log.d("DocuSignClient", "validateAuth: result = $res")
            // A null body has a null status and therefore counts as success, like any status other
            // than the two error values; transport failures give 400.
            when (res?.status) {
                "RESPONSE_ERROR_CENTRAL_OAUTH2" -> {
                    onError(2083, res.message)
                }
                "RESPONSE_ERROR" -> {
                    onError(400, res?.message)
                }
                else -> {
                    onSuccess()
                }
            }
        }
    }

    /**
     * Root directory for GetDocumentCallback's downloads, shared by every caller; null until
     * setCacheFile is called.
     */
    private var cacheFile: File? = null

    /**
     * Bridges the user-info request into a suspend call; the header carries only the token and
     * auth id with no base_uri, and what the continuation receives is decided by UserInfoCallback.
     */
    internal suspend fun fetchUserInfo(authId: String, accessToken: String) =
        suspendCoroutine<UserInfo?> {
            Log.d(TAG, "getUserInfo: ")
            val authorization =
                "Integration access_token=$accessToken, auth_id=$authId"
            service().getUserInfo(authorization).enqueue(UserInfoCallback(it))
        }

    /**
     * Creates the Retrofit implementation of DocuSignApi from the inherited retrofit instance.
     */
    override fun createService(): DocuSignApi = retrofit.create(DocuSignApi::class.java)

    /**
     * Reads auth_id from the stored tag JSON, looking the tag up twice; no tag or an empty value
     * gives an empty string, and a value that is not a JSON object makes the JSONObject
     * constructor throw JSONException.
     */
    fun getAuthId(): String {
        return if (TextUtils.isEmpty(getUserCredentials())) {
            ""
        } else {
            JSONObject(getUserCredentials()).optString("auth_id", "")
        }

    }

    /**
     * Returns the shared download root set by setCacheFile, or null if it was never set.
     */
    fun getCacheFile(): File? {
        return cacheFile
    }

    /**
     * Returns the raw JSON string stored in the profile tag, or an empty string when the tag or
     * its value is missing.
     */
    override fun getUserCredentials(): String {
        val tag = MyProfileInteractorImpl.getInstance().getTag("moxo_docusign")
        Log.d(TAG, "userCredentials: tag -> ${tag?.value}")
        return tag?.value ?: ""
    }

    /**
     * Linked means the tag holds a non-empty value whose JSON has a non-empty account_id; for
     * example {auth_id: a} is not linked, while {auth_id: a, account_id: 42} is. Most suspend
     * methods below gate on this before sending anything.
     */
    override fun isLinked(): Boolean {
        val tag = MyProfileInteractorImpl.getInstance().getTag("moxo_docusign")
        Log.d(TAG, "isLinked: tag=$tag")
        return !TextUtils.isEmpty(tag?.value) && !TextUtils.isEmpty(
            JSONObject(tag?.value).optString(
                "account_id",
                ""
            )
        )
    }

    suspend fun disconnect(credentials: IntegrationInfo?): Boolean {
        return suspendCoroutine {
            Log.d(TAG, "disconnect: ")
            val tag = MyProfileInteractorImpl.getInstance().getTag("moxo_docusign")
            // Replaces the tag value with a JSON object holding only auth_id, which drops
            // account_id and so makes isLinked false afterwards; the result is the tag update's
            // outcome through VoidResultCallback. No tag, null credentials or an empty authId
            // resume true without any update.
            if (tag != null && !TextUtils.isEmpty(credentials?.authId)) {
                Log.d(TAG, "disconnect: tag exists")
                val value = JSONObject()
                value.put("auth_id", credentials!!.authId)
                MyProfileInteractorImpl.getInstance().attachTag(tag, value.toString(), VoidResultCallback(it))
            } else {
                Log.d(TAG, "disconnect: tag not existing")
                it.resume(true)
            }
        }
    }

    /**
     * Writes the credentials built from authId and the user info into the tag, turning each null
     * into an empty string.
     */
    internal fun updateDSTag(authId: String?, userInfo: UserInfo?, callback: InteractorCallback<Void>) {
        val tag = MyProfileInteractorImpl.getInstance().getTag("moxo_docusign")
        if (tag != null && !TextUtils.isEmpty(tag.value)) {
            Log.d(TAG, "updateDSTag: tag exists")
            // An existing non-empty tag is parsed into IntegrationInfo and compared with the new
            // values through IntegrationInfo's equals; only a difference triggers attachTag,
            // otherwise the callback is told of success without any write.
            val oldCredentials = IntegrationInfo(JSONObject(tag.value))
            val newCredentials = IntegrationInfo(
                authId ?: "", userInfo?.accountId ?: "", userInfo?.baseUri ?: "",
                userInfo?.user?.id ?: ""
            )
            Log.d(
                TAG,
                "updateDSTag: old=$oldCredentials, new=$newCredentials"
            )
            if (oldCredentials != newCredentials) {
                Log.d(TAG, "updateDSTag: update existing tag")
                MyProfileInteractorImpl.getInstance().attachTag(
                    tag, Gson().toJson(newCredentials),
                    callback
                )
            } else {
                Log.d(TAG, "updateDSTag: tag not changed")
                callback.onSuccess(null)
            }
        } else {
            // A missing tag, or one with an empty value, goes through renameTag with the tag name
            // and the serialized credentials instead of attachTag.
            Log.d(TAG, "updateDSTag: tag not existing, create new.")
            val credentials = IntegrationInfo(
                authId ?: "", userInfo?.accountId ?: "", userInfo?.baseUri ?: "",
                userInfo?.user?.id ?: ""
            )
            MyProfileInteractorImpl.getInstance().renameTag(
                "moxo_docusign", Gson().toJson(credentials),
                callback
            )
        }
    }

    fun getRecipientPageThumbnail(
        coroutineScope: CoroutineScope,
        envelopeId: String,
        credentials: IntegrationInfo?,
        docId: String,
        docName: String,
        pageIndex: Int,
        onSuccess: (thumbnailUrl: String) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "getPageThumbnailForRecipientView: ")
        // Launches in the caller's scope and hands every argument except docName to
        // PageThumbnailForRecipientViewCoroutine, passing the same scope along, so cancelling
        // coroutineScope before the launch runs prevents the request.
        coroutineScope.launch {
            PageThumbnailForRecipientViewCoroutine(
                credentials,
                envelopeId,
                docId,
                pageIndex,
                coroutineScope,
                onSuccess,
                onFailure
            ).run()
        }
    }

    fun getRecipientDocument(
        coroutineScope: CoroutineScope,
        envelopeId: String,
        credentials: IntegrationInfo?,
        docId: String,
        docName: String,
        onSuccess: (file: File) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "getDocumentForRecipientView: ")
        // Delegates to recipientViewRequest in the caller's scope with the same arguments, docName
        // last.
        coroutineScope.launch {
            recipientViewRequest(
                credentials,
                envelopeId,
                docId,
                coroutineScope,
                onSuccess,
                onFailure,
                docName
            )
        }
    }

    fun deleteEnvelope(
        coroutineScope: CoroutineScope,
        envelopeId: String,
        credentials: IntegrationInfo?,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        Log.d(TAG, "deleteEnvelope: ")
        // Calls the four-argument deleteEnvelope, which starts its own IO scope, so once this
        // launch has run, cancelling coroutineScope does not cancel the request.
        coroutineScope.launch {
            deleteEnvelope(credentials, envelopeId, onSuccess, onFailure)
        }
    }

    suspend fun updateEnvelope(
        authorizationToken: String,
        credentials: IntegrationInfo?,
        envelopeId: String,
        title: String?,
        description: String?
    ): BaseResponse? {
        // Unlike most suspend methods here, this one does not check isLinked; it only needs
        // non-null credentials and otherwise resumes null.
        return suspendCoroutine {
            Log.d(TAG, "updateEnvelope: credentials=$credentials")
            if (credentials != null) {
                val map = JSONObject()
                // A null title leaves the key out, because JSONObject.put with a null value
                // removes the mapping, while a null description is sent as an empty string;
                // sendEnvelope instead omits an empty description.
                map.put("title", title)
                map.put("description", description ?: "")
                val body = map.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                // This header includes creator_user_id, which sendEnvelope's header to the same
                // endpoint leaves out.
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, " +
                            "base_uri=${credentials.baseUri}, " +
                            "creator_user_id=${credentials.creatorUserId}"
                service().updateEnvelope(
                    authorization,
                    credentials.accountId,
                    envelopeId,
                    body
                ).enqueue(AltUnitResponseCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun updateRecipients(
        authorizationToken: String,
        credentials: IntegrationInfo?,
        envelopeId: String,
        recipients: List<EnvelopeItem>
    ): BaseResponse? {
        return suspendCoroutine {
            Log.d(TAG, "updateRecipients: ")
            // A guarded method resumes null instead of failing when the profile tag shows no
            // linked account, so a null result covers both an unlinked account and a failed
            // request.
            if (!isLinked()) {
                Log.w(TAG, "updateRecipients: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "updateRecipients: credentials=$credentials")
            if (credentials != null) {
                val body = JSONObject()
                val signers = JSONArray()
                val keywordCCs = JSONArray()
                // Recipients are split by isCarbonCopy into the two arrays, keeping input order;
                // for example two signers and one copy recipient give signers of length 2 and
                // carbon_copies of length 1, and an empty list sends two empty arrays.
                recipients.forEach {
                    if (it.isCarbonCopy) {
                        keywordCCs.put(it.toJson())
                    } else {
                        signers.put(it.toJson())
                    }
                }
                body.put("signers", signers)
                body.put("carbon_copies", keywordCCs)
                val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, " +
                            "base_uri=${credentials.baseUri}"
                service().updateRecipients(
                    authorization,
                    credentials.accountId,
                    envelopeId,
                    requestBody
                ).enqueue(UpdateRecipientsCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun getDocuments(
        authorizationToken: String,
        envelopeId: String,
        credentials: IntegrationInfo?
    ): DocumentTemplate? {
        return suspendCoroutine {
            Log.d(TAG, "getDocuments: ")
            if (!isLinked()) {
                Log.w(TAG, "getDocuments: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getDocuments: credentials=$credentials")
            if (credentials != null) {
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
                // The reply comes through ContinuationCallback, which resumes with the body, or
                // with null on a transport failure or a non-2xx reply.
                service().getEnvelopeDocuments(
                    authorization,
                    credentials.accountId, envelopeId
                ).enqueue(ContinuationCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun getDocumentFromTemplate(
        authorizationToken: String,
        templateId: String,
        documentId: String,
        documentName: String,
        credentials: IntegrationInfo?
    ): File? {
        return suspendCoroutine {
            Log.d(TAG, "getDocumentFromTemplate: ")
            if (!isLinked()) {
                Log.w(TAG, "getDocumentFromTemplate: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getDocumentFromTemplate: credentials=$credentials")
            if (credentials != null) {
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, " +
                            "base_uri=${credentials.baseUri}"
                // Passes application/pdf as the media type argument; what the continuation
                // receives is decided by DocumentFromTemplateCallback, which also gets the
                // template, document id and name.
                service().downloadTemplateDocument(
                    authorization, "application/pdf",
                    credentials.accountId,
                    templateId, documentId
                ).enqueue(
                    DocumentFromTemplateCallback(
                        it,
                        templateId,
                        documentId,
                        documentName
                    )
                )
            } else {
                it.resume(null)
            }
        }
    }

    fun getTemplatePageThumbnail(
        coroutineScope: CoroutineScope,
        templateId: String,
        credentials: IntegrationInfo?,
        docId: String,
        docName: String,
        pageIndex: Int,
        onSuccess: (thumbnailUrl: String) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "getPageThumbnailFromTemplate: ")
        coroutineScope.launch {
            // Maps a null URL from uploadPageThumbnail to an empty string, so onSuccess always
            // receives a non-null value.
            uploadPageThumbnail(
                credentials,
                templateId,
                docId,
                pageIndex,
                coroutineScope,
                { url -> onSuccess(url ?: "") },
                onFailure
            )
        }
    }

    fun getTemplateDocument(
        coroutineScope: CoroutineScope,
        templateId: String,
        credentials: IntegrationInfo?,
        docId: String,
        docName: String,
        onSuccess: (file: File) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "getDocumentFromTemplate: ")
        coroutineScope.launch {
            // Runs GetDocumentFromTemplateCoroutine in the caller's scope with the same scope
            // passed along, docName last.
            GetDocumentFromTemplateCoroutine(
                credentials,
                templateId,
                docId,
                coroutineScope,
                onSuccess,
                onFailure,
                docName
            ).run()
        }
    }

    suspend fun getTemplate(
        authorizationToken: String,
        templateId: String,
        credentials: IntegrationInfo?
    ): ProfileInfoResponse? {
        return suspendCoroutine {
            Log.d(TAG, "getTemplate: ")
            if (!isLinked()) {
                Log.w(TAG, "getTemplate: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getTemplate: credentials=$credentials")
            if (credentials != null) {
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
                // The result comes through ProfileInfoCallback; null credentials resume null
                // without a request.
                service().getTemplate(
                    authorization,
                    credentials.accountId,
                    templateId
                ).enqueue(ProfileInfoCallback(it))
            } else it.resume(null)
        }
    }

    suspend fun getPageThumbnail(
        authorizationToken: String,
        credentials: IntegrationInfo?,
        envelopeId: String,
        documentId: String,
        pageIndex: Int
    ): File? {
        return suspendCancellableCoroutine {
            Log.d(TAG, "getPageThumbnail: ")
            if (!isLinked()) {
                Log.w(TAG, "getPageThumbnail: not linked!")
                it.resume(null)
                return@suspendCancellableCoroutine
            }
            Log.d(TAG, "getPageThumbnail: credentials=$credentials")
            if (credentials != null) {
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
                // Requests the page as image/png; the outcome is decided by PageThumbnailCallback,
                // which also receives the envelope, document and page index.
                service().downloadEnvelopePage(
                    authorization,
                    "image/png",
                    credentials.accountId,
                    envelopeId,
                    documentId,
                    pageIndex
                ).enqueue(PageThumbnailCallback(it, envelopeId, documentId, pageIndex))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun sendEnvelope(
        authorizationToken: String,
        credentials: IntegrationInfo?,
        envelopeId: String,
        title: String?,
        description: String?
    ): BaseResponse? {
        return suspendCoroutine {
            Log.d(TAG, "sendEnvelope: ")
            if (!isLinked()) {
                Log.w(TAG, "sendEnvelope: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "sendEnvelope: credentials=$credentials")
            if (credentials != null) {
                val map = JSONObject()
                map.put("title", title)
                // An empty or null description leaves the key out, unlike updateEnvelope, which
                // sends the description key on every call.
                if (!TextUtils.isEmpty(description)) {
                    map.put("description", description)
                }
                val body = map.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, " +
                            "base_uri=${credentials.baseUri}"
                // Hits the same updateEnvelope endpoint as updateEnvelope, but with a header that
                // omits creator_user_id and with UnitResponseCallback for the reply.
                service().updateEnvelope(
                    authorization,
                    credentials.accountId,
                    envelopeId,
                    body
                ).enqueue(UnitResponseCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun deleteRecipients(
        authorizationToken: String,
        credentials: IntegrationInfo?,
        envelopeId: String,
        recipients: List<EnvelopeItem>
    ): BaseResponse? {
        return suspendCoroutine {
            Log.d(TAG, "deleteRecipients: ")
            if (!isLinked()) {
                Log.w(TAG, "deleteRecipients: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "deleteRecipients: credentials=$credentials")
            if (credentials != null) {
                val body = JSONObject()
                val signers = JSONArray()
                val keywordCCs = JSONArray()
                recipients.forEach {
                    // Only recipient_id is sent for each entry, split the same way as in
                    // updateRecipients; a copy recipient with id 5 becomes {recipient_id: 5} in
                    // carbon_copies.
                    val recipient = JSONObject()
                    recipient.put("recipient_id", it.recipientId)
                    if (it.isCarbonCopy) {
                        keywordCCs.put(recipient)
                    } else {
                        signers.put(recipient)
                    }
                }
                body.put("signers", signers)
                body.put("carbon_copies", keywordCCs)
                val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
                service().deleteRecipients(
                    authorization,
                    credentials.accountId,
                    envelopeId,
                    requestBody
                ).enqueue(ResponseResumeCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun getRecipients(
        authorizationToken: String,
        credentials: IntegrationInfo?,
        envelopeId: String
    ): EnvelopeItemsResponse? {
        return suspendCoroutine {
            Log.d(TAG, "getRecipients: ")
            if (!isLinked()) {
                Log.w(TAG, "getRecipients: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getRecipients: credentials=$credentials")
            if (credentials != null) {
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
                // The reply is handled by TemplateInfoCallback; null credentials resume null
                // without a request.
                service().getEnvelopeRecipients(
                    authorization,
                    credentials.accountId,
                    envelopeId
                ).enqueue(TemplateInfoCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun createEnvelopeDraft(
        authorizationToken: String,
        templateId: String,
        credentials: IntegrationInfo?
    ): ApiResponse? {
        return suspendCoroutine {
            Log.d(TAG, "createEnvelopeDraft: ")
            if (!isLinked()) {
                Log.w(
                    TAG,
                    "createEnvelopeDraft: not linked!"
                )
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "createEnvelopeDraft: credentials=$credentials")
            if (credentials != null) {
                val body = JSONObject()
                // Creates a draft from the template id alone; the fuller createEnvelope below also
                // sends board, sequence, title, description and signers.
                body.put("template_id", templateId)
                val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                Log.d(TAG, "createEnvelopeDraft: body=$requestBody")
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
                // ResumeCallback resumes with the parsed ApiResponse, or with null on a transport
                // failure or a non-2xx reply.
                service().createEnvelope(
                    authorization,
                    credentials.accountId,
                    requestBody
                ).enqueue(ResumeCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun getTemplates(
        folderId: String,
        authorizationToken: String,
        keyword: String,
        page: Int,
        pageSize: Int
    ): Response<TemplateListResponse>? {
        return suspendCoroutine {
            if (!isLinked()) {
                Log.w(
                    TAG,
                    "getTemplates: not linked!"
                )
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getTemplates: ")
            val tag = MyProfileInteractorImpl.getInstance().getTag("moxo_docusign")
            if (tag != null) {
                Log.d(TAG, "getTemplates: tag exists")
                // Credentials come from the profile tag rather than a parameter; the isLinked
                // check above confirmed that the tag value was then a JSON object with an
                // account_id.
                val info = JSONObject(tag.value)
                val credentials = IntegrationInfo(info)
                Log.d(TAG, "getTemplates: credentials=$credentials")
                val authorization =
                    "Integration access_token=$authorizationToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}"
                // keyword, page and pageSize are passed through unchanged, and
                // ResponseWrapperCallback receives the whole Retrofit Response rather than only
                // its body, as the return type shows.
                service().listTemplates(
                    authorization,
                    credentials.accountId,
                    folderId,
                    keyword,
                    page, pageSize
                ).enqueue(ResponseWrapperCallback(it))
            } else {
                it.resume(null)
            }
        }
    }

    suspend fun getDocument(
        authorizationToken: String,
        envelopeId: String,
        documentId: String,
        documentName: String,
        credentials: IntegrationInfo?
    ): File? {
        return suspendCoroutine {
            Log.d(TAG, "getDocument: ")
            if (!isLinked()) {
                Log.w(TAG, "getDocument: not linked!")
                it.resume(null)
                return@suspendCoroutine
            }
            Log.d(TAG, "getDocument: credentials=$credentials")
            val authorization =
                "Integration access_token=$authorizationToken, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}"
            // The download is requested as application/pdf; GetDocumentCallback then either
            // follows a JSON descriptor to a local path or caches the bytes under cacheFile.
            service().downloadEnvelopeDocument(
                authorization, "application/pdf",
                credentials?.accountId,
                envelopeId, documentId
            ).enqueue(
                GetDocumentCallback(
                    it,
                    envelopeId,
                    documentId,
                    documentName
                )
            )
        }
    }

    /**
     * Sets the shared download root; it affects every later getDocument from any caller.
     */
    fun setCacheFile(cache: File?) {
        this.cacheFile = cache
    }

    /**
     * Method for create draft from template
     */
    fun createEnvelope(
        moxoAccessToken: String,
        templateId: String,
        boardId: String,
        transactionSequence: Long,
        signers: List<EnvelopeItem>,
        title: String,
        description: String,
        credentials: IntegrationInfo?,
        onSuccess: (ApiResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(
            TAG,
            "createEnvelopeDraft:"
        )
        // Checked before any request: an unlinked account fails at once on the calling thread with
        // code 400.
        if (!isLinked()) {
            Log.w(
                TAG,
                "createEnvelopeDraft: not linked!"
            )
            onFailure.invoke(400, " not linked")
            return
        }
        Log.d(TAG, "createEnvelopeDraft: credentials=$credentials")
        if (credentials != null) {
            val body = JSONObject()
            body.put("template_id", templateId)
            body.put("board_id", boardId)
            body.put("transaction_sequence", transactionSequence)
            body.put("title", title)
            body.put("description", description)
            val signersArray = JSONArray()
            // Each signer becomes one object with four fields; for example recipient 1 with name
            // N, email e and client user id u1 gives {recipient_id: 1, name: N, email: e,
            // client_user_id: u1}.
            signers.forEach {
                val signer = JSONObject()
                signer.put("recipient_id", it.recipientId)
                signer.put("name", it.name)
                signer.put("email", it.email)
                signer.put("client_user_id", it.clientUserId)
                signersArray.put(signer)
            }
            body.put("signers", signersArray)
            val requestBody = body.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            Log.d(TAG, "createEnvelopeDraft: body=$requestBody")
            // A null creatorUserId is sent as an empty string here, whereas createRecipientView
            // interpolates the value directly.
            val authorization =
                "Integration access_token=$moxoAccessToken, auth_id=${credentials.authId}, base_uri=${credentials.baseUri}, creator_user_id=${credentials.creatorUserId ?: ""}"
            // ErrorHandlingCallback takes onFailure first and onSuccess second, matching its
            // constructor order, so its status mapping decides which lambda runs.
            service().createEnvelope(
                authorization,
                credentials.accountId,
                requestBody
            ).enqueue(ErrorHandlingCallback(onFailure, onSuccess))
        } else {
            onFailure.invoke(400, "credentials is null")
        }

    }

    override fun save(
        coroutineScope: CoroutineScope, result: AuthResult, onSuccess: (() -> Unit)?,
        onFailure: ((Int, String?) -> Unit)?
    ) {
        Log.d(TAG, "save: ")
        coroutineScope.launch {
            // Delegates to the package-level save function; null callbacks are replaced with
            // no-ops so that function always gets non-null lambdas.
            com.belrazo.mepsdk.docusign.save(result, onSuccess ?: {}, onFailure ?: { _, _ -> })
        }
    }

    fun attachToBoard(
        coroutineScope: CoroutineScope,
        credentials: IntegrationInfo?,
        boardId: String,
        transactionSequence: Long,
        onSuccess: () -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        coroutineScope.launch {
            // emitStartEvent starts its own IO scope, so this launch only schedules it, and once
            // started the event request outlives a cancellation of coroutineScope.
            emitStartEvent(credentials, boardId, transactionSequence, onFailure, onSuccess)
        }
    }

    /**
     * Method for create recipient view
     */
    fun createRecipientView(
        coroutineScope: CoroutineScope,
        credentials: IntegrationInfo?,
        envelopeId: String,
        content: RecipientViewRequest,
        onSuccess: (response: RecipientViewResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "createRecipientView: ")
        coroutineScope.launch {
            // Forwards to the other createRecipientView, which takes the request content first and
            // starts its own IO scope.
            createRecipientView(content, credentials, envelopeId, onSuccess, onFailure)
        }
    }

    /**
     * Method create coroutine for validate auth id
     */
    fun validateAuth(
        coroutineScope: CoroutineScope, credentials: IntegrationInfo?, onSuccess: () -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "validateAuth: ")
        coroutineScope.launch {
            // The token is generated inside this coroutine, on whatever dispatcher coroutineScope
            // uses, before the account-auth request is enqueued; the reply is then judged by
            // ValidateAuthCallback's status mapping.
            service().getAccountAuth(
                "Integration access_token=${generateAccessToken()}, auth_id=${credentials?.authId}, base_uri=${credentials?.baseUri}, creator_user_id=${credentials?.creatorUserId}",
                credentials?.accountId
            ).enqueue(ValidateAuthCallback(onFailure, onSuccess))
        }
    }
}
