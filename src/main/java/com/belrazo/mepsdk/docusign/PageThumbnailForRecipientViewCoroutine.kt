/*
 * Downloads one envelope page as a PNG thumbnail and reports the outcome through callbacks rather
 * than a continuation. run builds the Integration authorization header, enqueues the page request
 * and returns. The Retrofit callback then launches work in scope, so onUrl or onError run there. A
 * JSON body yields either a url or an error code, while any other body is cached as a file whose
 * path goes to onUrl. dirName serves both as the cache folder and as the request argument after
 * the account id.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import model.DocuSignResponse
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.io.copyTo
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PageThumbnailForRecipientViewCoroutine(
    private val integrationInfo: IntegrationInfo?,
    private val dirName: String,
    private val documentId: String,
    private val pageNumber: Int,
    private val scope: CoroutineScope,
    private val onUrl: (String) -> Unit,
    private val onError: (Int, String?) -> Unit
) {
    suspend fun run() {
        val accessToken = DocuSignClient.generateAccessToken()
        val api = DocuSignClient.service
        val authHeader = StringBuilder().apply {
            append("Integration access_token=").append(accessToken).append(", auth_id=")
                .append(integrationInfo?.authId).append(", base_uri=").append(integrationInfo?.baseUri)
            // creator_user_id is appended only when the signed-in user differs from the
            // integration's creator. Two nulls compare equal here.
            if (!TextUtils.equals(
                    MyProfileInteractorImpl.getInstance().settings.userId,
                    integrationInfo?.creatorUserId
                )
            ) {
                append(", creator_user_id=").append(integrationInfo?.creatorUserId)
            }
        }
        api.downloadEnvelopePage(
            authHeader.toString(),
            "image/png",
            integrationInfo?.accountId,
            dirName,
            documentId,
            pageNumber
        ).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // A transport failure is reported as code 400 with the throwable's message, which
                // may be null.
                scope.launch {
                    onError(400, t.message)
                }
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                scope.launch {
                    val body = response.body()
                    // The status is checked before the body is used, because Retrofit leaves
                    // body() null for non-success replies. Every such reply reports 400.
                    if (!response.isSuccessful) {
                        onError(400, "failed to get page thumbnail")
                        return@launch
                    }
                    Log.d(
                        "DocuSignClient",
                        "getPageThumbnailForRecipientView: response content type = " + body?.contentType()
                    )
                    val subtype = body?.contentType()?.subtype
                    if ("json" == subtype) {
                        try {
                            val responseText =
                                Gson().fromJson(body?.string(), DocuSignResponse::class.java)
                            val url = responseText?.data?.url
                            if (!TextUtils.isEmpty(url)) {
                                onUrl(url!!)
                            } else if (responseText?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                                onError(2083, responseText?.message)
                            } else {
                                onError(400, "failed to get page thumbnail")
                            }
                        } catch (e: JsonSyntaxException) {
                            Log.e(
                                "DocuSignClient",
                                "getPageThumbnailForRecipientView: exception=" + e.message
                            )
                            onError(400, "failed to get page thumbnail")
                        } catch (e: IOException) {
                            Log.e(
                                "DocuSignClient",
                                "getPageThumbnailForRecipientView: exception=" + e.message
                            )
                            onError(400, "failed to get page thumbnail")
                        }
                    } else {
                        val root = File(DocuSignClient.getCacheFile(), dirName)
                        root.mkdirs()
                        // For example, documentId "d9" and pageNumber 3 give "d9_3" inside the
                        // dirName folder of the cache.
                        val path = "${documentId}_$pageNumber"
                        val file = File(root, path)
                        if (!file.exists()) {
                            val input = body?.byteStream()
                            if (input != null) {
                                try {
                                    FileOutputStream(file).use { output ->
                                        input.copyTo(output)
                                    }
                                } catch (e: IOException) {
                                    // The partial file is deleted so that a later request does not
                                    // reuse it as a cached page.
                                    file.delete()
                                    onError(400, "failed to get page thumbnail")
                                    return@launch
                                } finally {
                                    input.close()
                                }
                            }
                        } else {
                            // An existing file is reused, and its unread body is closed to release
                            // the connection.
                            body?.close()
                        }
                        // Here onUrl gets a local file path, unlike the JSON branch, where the url
                        // comes from the server reply.
                        onUrl(file.path)
                    }
                }
            }
        })
    }
}
