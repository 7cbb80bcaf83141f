/*
 * Gson maps the reply onto three levels: status and message at the top, data holding the list of
 * links, and each link holding its url. An object field stays null when its key is absent from the
 * JSON, so getData, getLinks and getUrl can each return null.
 */
package model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the identity verification action call: the links where the user verifies.
 */
public class JumioLinkResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private Data data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("links")
        private List<Link> links;

        public List<Link> getLinks() {
            return links;
        }
    }

    public static class Link {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
