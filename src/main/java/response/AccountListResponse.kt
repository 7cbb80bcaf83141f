package response

import com.google.gson.annotations.SerializedName

/**
 * Reply of the e-sign list-accounts call: the accounts the linked user can send from.
 */
class AccountListResponse {
    @SerializedName("code")
    var code: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("data")
    var accounts: List<Account>? = null

    class Account {
        @SerializedName("account_id")
        var accountId: String? = null

        @SerializedName("account_name")
        var accountName: String? = null

        @SerializedName("base_uri")
        var baseUri: String? = null
    }
}
