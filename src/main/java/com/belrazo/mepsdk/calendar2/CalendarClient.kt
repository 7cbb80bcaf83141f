/*
 * Keeps a calendar account in one profile tag of the current user, named by each subclass's
 * tagName, through MyProfileInteractorImpl. save writes the account as Gson JSON, creating the tag
 * or overwriting it only when the stored value differs. disconnect suspends until the tag is
 * rewritten to hold only an auth_id key. getUserCredentials and isLinked read the same tag back,
 * so the tag is the only shared state.
 */
package com.belrazo.mepsdk.calendar2

import android.text.TextUtils
import com.google.gson.Gson
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.account.CalendarAccount
import com.belrazo.mepsdk.api.BaseClient
import com.belrazo.mepsdk.api.OAuthService
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val TAG = "CalendarClient"

abstract class CalendarClient<T : OAuthService> : BaseClient<T>() {

    /**
     * Each method reads or writes only the tag with this name, so two subclasses never share
     * stored credentials.
     */
    abstract val tagName: String

    /**
     * update auth_id
     */
    private fun updateUserTag(authId: String?, emailAddress: String?, callback: Callback<Void>) {
        Log.d(TAG, "updateUserTag: ")
        val userTag = MyProfileInteractorImpl.getInstance().getTag(tagName)
        // A tag whose value is empty is handled like a missing one and goes to the create branch
        // below.
        if (userTag != null && !TextUtils.isEmpty(userTag.value)) {
//            update existing tag
            Log.d(TAG, "updateUserTag: tag exists")
            // JSONObject throws JSONException here if the stored value is not valid JSON, and that
            // exception is not passed to callback.
            val oldCredentials = JSONObject(userTag.value).let {
                CalendarAccount(it)
            }
            // A null authId or emailAddress is stored as an empty string, so a null argument
            // compares equal to a stored empty one.
            val newCredentials = CalendarAccount(authId ?: "", emailAddress ?: "")
            Log.d(TAG, "updateUserTag: old=$oldCredentials, new=$newCredentials")
            // When nothing changed, the callback gets success with null at once and no write is
            // made.
            if (oldCredentials != newCredentials) {
                Log.d(TAG, "updateUserTag: update existing tag")
                MyProfileInteractorImpl.getInstance().attachTag(userTag, Gson().toJson(newCredentials), callback)
            } else {
                Log.d(TAG, "updateUserTag: tag not changed")
                callback.onSuccess(null)
            }
        } else {
//            create a new tag
            Log.d(TAG, "updateUserTag: tag not existing, create new.")
            val newCredentials = CalendarAccount(authId ?: "", emailAddress ?: "")
            // With no usable tag, renameTag is given the tag name and the new JSON instead of an
            // existing tag object.
            MyProfileInteractorImpl.getInstance().renameTag(tagName, Gson().toJson(newCredentials), callback)
        }
    }

    suspend fun disconnect(auth: CalendarAccount?): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "disconnect: ")
        val userTag = MyProfileInteractorImpl.getInstance().getTag(tagName)
        // TextUtils.isEmpty is true for null, so passing this check means auth is non-null and the
        // !! below cannot throw.
        if (userTag != null && !TextUtils.isEmpty(auth?.loginAccount)) {
//            update existing tag
            Log.d(TAG, "disconnect: tag exists")
//            keep only auth_id, dropping the linked account
            val tagValue = JSONObject()
            // The whole tag value is replaced by a fresh object, so every other key, such as
            // account_email, is dropped.
            tagValue.put("auth_id", auth!!.loginAccount)
            MyProfileInteractorImpl.getInstance().attachTag(userTag, tagValue.toString(), object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    continuation.resume(true)
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {
                    continuation.resume(false)
                }

            })
        } else {
//            tag not exist, nothing to do here.
            Log.d(TAG, "disconnect: tag not existing")
            // Having nothing to clear counts as success, as does a null auth or empty
            // loginAccount.
            continuation.resume(true)
        }
    }

    /**
     * save auth_id
     */
    open fun save(coroutineScope: CoroutineScope, result: AuthResult, onSuccess: (() -> Unit)?, onError: ((Int, String?) -> Unit)?) {
        // updateUserTag does not suspend; success or error reaches the lambdas whenever the
        // interactor calls back, and a null lambda is skipped.
        coroutineScope.launch {
            updateUserTag(result.authId, result.loginAccount, object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    onSuccess?.invoke()
                }

                override fun onError3(errorCode: Int, errorMessage: String?) {
                    onError?.invoke(errorCode, errorMessage)
                }
            })
        }
    }

    /**
     * get user credentials
     */
    open fun getUserCredentials(): String {
        val userTag = MyProfileInteractorImpl.getInstance().getTag(tagName)
        Log.d(TAG, "userCredentials: tag -> ${userTag?.value}")
        // Gives the raw JSON string, or an empty string when the tag or its value is null.
        return userTag?.value ?: ""
    }

    /**
     * get user calendar is linked or not
     */
    open fun isLinked(): Boolean {
        val userTag = MyProfileInteractorImpl.getInstance().getTag(tagName)
        Log.d(TAG, "isLinked: tag=$userTag")
        // Example: after disconnect the tag is {"auth_id": ...} with no account_email, so this
        // returns false though the tag exists.
        return userTag?.value?.isNotEmpty() == true && JSONObject(userTag.value).let {
            it.optString("account_email","").isNotEmpty()
        }
    }

}
