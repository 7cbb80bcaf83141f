package response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the meeting-request calls (create and delete meetings): the result code and the
 * server's message.
 */
public class MeetResponse {
    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    /** The result code, e.g. "RESPONSE_ERROR" or "RESPONSE_ERROR_CENTRAL_OAUTH2". */
    public String getResponseError() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MeetResponse{code=" + code + ", message=" + message + "}";
    }
}
