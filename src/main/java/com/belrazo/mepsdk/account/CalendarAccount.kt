package com.belrazo.mepsdk.account

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * The account of a synced calendar (Google or Outlook), as stored in the user's calendar tag
 * (written with Gson, read back with Gson or from the tag's JSON object): the id of its
 * authorisation and the account that signed in, which the screens show as the account name.
 */
@Parcelize
data class CalendarAccount(val accountId: String, val loginAccount: String) : Parcelable {

    constructor(json: JSONObject) : this(json.optString("accountId"), json.optString("loginAccount"))

    val accountName: String
        get() = loginAccount
}
