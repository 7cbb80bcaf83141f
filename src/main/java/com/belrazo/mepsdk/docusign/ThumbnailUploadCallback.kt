/*
 * Turns a page download response into a single onSuccess or onError call. A JSON reply is parsed
 * for a URL, and anything else is cached as a file whose path is reported. Both outcomes run in
 * coroutines launched on scope, so they use its dispatcher and do not run if scope is already
 * cancelled.
 */
package com.belrazo.mepsdk.docusign

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.belrazo.util.Log
import model.DocuSignResponse
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ThumbnailUploadCallback(private val scope: CoroutineScope,
                                  private val onSuccess: (String?) -> Unit,
                                  private val onError: (Int, String?) -> Unit,
                                  private val dirName:String,
                                  private val fileName:String,
                                  private val page:Int) : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        scope.launch {
            onError(400, t.message)
        }
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

        scope.launch {
            val body = response.body()
            Log.d("DocuSignClient", "getPageThumbnailFromTemplate: response content type = ${body?.contentType()}")
            // The subtype check matches a type such as application/json; a null body has no
            // content type and falls to the file branch.
            if (body?.contentType()?.subtype == "json") {
                try {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close.
                    val docResponse = Gson().fromJson(body.string(), DocuSignResponse::class.java)
                    // A non-empty URL wins over any error code in the same reply.
                    if (!TextUtils.isEmpty(docResponse?.data?.url))
                        onSuccess(docResponse?.data?.url)
                    else if (docResponse?.code == "RESPONSE_ERROR_CENTRAL_OAUTH2")
                        onError(2083, docResponse.message)
                    else
                        onError(400, "failed to get page thumbnail")
                } catch (ex: JsonSyntaxException) {
                    // Malformed JSON and read errors both map to the same generic 400 error.
                    Log.e("DocuSignClient", "getPageThumbnailFromTemplate: exception=${ex.message}")
                    onError(400, "failed to get page thumbnail")
                } catch (ex: java.io.IOException) {
                    Log.e("DocuSignClient", "getPageThumbnailFromTemplate: exception=${ex.message}")
                    onError(400, "failed to get page thumbnail")
                }
            } else {
                    val file = File(DocuSignClient.getCacheFile(), dirName)
                    file.mkdirs()
                    // For example, dirName "tpl", fileName "doc" and page 3 give
                    // getCacheFile()/tpl/doc_3, so each page has its own file.
                    val newFile = File(file, "${fileName}_$page")
                    // An existing cached page is kept and not rewritten. Its path is returned even
                    // when body is null.
                    if (!newFile.exists()) {
                        body?.byteStream()?.let {
                            try {
                                FileOutputStream(newFile).use { out -> it.copyTo(out) }
                            } catch (e: java.io.IOException) {
                                // A partial page is not kept, so the error branch below runs.
                                newFile.delete()
                            }
                            // The stream is closed whether or not the copy succeeded.
                            it.close()
                        }
                    }
                    // Closing is needed because this branch never calls string(); a null body
                    // skips it.
                    body?.close()
                    if (newFile.exists())
                        onSuccess(newFile?.path)
                    else
                        onError(400, "failed to get page thumbnail")
                }
        }
    }

}
