/*
 * Resumes a waiting coroutine with the file for one template document once a Retrofit download
 * finishes. A JSON body is read as a DocuSignResponse, and its data.url becomes the file path. Any
 * other body is written into the cache under dirName, named from the template and document ids,
 * unless a file of that name already exists. A transport failure, a null body, an empty url, or a
 * parse or write error each resume with null.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import model.DocuSignResponse
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.io.copyTo
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DocumentFromTemplateCallback(
    private val continuation: Continuation<File?>,
    private val dirName: String,
    private val templateId: String,
    private val documentId: String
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
            "getDocumentFromTemplate: response content type = " + body?.contentType()
        )
        // The media subtype picks the branch: "application/json" gives "json". A missing body or
        // content type gives null and falls through to the caching branch.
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
                Log.e("DocuSignClient", "getDocumentFromTemplate: exception=" + e.message)
                continuation.resume(null)
            } catch (e: IOException) {
                Log.e("DocuSignClient", "getDocumentFromTemplate: exception=" + e.message)
                continuation.resume(null)
            }
        } else {
            val root: File? = DocuSignClient.getCacheFile()
            val dir = File(root, dirName)
            dir.mkdirs()
            // For example, templateId "t1" and documentId "2" give the file name "t1_2". An
            // existing file with that name counts as a cache hit and is returned without writing.
            val path = "${templateId}_$documentId"
            val file = File(dir, path)
            if (!file.exists()) {
                val input = body?.byteStream()
                // With a null body nothing is written, so there is no document to return.
                if (input != null) {
                    try {
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    } catch (e: IOException) {
                        Log.e("DocuSignClient", "getDocumentFromTemplate: exception=" + e.message)
                        // The partly written file is removed so that a later call does not treat
                        // it as cached.
                        file.delete()
                        continuation.resume(null)
                        return
                    } finally {
                        input.close()
                    }
                } else {
                    continuation.resume(null)
                    return
                }
            } else {
                // On a cache hit the body is never read, so it is closed here to release the
                // connection.
                body?.close()
            }
            continuation.resume(file)
        }
    }
}
