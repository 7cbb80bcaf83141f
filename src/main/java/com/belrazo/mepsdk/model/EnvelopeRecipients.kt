package com.belrazo.mepsdk.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Recipients of an e-sign envelope, as the integration server lists them.
 */
class EnvelopeRecipients {

    /** One signer or carbon copy of an envelope. */
    @Parcelize
    data class EnvelopeItem(
        @SerializedName("recipient_id") var recipientId: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("user_id") var userId: String? = null,
        @SerializedName("client_user_id") var clientUserId: String? = null,
        @SerializedName("routing_order") var order: Int? = null,
        @SerializedName("is_carbon_copy") var isCarbonCopy: Boolean = false,
        @SerializedName("is_required") var isRequired: Boolean = false,
        @SerializedName("is_pinned") var isPinned: Boolean = false,
        @SerializedName("is_saved") var isSaved: Boolean = false,
        var isSelected: Boolean = false
    ) : Parcelable {
        /** The recipient as the update call sends it. */
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("recipient_id", recipientId)
            json.put("name", name)
            json.put("email", email)
            json.put("client_user_id", clientUserId)
            return json
        }
    }

    /** The recipients of one envelope: the open ones and the pinned ones. */
    open class EnvelopeItemsResponse {
        @SerializedName("items")
        var items: List<EnvelopeItem>? = null

        @SerializedName("pinned_items")
        var pinnedItems: List<EnvelopeItem>? = null
    }
}
