// Stand-in for the outside speech-to-text service, which this project cannot reach: it issues no
// token and recognizes nothing, so every request ends as a failed recognition for the caller.
package sttapi

import retrofit2.Call
import sttmodel.SttResponse

object SpeechApi {
    fun getToken(): String? = null

    fun recognize(
        audioPath: String,
        token: String?,
        language: String?,
        onCall: (Call<SttResponse>) -> Unit
    ): SttResponse? = null
}
