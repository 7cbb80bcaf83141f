/*
 * Delivers the result of an asynchronous template document download to the caller as either a
 * local File or an error code and message. Each Retrofit callback launches a coroutine in the
 * supplied scope before it calls the caller's lambdas. A JSON body is parsed into
 * DocuSignResponse, and its data.path is returned as the file. Other non-null bodies are written
 * to a cache file under a directory named by the template id, and an existing file is reused.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import model.DocuSignResponse
import com.google.gson.Gson
import com.belrazo.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class TemplateCallback constructor(
    private val scope: CoroutineScope,
    private val successCallback: (File) -> Unit,
    private val failureCallback: (Int, String?) -> Unit,
    private val templateId: String,
    private val documentId: String,
    private val suffix: String
) : retrofit2.Callback<ResponseBody> {
    /**
     * When no HTTP response arrived, the failure is reported as 400 with the throwable's message,
     * which can be null.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        scope.launch {
            failureCallback(400, t.message)
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        scope.launch {
            // The body is null for non-2xx responses, which then fall through to the body == null
            // branch.
            val body = response.body()
            Log.d(
                "DocuSignClient",
                "getDocumentFromTemplate: response content type = " + body?.contentType()
            )
            if (body?.contentType()?.subtype == "json") {
                try {
                    val docsignResponse =
                        Gson().fromJson(
                            body?.string(),
                            DocuSignResponse::class.java
                        )
                    val documentPath = docsignResponse?.data?.path
                    // When the path is non-empty it is used even if the payload also carries an
                    // error code.
                    if (!TextUtils.isEmpty(documentPath)) {
                        successCallback(File(documentPath!!))
                    } else if (docsignResponse?.errorCode == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
                        failureCallback(
                            2083,
                            docsignResponse?.errorMessage
                        )
                    } else {
                        failureCallback(400, "invalid document")
                    }
                } catch (e: com.google.gson.JsonSyntaxException) {
                    Log.e("DocuSignClient", "getDocumentFromTemplate: exception=" + e.message)
                    failureCallback(400, "failed to get document")
                } catch (e: java.io.IOException) {
                    Log.e("DocuSignClient", "getDocumentFromTemplate: exception=" + e.message)
                    failureCallback(400, "failed to get document")
                }
            } else if (body == null) {
                failureCallback(400, "failed to get document")
            } else {
                // The cache path is <cache>/<templateId>/<documentId>_<suffix>. For example,
                // template T7, document 1 and suffix x give <cache>/T7/1_x.
                val downloadedFileDir: File = File(DocuSignClient.getCacheFile(), templateId)
                downloadedFileDir.mkdirs()
                val downloadedFile = File(downloadedFileDir, documentId + "_" + suffix)
                // An existing cached file is returned without reading the new body, and that body
                // is only closed.
                if (!downloadedFile.exists()) {
                    try {
                        body.byteStream().let { inputSteam ->
                            FileOutputStream(downloadedFile).use { inputSteam.copyTo(it) }
                            inputSteam.close()
                        }
                    } catch (e: java.io.IOException) {
                        Log.e("DocuSignClient", "getDocumentFromTemplate: exception=" + e.message)
                        body.close()
                        downloadedFile.delete()
                        failureCallback(400, "failed to get document")
                        // Returning here prevents the success callback from also firing after the
                        // failure.
                        return@launch
                    }
                } else {
                    body.close()
                }
                successCallback(downloadedFile)
            }
        }
    }
}
