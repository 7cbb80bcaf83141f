package model

import com.google.gson.annotations.SerializedName

/**
 * Reply of the recipient-view call: the address of the signing page.
 */
class RecipientViewResponse {
    @SerializedName("url")
    private var url: String? = null

    fun getUrl(): String? = url
}
