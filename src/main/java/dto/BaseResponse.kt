package dto

import com.google.gson.annotations.SerializedName

/**
 * Plain reply of the e-sign calls, also read from an error body.
 */
class BaseResponse {
    @SerializedName("code")
    var code: String? = null

    @SerializedName("status")
    var status: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("error_code")
    var errorCode: String? = null

    /** The response code under its other name. */
    val responseCode: String? get() = code

    /** The message under its other name. */
    val errorMessage: String? get() = message
}
