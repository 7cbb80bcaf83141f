package model

import com.google.gson.annotations.SerializedName

/**
 * Status reply of the e-sign calls, also read from an error body.
 */
class RespCode {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("error_code")
    var errorCode: String? = null

    @SerializedName("message")
    var message: String? = null
}
