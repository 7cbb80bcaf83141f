/*
 * Wraps a Retrofit meeting service in suspend functions that schedule, update and delete meetings
 * and fetch the user record. Each function turns the callback-style enqueue into a single
 * suspension with suspendCoroutine and resumes exactly once, from onFailure, onResponse or the
 * early authId branch. Every call sends the same header text built from the access token and
 * authId. The schedule and update bodies are assembled by hand as JSON from MeetInfo and an
 * optional invitee list.
 */
package com.belrazo.mepsdk.zoom

import android.text.TextUtils
import dto.BaseResponse
import response.MeetDataResponse
import response.MeetInvitee
import response.ZoomMeetingResponse
import com.google.gson.Gson
import com.belrazo.mepsdk.api.BaseClient
import com.belrazo.mepsdk.contact2.MeetInfo
import com.belrazo.util.Log
import integration.ZoomApi
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * As an object, this is one process-wide client, and it inherits retrofit and getService from
 * BaseClient.
 */
object ZoomMeetingApi : BaseClient<ZoomApi>() {

    /** The shared client, as its callers reach it. */
    val instance: ZoomMeetingApi get() = this

    /**
     * Builds the ZoomApi implementation from the inherited retrofit instance.
     */
    override fun createService() = retrofit.create(ZoomApi::class.java)

    /**
     * Resolves to the parsed ZoomMeetingResponse, or null on network failure, on an empty or
     * unparsed body, or when authId is null or empty.
     */
    suspend fun scheduleMeet(accessToken: String, authId: String?,
                             meetInfo: MeetInfo,
                             invitees: List<MeetInvitee>? = null): ZoomMeetingResponse? =
            suspendCoroutine {
                Log.d("ZoomClient", "scheduleMeet: authId=$authId")
                // A null or empty authId skips the request entirely and resumes with null at once.
                if (authId?.isNotEmpty() == true) {
                    val jsonObject = JSONObject()
                    // Optional text fields are added only when non-empty, so blank values leave
                    // the key out of the JSON.
                    if (!TextUtils.isEmpty(meetInfo.meetingName)) {
                        jsonObject.put("topic", meetInfo.meetingName)
                    }
                    if (!TextUtils.isEmpty(meetInfo.hostName)) {
                        jsonObject.put("agenda", meetInfo.hostName)
                    }
                    if (meetInfo.startDate != null) {
                        // Sends the `time` value of startDate as a plain number.
                        jsonObject.put("start_time", meetInfo.startDate!!.time)
                    }
                    if (meetInfo.endDate != null) {
                        // Duration is the gap between the two time values divided by 60 and then
                        // by 1000. For example, a gap of 3,600,000 gives 60.
                        jsonObject.put("duration", (meetInfo.endDate!!.time - meetInfo.startDate!!.time) / 60 / 1000)
                    }
                    if (!invitees.isNullOrEmpty()) {
                        val jsonArray = JSONArray()
                        invitees.forEach {
                            // Each invitee is serialized by Gson and re-parsed as a JSONObject, so
                            // its Gson field names become the keys inside meeting_invitees.
                            jsonArray.put(JSONObject(Gson().toJson(it)))
                        }
                        jsonObject.put("meeting_invitees", jsonArray)
                    }
                    jsonObject.put("auto_recording", meetInfo.recordingMode)
                    // On scheduling, type comes from meetInfo.viewMode, whereas updateMeet always
                    // sends 2.
                    jsonObject.put("type", meetInfo.viewMode)
                    val json = jsonObject.toString()
                    val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
                    // The header packs the token and authId into one string in the form
                    // "Integration access_token=…, auth_id=…".
                    getService().createZoomMeeting("Integration access_token=$accessToken, auth_id=$authId", requestBody).enqueue(object : Callback<ZoomMeetingResponse> {
                        override fun onFailure(call: Call<ZoomMeetingResponse>, t: Throwable) {
                            it.resume(null)
                        }

                        override fun onResponse(call: Call<ZoomMeetingResponse>, response: Response<ZoomMeetingResponse>) {
                            // For a non-2xx status, Retrofit's body() is null, so an HTTP error
                            // also resumes with null.
                            it.resume(response.body())
                        }
                    })
                } else {
                    it.resume(null)
                }
            }
    /**
     * Deletes the meeting with the given id and yields the BaseResponse body, or null on failure,
     * on a missing body or on an empty authId.
     */
    suspend fun deleteMeet(accessToken: String, authId: String?, meetingId: String): BaseResponse? = suspendCoroutine {
        Log.d("ZoomClient", "deleteMeet: ")
        if (authId?.isNotEmpty() == true) {
            getService().deleteMeeting("Integration access_token=$accessToken, auth_id=$authId", meetingId).enqueue(object : Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    it.resume(null)
                }

                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    it.resume(response.body())
                }
            })
        } else {
            it.resume(null)
        }
    }

    /**
     * Builds the same body as scheduleMeet but targets the existing meeting by meetInfo.roomId.
     */
    suspend fun updateMeet(accessToken: String, authId: String?,
                           meetInfo: MeetInfo,
                           invitees: List<MeetInvitee>? = null): BaseResponse? = suspendCoroutine {
        Log.d("ZoomClient", "updateMeet: ")
        if (authId?.isNotEmpty() == true) {
            val jsonObject = JSONObject()
            if (!TextUtils.isEmpty(meetInfo.meetingName)) {
                jsonObject.put("topic", meetInfo.meetingName)
            }
            if (!TextUtils.isEmpty(meetInfo.hostName)) {
                jsonObject.put("agenda", meetInfo.hostName)
            }
            if (meetInfo.startDate != null) {
                jsonObject.put("start_time", meetInfo.startDate!!.time)
            }
            if (meetInfo.endDate != null) {
                jsonObject.put("duration", (meetInfo.endDate!!.time - meetInfo.startDate!!.time) / 60 / 1000)
            }
            if (!invitees.isNullOrEmpty()) {
                val jsonArray = JSONArray()
                invitees.forEach {
                    jsonArray.put(JSONObject(Gson().toJson(it)))
                }
                jsonObject.put("meeting_invitees", jsonArray)
            }
            jsonObject.put("auto_recording", meetInfo.recordingMode)
            // Here the type is fixed at 2 regardless of meetInfo.viewMode.
            jsonObject.put("type", 2)
            val json = jsonObject.toString()
            val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
            getService().updateZoomMeeting("Integration access_token=$accessToken, auth_id=$authId",
                    meetInfo.roomId, requestBody).enqueue(object : Callback<BaseResponse> {
                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    it.resume(null)
                }

                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    it.resume(response.body())
                }
            })
        } else {
            it.resume(null)
        }
    }

    /**
     * Unlike the other calls, this one does not check authId, so a null authId is sent as the text
     * "null" in the header.
     */
    suspend fun getUserInfo(accessToken: String, authId: String?): MeetDataResponse? = suspendCoroutine {
            Log.d("ZoomClient", "getUserInfo: ")
        getService().getZoomUser("Integration access_token=$accessToken, auth_id=$authId").enqueue(object : Callback<MeetDataResponse> {
            override fun onFailure(call: Call<MeetDataResponse>, t: Throwable) {
                it.resume(null)
            }

            override fun onResponse(call: Call<MeetDataResponse>, response: Response<MeetDataResponse>) {
                // Logs the whole response body before returning it.
                Log.d("ZoomClient", "User info: " + response.body())
                it.resume(response.body())
            }
        })
    }
}
