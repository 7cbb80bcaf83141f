package response

import com.google.gson.annotations.SerializedName

/**
 * Reply of an integration app's action invocation: what the app asks the client to do next.
 */
class ActionResponse {
    @SerializedName("code")
    var code: String? = null

    @SerializedName("message")
    var message: String? = null

    @SerializedName("data")
    var data: Data? = null

    class Data {
        @SerializedName("output")
        var output: Output? = null

        /** A message the app wants shown to the user. */
        @SerializedName("dialog")
        var dialog: Dialog? = null
    }

    class Output {
        /** Forms the user has to fill in for the step. */
        @SerializedName("forms")
        var forms: List<Any>? = null

        @SerializedName("actions")
        var actions: List<SubAction>? = null
    }

    /** A follow-up action, such as "open_url" with the page in params.url. */
    class SubAction {
        @SerializedName("type")
        var type: String? = null

        @SerializedName("params")
        var params: Params = Params()
    }

    class Params {
        @SerializedName("url")
        var url: String? = null
    }

    class Dialog {
        @SerializedName("title")
        var title: String? = null

        @SerializedName("message")
        var message: String? = null
    }
}
