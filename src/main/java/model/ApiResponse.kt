package model

import com.google.gson.annotations.SerializedName

/**
 * Reply of the e-sign envelope calls: its status and the envelope it made.
 */
class ApiResponse {
    @SerializedName("status")
    var status: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("code")
    var responseCode: String? = null

    @SerializedName("envelope_id")
    var envelopeId: String? = null

    @SerializedName("data")
    var envelopeSource: EnvelopeSource? = null

    @SerializedName("details")
    var details: Details? = null

    /** The envelope's details: its name. */
    class Details {
        @SerializedName("name")
        var name: String? = null
    }

    /** The envelope the call made, with its recipient ids by step sequence. */
    class EnvelopeSource {
        @SerializedName("envelope_id")
        var envelopeId: String? = null

        @SerializedName("recipient_ids")
        var recipientIds: Map<String, String>? = null

        /** The envelope id under its other name. */
        val id: String? get() = envelopeId
    }
}
