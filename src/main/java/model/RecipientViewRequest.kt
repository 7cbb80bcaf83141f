package model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Body of the recipient-view call: who signs, and for which board step.
 */
class RecipientViewRequest(
    @SerializedName("recipient_id") var recipientId: String? = null,
    @SerializedName("board_id") var binderId: String? = null,
    @SerializedName("transaction_sequence") var binderSequence: Long = 0,
    @SerializedName("step_sequence") var rawSequence: Long = 0,
    @SerializedName("action_id") var actionId: String? = null
) {
    fun toJson(): String = Gson().toJson(this)
}
