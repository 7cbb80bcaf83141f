/*
 * Calls a remote meeting service to query free time slots, create a meeting and delete one. Each
 * public method logs its inputs, launches a coroutine in the caller's scope, gets an access token,
 * builds a JSON body by hand and enqueues a Retrofit call. The reply is sorted into onSuccess or
 * onFailure with an integer code: 2083 for the "RESPONSE_ERROR_CENTRAL_OAUTH2" error string, and
 * 400 for "RESPONSE_ERROR" or a transport failure. Results arrive through Retrofit's enqueue
 * callbacks, not as coroutine results.
 */
package com.belrazo.mepsdk.meetrequest

import android.util.Log
import response.MeetResponse
import response.TimeRanges
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.mepsdk.api.BaseClient
import integration.MeetingRequestApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object MeetRequestClient : BaseClient<MeetingRequestApi>() {

    private const val TAG = "MeetRequestClient"

    /**
     * Supplies BaseClient with the Retrofit implementation of MeetingRequestApi, built from the
     * inherited retrofit instance; getService is what the methods below call.
     */
    override fun createService(): MeetingRequestApi {
        return retrofit.create(MeetingRequestApi::class.java)
    }

    /**
     * Asks for time ranges of length duration between fromTime and toTime for the given users in
     * timezone. An empty userIds list is still sent, as an empty "participants" array.
     */
    fun queryTimeslots(
        coroutineScope: CoroutineScope,
        userIds: List<String>,
        fromTime: Long,
        toTime: Long,
        duration: Long,
        timezone: String,
        onSuccess: (TimeRanges) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "queryTimeslots:  userIds=$userIds, fromTime=$fromTime, toTime=$toTime ,duration=$duration ,timezone=$timezone")
        coroutineScope.launch {
            // The token is fetched inside the launched coroutine, so a scope that is already
            // cancelled sends no request and calls neither callback.
            val accessToken = generateAccessToken()
            val root = JSONObject()
            root.put("from_time", fromTime)
            root.put("to_time", toTime)
            root.put("duration", duration)
            root.put("timezone", timezone)
            val participants = JSONArray()
            userIds.forEach {
                participants.put(it)
            }
            root.put("participants", participants)
            val requestBody = root.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            // The token is passed with the "Integration access_token=" prefix as the first
            // argument of every API call in this object.
            getService().queryTimeslots("Integration access_token=$accessToken", requestBody).enqueue(object : Callback<TimeRanges> {
                override fun onFailure(call: Call<TimeRanges>, t: Throwable) {
                    // A transport failure has no HTTP status, so it is reported as 400, the same
                    // code as a "RESPONSE_ERROR" body, with the throwable's message.
                    onFailure(400, t.message)
                }

                override fun onResponse(call: Call<TimeRanges>, response: Response<TimeRanges>) {
                    val result = response.body()
                    Log.d(TAG, "queryTimeslots: result=$result")
                    // A null body matches neither error string and is reported through onFailure
                    // with the HTTP status. Only "RESPONSE_ERROR_CENTRAL_OAUTH2" maps to 2083, so
                    // callers can tell that case apart from other errors.
                    if ("RESPONSE_ERROR_CENTRAL_OAUTH2" == result?.getResponseError()) {
                        onFailure(2083, result.getMessage())
                    } else if ("RESPONSE_ERROR" == result?.getResponseError()) {
                        onFailure(400, result.getMessage())
                    } else if (result == null) {
                        onFailure(response.code(), response.message())
                    } else {
                        onSuccess(result)
                    }
                }
            })
        }
    }

    /**
     * Creates a meeting. meetParams is nested whole under "object". All invitee kinds go into one
     * "invitees" array in this order: user ids, then emails, then phone numbers. For example, one
     * user id u1 and one email e1 give [{"id":"u1","isTeam":false},{"email":"e1"}].
     */
    fun scheduleMeet(
        coroutineScope: CoroutineScope,
        meetParams: JSONObject,
        invitees: InviteesVO?,
        boardId: String?,
        transactionSeq: Long,
        actorName: String?,
        onSuccess: (MeetResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "scheduleMeet: meetParams=$meetParams, invitees=$invitees, boardId=$boardId, transactionSeq=$transactionSeq")
        coroutineScope.launch {
            val accessToken = generateAccessToken()
            val root = JSONObject()
            root.put("object", meetParams)
            val temp = JSONArray()
            invitees?.let { invitees ->
                invitees.userIds?.let { userIds ->
                    userIds.forEach {
                        val invitee = JSONObject()
                        invitee.put("id", it)
                        invitee.put("isTeam", false)
                        temp.put(invitee)
                    }
                }
                invitees.emails?.let { emails ->
                    emails.forEach {
                        temp.put(JSONObject().put("email", it))
                    }
                }
                invitees.phoneNums?.let { numbers ->
                    numbers.forEach {
                        temp.put(JSONObject().put("phone_number", it))
                    }
                }
            }

            // The "invitees" key is left out when invitees is null or all three lists are null or
            // empty.
            if (temp.length() > 0) {
                root.put("invitees", temp)
            }
            // A null or empty boardId leaves "board_id" out of the body.
            boardId?.let { boardId ->
                if (boardId.isNotEmpty()) {
                    root.put("board_id", boardId)
                }
            }

            root.put("transaction_sequence", transactionSeq)

            // With org.json, putting a null value removes the key, so a null actorName sends no
            // "actor_name" field.
            root.put("actor_name", actorName)

            val requestBody = root.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            getService().createMeeting("Integration access_token=$accessToken", requestBody).enqueue(object : Callback<MeetResponse> {
                override fun onFailure(call: Call<MeetResponse>, t: Throwable) {
                    onFailure(400, t.message)
                }

                override fun onResponse(call: Call<MeetResponse>, response: Response<MeetResponse>) {
                    val result = response.body()
                    Log.d(TAG, "scheduleMeet: result=$result")
                    // Unlike queryTimeslots, a null body falls through to onSuccess(null), which
                    // is why the success callback takes a nullable MeetResponse. The HTTP status
                    // of such a response is not passed on.
                    if ("RESPONSE_ERROR_CENTRAL_OAUTH2" == result?.getResponseError()) {
                        onFailure(2083, result.getMessage())
                    } else if ("RESPONSE_ERROR" == result?.getResponseError()) {
                        onFailure(400, result.getMessage())
                    } else {
                        onSuccess(result)
                    }
                }
            })
        }
    }

    /**
     * Deletes a meeting by sending only "board_id" and "transaction_sequence". Replies are handled
     * exactly as in scheduleMeet, so a null body also reaches onSuccess(null).
     */
    fun deleteMeet(
        coroutineScope: CoroutineScope,
        boardId: String,
        transactionSeq: Long,
        onSuccess: (MeetResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "deleteMeet: boardId=$boardId, transactionSeq=$transactionSeq")
        coroutineScope.launch {
            val accessToken = generateAccessToken()
            val root = JSONObject()
            root.put("board_id", boardId)
            root.put("transaction_sequence", transactionSeq)
            val requestBody = root.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            getService().deleteMeetings("Integration access_token=$accessToken", requestBody).enqueue(object : Callback<MeetResponse> {
                override fun onFailure(call: Call<MeetResponse>, t: Throwable) {
                    // As in the other methods, a transport failure maps to 400 with the
                    // throwable's message.
                    onFailure(400, t.message)
                }

                override fun onResponse(call: Call<MeetResponse>, response: Response<MeetResponse>) {
                    val result = response.body()
                    Log.d(TAG, "deleteMeet: result=$result")
                    if ("RESPONSE_ERROR_CENTRAL_OAUTH2" == result?.getResponseError()) {
                        onFailure(2083, result.getMessage())
                    } else if ("RESPONSE_ERROR" == result?.getResponseError()) {
                        onFailure(400, result.getMessage())
                    } else {
                        onSuccess(result)
                    }
                }
            })
        }
    }
}
