package com.belrazo.mepsdk.model

import com.google.gson.annotations.SerializedName

/**
 * The reply to the envelope recipients call: a response code and the recipients.
 */
class TemplateInfoResponse {
    @SerializedName("code")
    var code: String? = null

    @SerializedName("data")
    var data: EnvelopeItemsResponse? = null

    class EnvelopeItemsResponse : EnvelopeRecipients.EnvelopeItemsResponse()
}
