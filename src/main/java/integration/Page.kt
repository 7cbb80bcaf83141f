package integration

import com.google.gson.annotations.SerializedName

/**
 * What an integration app's form page posts to the client through postMessage: a JSON array of
 * events.
 */
class Page {
    /** One posted event, such as "open_url" with the page to open in data.url. */
    class EventsInfo {
        @SerializedName("event")
        var event: String? = null

        @SerializedName("data")
        var data: Data = Data()
    }

    class Data {
        @SerializedName("url")
        var url: String? = null
    }
}
