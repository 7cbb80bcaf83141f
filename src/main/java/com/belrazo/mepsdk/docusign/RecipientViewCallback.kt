/*
 * Delivers the result of an asynchronous envelope document download to the caller as either a
 * local File or an error code and message. Both Retrofit callbacks launch a coroutine in the
 * supplied scope before calling the caller's lambdas. A JSON response is parsed into
 * DocuSignResponse, and its data.path names the result file. Any other non-null body is streamed
 * into a cache file under a directory named by the envelope id, and a file that already exists is
 * reused without being rewritten.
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

class RecipientViewCallback constructor(
    private val scope: CoroutineScope,
    private val successCallback: (File) -> Unit,
    private val failureCallback: (Int, String?) -> Unit,
    private val envelopeId: String,
    private val documentId: String,
    private val suffix: String
) : retrofit2.Callback<ResponseBody> {
    /**
     * Failures where no HTTP response arrived are reported as code 400 with the throwable's
     * message, which may be null.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        scope.launch {
            failureCallback(400, t.message)
        }
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        scope.launch {
            // Retrofit returns a null body for unsuccessful HTTP responses, so an HTTP error ends
            // in the body == null branch.
            val body = response.body()
            Log.d(
                "DocuSignClient",
                "getDocumentForRecipientView: response content type = " + body?.contentType()
            )
            // Only the media subtype is compared: application/json takes this branch, while
            // application/pdf goes to the file-writing branch.
            if (body?.contentType()?.subtype == "json") {
                try {
                    val docsignResponse =
                        Gson().fromJson(
                            body?.string(),
                            DocuSignResponse::class.java
                        )
                    // A non-empty path takes precedence over any error code in the same payload,
                    // and errorCode is checked only when the path is null or empty.
                    val documentPath = docsignResponse?.data?.path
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
                    Log.e("DocuSignClient", "getDocumentForRecipientView: exception=" + e.message)
                    failureCallback(400, "failed to get document")
                } catch (e: java.io.IOException) {
                    Log.e("DocuSignClient", "getDocumentForRecipientView: exception=" + e.message)
                    failureCallback(400, "failed to get document")
                }
            } else if (body == null) {
                failureCallback(400, "failed to get document")
            } else {
                // Files are cached per envelope: envelope E1, document 3 and suffix a.pdf give
                // <cache>/E1/3_a.pdf.
                val downloadedFileDir: File = File(DocuSignClient.getCacheFile(), envelopeId)
                downloadedFileDir.mkdirs()
                val downloadedFile = File(downloadedFileDir, documentId + "_" + suffix)
                // An existing file is returned as it is without being compared to the new
                // response, whose body is only closed.
                if(!downloadedFile.exists()) {
                    try {
                        body?.byteStream()?.let { inputSteam->
                            FileOutputStream(downloadedFile).use { inputSteam.copyTo(it) }
                            inputSteam.close()
                        }
                    } catch (e: java.io.IOException) {
                        body?.close()
                        downloadedFile.delete()
                        Log.e("DocuSignClient", "getDocumentForRecipientView: exception=" + e.message)
                        failureCallback(400, "failed to get document")
                        // Returning here skips the success callback below.
                        return@launch
                    }
                } else {
                    body?.close()
                }
                successCallback(downloadedFile)
            }
        }
    }
}
