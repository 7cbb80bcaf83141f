/*
 * Converts between JSON strings and meeting or web-app objects. It unwraps a meeting request,
 * reads and writes per-user read history inside step custom data, and builds a WebAppConfig whose
 * parameter values have placeholders filled from a ParamSource. Parsing uses org.json, and Gson is
 * used only to map the meeting request.
 */
package com.belrazo.mepsdk.helpers

import webapp.ParamSource
import webapp.WebAppConfig
import com.google.gson.Gson
import com.belrazo.mepsdk.meeting.CreateMeetRequest
import org.json.JSONArray
import org.json.JSONObject

object MeetJsonUtils {
    @JvmStatic
    fun parseMeetRequest(jsonString: String): CreateMeetRequest {
        // The meetRequest value is read as text and then mapped to CreateMeetRequest by Gson.
        val meetRequestJson = JSONObject(jsonString).optString("meetRequest")
        return Gson().fromJson(meetRequestJson, CreateMeetRequest::class.java)
    }

    /**
     * Returns the read history of the specified user as a JSON array string, or an empty string
     */
    @JvmStatic
    fun getReadHistory(jsonString: String?, userId: String): String {
        if (jsonString.isNullOrEmpty())
            return ""
        val jsonObject = JSONObject(jsonString)
        // Looks under Acknowledgement and then read_history. Any missing level, or no array for
        // userId, falls through to the empty string.
        val readHistoryObject = jsonObject.optJSONObject("Acknowledgement")
            ?.optJSONObject("read_history")
        if (readHistoryObject != null) {
            val readHistoryArray = readHistoryObject.optJSONArray(userId)
            if (readHistoryArray != null) {
                return readHistoryArray.toString()
            }
        }
        return ""
    }

    @JvmStatic
    fun setReadHistory(oldStepCustomData: String, list: List<Long>?, userId: String): String {
        // With no existing data, a non-empty list builds the whole structure: user u1 with [5, 7]
        // gives {"Acknowledgement":{"read_history":{"u1":[5,7]}}}. A null or empty list gives an
        // empty string.
        if (oldStepCustomData.isEmpty()) {
            return if (list != null && list.isNotEmpty()) {
                val readHistoryArray = JSONArray(list)
                val readHistoryObject = JSONObject()
                readHistoryObject.put(userId, readHistoryArray)
                val acknowledgementObject = JSONObject()
                acknowledgementObject.put("read_history", readHistoryObject)
                JSONObject().put("Acknowledgement", acknowledgementObject).toString()
            } else {
                ""
            }
        }
        val mainObject = JSONObject(oldStepCustomData)
        // Missing Acknowledgement or read_history objects are created and attached, and other keys
        // are kept. The user's array is replaced, not merged. A null or empty list returns the old
        // data re-serialized.
        if (list != null && list.isNotEmpty()) {
            val acknowledgementObject = mainObject.optJSONObject("Acknowledgement")
                ?: JSONObject().also { mainObject.put("Acknowledgement", it) }
            val readHistoryObject = acknowledgementObject.optJSONObject("read_history")
                ?: JSONObject().also { acknowledgementObject.put("read_history", it) }
            readHistoryObject.put(userId, JSONArray(list))
        }
        return mainObject.toString()
    }

    fun parseWebAppConfig(jsonString: String, appendParam: ParamSource): WebAppConfig {
        val jsonObject = JSONObject(jsonString)
        val webAppUrl = jsonObject.optString("webAppUrl")
        val method = jsonObject.optString("method")
        val enableJwt = jsonObject.optBoolean("enableJWT")
        val config = WebAppConfig(webAppUrl, method, enableJwt)
        if (enableJwt) {
            val jwtObject = jsonObject.optJSONObject("jwtConfig")
            config.setFormKey(jwtObject?.optString("formKey"))
            config.setSecret(jwtObject?.optString("secret"))
        }
        val paramsJson = jsonObject.optJSONArray("params")
        val params = hashMapOf<String, String>()
        if (paramsJson != null) {
            for (i in 0 until paramsJson.length()) {
                val paramJson = paramsJson.optJSONObject(i)
                val key = paramJson.optString("key")
                val value = paramJson.optString("value")

                // Each match of the source's pattern is replaced by its looked-up value, and a
                // null or empty lookup leaves the match text in place. Later entries with the same
                // key overwrite earlier ones.
                params[key] = appendParam.pattern()
                    .replace(value) { matchResult ->
                        val placeholder = matchResult.value.let {
                            // Drops the first two characters and the last one, so a match such as
                            // ${userId} becomes the lookup key userId.
                            it.substring(2, it.length - 1)
                        }
                        appendParam.params()[placeholder]
                            .takeIf { !it.isNullOrEmpty() }
                            ?: matchResult.value
                    }
            }
        }
        config.params.putAll(params)
        return config
    }
}
