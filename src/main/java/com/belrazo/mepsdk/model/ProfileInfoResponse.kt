/*
 * Gson maps the get-template reply onto nested nullable holders: "data" holds the documents and a
 * recipients object, which keeps signers apart from carbon copies, both read as EnvelopeItem.
 */
package com.belrazo.mepsdk.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The reply to the get-template call: the template's documents and recipients.
 */
class ProfileInfoResponse {
    @SerializedName("data")
    var details: Details? = null

    class Details {
        @SerializedName("documents")
        var documents: List<DocumentInfo>? = null

        @SerializedName("recipients")
        var recipients: Recipients? = null
    }

    class Recipients {
        @SerializedName("signers")
        var signers: List<EnvelopeRecipients.EnvelopeItem>? = null

        @SerializedName("carbon_copies")
        var carbonCopies: List<EnvelopeRecipients.EnvelopeItem>? = null
    }

    @Parcelize
    data class DocumentInfo(
        @SerializedName("document_id") var id: String? = null,
        @SerializedName("name") var name: String? = null
    ) : Parcelable
}
