package dto

import com.google.gson.annotations.SerializedName

/**
 * The e-sign account linked by the signed-in user.
 */
class UserInfo {
    @SerializedName("account_id")
    var accountId: String? = null

    @SerializedName("base_uri")
    var baseUri: String? = null

    @SerializedName("user")
    var user: User? = null

    class User {
        @SerializedName("id")
        var id: String? = null
    }
}
