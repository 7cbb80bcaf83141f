package model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Body of the identity verification action call: the integration's inputs and the board action
 * that starts it.
 */
class JumioLinkRequest(
    @SerializedName("inputs") var inputs: String? = null,
    @SerializedName("board_id") var binderId: String? = null,
    @SerializedName("transaction_sequence") var binderSequence: Long = 0,
    @SerializedName("step_id") var stepId: String? = null,
    @SerializedName("action_id") var actionId: String? = null
) {
    fun toJson(): String = Gson().toJson(this)
}
