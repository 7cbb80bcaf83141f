/*
 * Resumes a waiting cancellable coroutine with the file for one page thumbnail after a Retrofit
 * download. A JSON body supplies a url, which is wrapped as a File. Any other body is cached under
 * dirName as documentId_pageNumber, and an existing file of that name is reused. A transport
 * failure, an empty url, or a parse or write error resume with null.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import model.DocuSignResponse
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.io.copyTo
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PageThumbnailCallback(
    private val continuation: CancellableContinuation<File?>,
    private val dirName: String,
    private val documentId: String,
    private val pageNumber: Int
) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        continuation.resume(null)
    }

    override fun onResponse(
        call: Call<ResponseBody>,
        response: Response<ResponseBody>
    ) {
        val body = response.body()
        Log.d(
            "DocuSignClient",
            "getPageThumbnail: response content type = " + body?.contentType()
        )
        // Only a "json" subtype is parsed. A missing body or content type falls to the caching
        // branch, where a null stream resumes with null unless the file already exists.
        val subtype = body?.contentType()?.subtype
        if ("json" == subtype) {
            try {
                val responseText =
                    Gson().fromJson(body?.string(), DocuSignResponse::class.java)
                val url = responseText?.data?.url
                if (!TextUtils.isEmpty(url)) {
                    continuation.resume(File(url!!))
                } else {
                    continuation.resume(null)
                }
            } catch (e: JsonSyntaxException) {
                Log.e("DocuSignClient", "getPageThumbnail: exception=" + e.message)
                continuation.resume(null)
            } catch (e: IOException) {
                Log.e("DocuSignClient", "getPageThumbnail: exception=" + e.message)
                continuation.resume(null)
            }
        } else {
            val root: File? = DocuSignClient.getCacheFile()
            val dir = File(root, dirName)
            dir.mkdirs()
            // With documentId "d9" and pageNumber 3 the cached name is "d9_3", so each page of a
            // document gets its own file.
            val path = "${documentId}_$pageNumber"
            val file = File(dir, path)
            if (!file.exists()) {
                val input = body?.byteStream()
                // A null body resumes with null.
                if (input == null) {
                    continuation.resume(null)
                    return
                }
                try {
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                } catch (e: IOException) {
                    Log.e("DocuSignClient", "getPageThumbnail: exception=" + e.message)
                    // The partly written file is removed so that it is not later taken as a cached
                    // thumbnail.
                    file.delete()
                    continuation.resume(null)
                    return
                } finally {
                    input.close()
                }
            } else {
                // On a cache hit the unread body is closed to free the connection.
                body?.close()
            }
            continuation.resume(file)
        }
    }
}
