/*
 * Parcelable bundle of nullable values from a sign-in; CalendarClient.save reads only its authId
 * and loginAccount.
 */
package com.belrazo.mepsdk.auth

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AuthResult(
    val service: String?,
    val authId: String?,
    val serviceAccessToken: String?,
    val serviceRefreshToken: String?,
    val userAccessToken: String?,
    val loginAccount: String?
) : Parcelable
