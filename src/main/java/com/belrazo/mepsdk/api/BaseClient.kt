/*
 * Builds a Retrofit service whose base URL comes from the current account's email and wraps the
 * token calls in coroutines and callbacks. getService rebuilds the Retrofit instance and the
 * subclass service whenever that email changes, and keeps the service in an atomic reference
 * between calls. getClientTokens first suspends on generateAccessToken, which bridges a
 * callback-based profile interactor, and then enqueues the client-token request. That request's
 * callback picks the newest valid token. deleteClientTokens suspends until the revoke call reports
 * success or failure as a Boolean.
 */
package com.belrazo.mepsdk.api

import account2.AccountManager
import android.text.TextUtils
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.token.ClientToken
import com.belrazo.util.Log
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import dto.BaseResponse
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BaseClient<T : OAuthService> {

    private val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }

    private var host: String? = null
    protected lateinit var retrofit: Retrofit

    private val serviceRef = AtomicReference<T>()

    /**
     * getService calls this right after assigning retrofit, so implementations can build their
     * service from that instance.
     */
    abstract fun createService(): T

    /**
     * Returns the cached service, rebuilding it when the account host has changed.
     */
    protected fun getService(): T {
        // Rebuilds when no host is cached yet or when the account email has changed. For example,
        // switching accounts changes the email and forces a new base URL and a new service.
        if (TextUtils.isEmpty(host) || !TextUtils.equals(host, AccountManager.getInstance().email)) {
            Log.d(TAG, "create new service")
            host = AccountManager.getInstance().email

            retrofit = Retrofit.Builder()
                .baseUrl("https://$host")
                .callFactory(MoxoHttpClient())
                .addConverterFactory(createConverterFactory())
                .build()

            serviceRef.set(createService())
        } else {
            Log.d(TAG, "reuse service")
        }
        return serviceRef.get()
    }

    /**
     * Open so subclasses can supply a differently configured Gson converter, which is applied on
     * each rebuild in getService.
     */
    open fun createConverterFactory(): GsonConverterFactory {
        return GsonConverterFactory.create()
    }

    /**
     * Errors and null results both resume with an empty string, so callers get an empty token
     * rather than an exception.
     */
    suspend fun generateAccessToken(): String {
        return suspendCoroutine { continuation ->
            Log.d(TAG, "generateAccessToken: ")
            MyProfileInteractorImpl.generateAccessToken(GenerateTokenCallback(continuation))
        }
    }

    /**
     * Resumes false on a network failure and on any body whose code is not RESPONSE_SUCCESS.
     */
    suspend fun deleteClientTokens(accessToken: String, clientId: String): Boolean {
        return suspendCoroutine<Boolean> { continuation ->
            Log.d(TAG, "deleteClientTokens: ")
            getService().revokeClientToken(clientId, accessToken)
                .enqueue(DeleteTokensCallback(continuation))
        }
    }

    fun getClientTokens(
        coroutineScope: CoroutineScope,
        serviceType: String,
        onSuccess: ((ClientToken.ZoomClientToken?) -> Unit)?,
        onError: ((Int, String?) -> Unit)?
    ) {
        Log.d(TAG, "getClientTokens: ")
        // The request is issued only after the access token has been produced inside the scope. An
        // empty token from a failed generation is still sent.
        coroutineScope.launch {
            val token = generateAccessToken()
            getService().requestClientToken(serviceType, token)
                .enqueue(ClientTokenCallback(onSuccess, onError))
        }
    }

    class ClientTokenCallback(
        private val onSuccess: ((ClientToken.ZoomClientToken?) -> Unit)?,
        private val onError: ((Int, String?) -> Unit)?
    ) : Callback<ClientToken> {

        override fun onFailure(call: Call<ClientToken>, t: Throwable) {
            // Network failures are reported with code 400 and the throwable's message.
            onError?.invoke(400, t.message)
        }

        override fun onResponse(
            call: Call<ClientToken>,
            response: Response<ClientToken>
        ) {
            val ret = response.body()
            Log.d(TAG, "getClientTokens: hasBody=${ret != null}")
            // Without an onSuccess callback the response is dropped, and a missing body yields
            // null.
            onSuccess ?: return
            ret ?: return onSuccess.invoke(null)

            // Keeps only valid tokens and orders them newest first, so element 0 has the largest
            // timestamp. For example, timestamps 5 and 9 give the token stamped 9.
            val tokens = ret.tokens?.filter { it.isValid }?.sortedWith(ClientTokenComparator())
            if (tokens.isNullOrEmpty()) {
                onSuccess.invoke(null)
            } else {
                onSuccess.invoke(tokens[0])
            }
        }

        class ClientTokenComparator : Comparator<ClientToken.ZoomClientToken> {
            override fun compare(o1: ClientToken.ZoomClientToken, o2: ClientToken.ZoomClientToken): Int {
                // The arguments are swapped so that sorting runs in descending timestamp order.
                return compareValues(o2.timestamp, o1.timestamp)
            }
        }

    }

    class GenerateTokenCallback(private val continuation: Continuation<String>) : com.belrazo.binder.model.interactor.Callback<String> {

        override fun onSuccess(result: String?) {
            // A null result becomes an empty string, matching the error path, so the caller always
            // receives a String.
            continuation.resume(result ?: "")
        }

        override fun onError(errorCode: Int, message: String?) {
            continuation.resume("")
        }
    }

    class DeleteTokensCallback(private val continuation: Continuation<Boolean>) : Callback<BaseResponse> {
        override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            continuation.resume(false)
        }

        override fun onResponse(
            call: Call<BaseResponse>,
            response: Response<BaseResponse>
        ) {
            Log.d(TAG, "deleteClientTokens: response=${response.body()}")
            val ret = response.body()
            // A null body fails this comparison through the safe call and resumes false.
            if (ret?.code == "RESPONSE_SUCCESS") {
                continuation.resume(true)
            } else {
                continuation.resume(false)
            }
        }
    }

    companion object {
        private const val TAG = "BaseClient"
    }
}
