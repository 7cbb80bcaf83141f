/*
 * Runs meeting requests for the UI and reports each one's progress through its own LiveData of
 * AsyncResult. Every operation follows the same path: post REQUESTING at once on the calling
 * thread, launch a coroutine in viewModelScope, fetch a fresh access token, then pass that token
 * and the client token to the matching ZoomMeetingApi call. A non-null reply is posted as
 * COMPLETED with the data and a null reply as FAILED. The calls share no state, so overlapping
 * requests of one kind simply overwrite each other's latest value.
 */
package com.belrazo.mepsdk.zoom

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatmodel.AsyncResult
import dto.BaseResponse
import response.MeetDataResponse
import response.ZoomMeetingResponse
import com.belrazo.mepsdk.contact2.MeetInfo
import com.belrazo.mepsdk.token.ClientToken
import com.belrazo.util.Log
import kotlinx.coroutines.launch

private const val TAG = "ZMViewModel"

class ZMViewModel: ViewModel() {

    /**
     * Moves from REQUESTING to COMPLETED carrying true; no FAILED state is ever posted here.
     */
    val disconnectResult = MutableLiveData<AsyncResult<Boolean>>()
    fun disconnect(zoomClientToken: ClientToken.ZoomClientToken?){
        Log.d(TAG, "disconnect: ")
        disconnectResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        // The coroutine is tied to the ViewModel, so it is cancelled when the ViewModel is cleared
        // and any later result is then never posted.
        viewModelScope.launch {
            val access_token = ZoomMeetingApi.instance.generateAccessToken()
            // A missing client token is sent as an empty string here, unlike the other calls,
            // which pass the nullable token unchanged.
            val deleted = ZoomMeetingApi.instance.deleteClientTokens(access_token, zoomClientToken?.token ?: "")
            Log.d(TAG, "disconnect: delete client tokens -> $deleted")
            // The value of deleted is only logged; observers get true whatever it was.
            disconnectResult.value = AsyncResult(true, AsyncResult.RequestState.COMPLETED)
        }
    }

    val scheduleResult = MutableLiveData<AsyncResult<ZoomMeetingResponse>>()
    fun scheduleMeet(data: MeetInfo, zoomClientToken: ClientToken.ZoomClientToken?) {
        Log.d(TAG, "scheduleMeet: ")
        // setValue is used rather than postValue, so callers must invoke these methods from the
        // main thread.
        scheduleResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        viewModelScope.launch {
            val access_token = ZoomMeetingApi.instance.generateAccessToken()
            val res = ZoomMeetingApi.instance.scheduleMeet(
                access_token,
                zoomClientToken?.token,
                data
            )
            // A null reply is the only failure signal checked; the reply's contents are not
            // inspected before being marked COMPLETED.
            if (res != null) {
                scheduleResult.value = AsyncResult(res, AsyncResult.RequestState.COMPLETED)
            } else {
                Log.w(TAG, "scheduleMeet: invalid meet obj!")
                scheduleResult.value = AsyncResult(AsyncResult.RequestState.FAILED)
            }
        }
    }

    val updateResult = MutableLiveData<AsyncResult<BaseResponse>>()
    fun updateMeet(data: MeetInfo, zoomClientToken: ClientToken.ZoomClientToken?) {
        Log.d(TAG, "updateMeet: ")
        updateResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        viewModelScope.launch {
            val access_token = ZoomMeetingApi.instance.generateAccessToken()
            val res = ZoomMeetingApi.instance.updateMeet(
                access_token,
                zoomClientToken?.token,
                data
            )
            if (res != null) {
                updateResult.value = AsyncResult(res, AsyncResult.RequestState.COMPLETED)
            } else {
                Log.w(TAG, "updateMeet: invalid meet obj!")
                updateResult.value = AsyncResult(AsyncResult.RequestState.FAILED)
            }
        }
    }

    val deleteResult = MutableLiveData<AsyncResult<BaseResponse>>()
    /**
     * Unlike schedule and update, this takes only the meeting id rather than a full MeetInfo.
     */
    fun deleteMeet(meetId: String, zoomClientToken: ClientToken.ZoomClientToken?) {
        Log.d(TAG, "deleteMeet: ")
        deleteResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        viewModelScope.launch {
            val access_token = ZoomMeetingApi.instance.generateAccessToken()
            val res = ZoomMeetingApi.instance.deleteMeet(
                access_token,
                zoomClientToken?.token,
                meetId
            )
            if (res != null) {
                // The reply code is logged but does not change the posted state.
                Log.d(TAG, "deleteMeet: code=${res.code}")
                deleteResult.value = AsyncResult(res, AsyncResult.RequestState.COMPLETED)
            } else {
                Log.w(TAG, "deleteMeet: invalid meet obj!")
                deleteResult.value = AsyncResult(AsyncResult.RequestState.FAILED)
            }
        }
    }

    val userInfoResult = MutableLiveData<AsyncResult<MeetDataResponse>>()
    fun getUserInfo(zoomClientToken: ClientToken.ZoomClientToken?) {
        Log.d(TAG, "getUserInfo: hasClientToken=${zoomClientToken != null}")
        // With no client token nothing is posted at all, so observers keep whatever value
        // userInfoResult last held.
        zoomClientToken?.let {
            userInfoResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
            viewModelScope.launch {
                // The token is fetched inside the coroutine, so each call gets its own and none is
                // cached between calls.
                val accessToken = ZoomMeetingApi.instance.generateAccessToken()
                val userInfo = ZoomMeetingApi.instance.getUserInfo(
                    accessToken,
                    it.token
                )
                if (userInfo != null) {
                    userInfoResult.value = AsyncResult(userInfo, AsyncResult.RequestState.COMPLETED)
                } else {
                    Log.w(TAG, "getUserInfo: failed to get user info!")
                    userInfoResult.value = AsyncResult(AsyncResult.RequestState.FAILED)
                }
            }
        }
    }
}
