/*
 * Turns a recorded audio file into text through SpeechApi and exposes the outcome as LiveData.
 * toText posts REQUESTING, then, inside viewModelScope, fetches a token, sends the recognition
 * request and posts either COMPLETED with the text or FAILED with a code. The Call handed back
 * during the request is kept so that cancelRecognizing, which onCleared also runs, can abort it.
 */
package com.belrazo.mepsdk.chat3

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatmodel.AsyncResult
import app.resources.ClientInternal
import kotlinx.coroutines.launch
import retrofit2.Call
import sttapi.SpeechApi
import sttmodel.SttResponse
import java.net.ConnectException

class ToTextViewModel : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    private val partialText = MutableLiveData<AsyncResult<String>>(null)

    // Results of speech-to-text
    val textResult = MutableLiveData<AsyncResult<String>>(null)

    val sttState = MutableLiveData(SttState.STT_IDLE)

    val currentState: SttState
        get() = sttState.value ?: SttState.STT_IDLE

    private var audioPath: String? = null

    private var recognizeCall: Call<SttResponse>? = null

    fun cancelRecognizing() {
        Log.d(TAG, "cancelRecognizing: ")
        recognizeCall?.cancel()
        recognizeCall = null
    }

    fun setAudioPath(path: String?) {
        this.audioPath = path
    }

    fun toText(audioPath: String) {
        textResult.postValue(AsyncResult(AsyncResult.RequestState.REQUESTING))
        viewModelScope.launch {
            try {
                val token = SpeechApi.getToken()
                val response = SpeechApi.recognize(
                    audioPath, token, ClientInternal.getLanguageCode()
                ) { call ->
                    Log.d(TAG, "toText: ongoing request -> $call")
                    // Storing the call here is what lets cancelRecognizing reach a request that is
                    // still in flight.
                    recognizeCall = call
                }
                Log.d(TAG, "toText: response content=${response}")
                // A null response or any code other than 0 counts as a failure. A missing code is
                // reported as 3, the same code used for unexpected exceptions.
                if (response == null || response.code?.toInt() != 0) {
                    val code = response?.code?.toInt() ?: 3
                    textResult.postValue(AsyncResult(AsyncResult.RequestState.FAILED, code))
                    return@launch
                }
                // Null text becomes an empty string, so success always carries a non-null result;
                // for example, " hi " followed by a newline becomes "hi".
                val fullText = (response.text ?: "").trim().replace("(\\r\\n|\\r|\\n)$".toRegex(), "")

                textResult.postValue(AsyncResult(fullText, AsyncResult.RequestState.COMPLETED))
            } catch (e: ConnectException) {
                // Connection failures get their own code, 3000, so observers can tell them apart
                // from other errors.
                textResult.postValue(AsyncResult(AsyncResult.RequestState.FAILED, 3000))
            } catch (e: Throwable) {
                Log.e(TAG, "toText: e: $e")
                textResult.postValue(AsyncResult(AsyncResult.RequestState.FAILED, 3))
            }
        }
    }

    override fun onCleared() {
        // Cancels the in-flight Call. The coroutine itself belongs to viewModelScope, which is
        // cancelled when the ViewModel is cleared.
        cancelRecognizing()
        super.onCleared()
    }

    /** The text as the user edits it after recognition. */
    fun updateText(text: String) {
        partialText.value = AsyncResult(text, AsyncResult.RequestState.COMPLETED)
    }
}
