package apimodel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The answer to one ApiRequest: its status, an error code and message when it failed, and the
 * data it carries.
 */
public class ApiResponse {

    public enum ResponseStatus {
        NONE,
        PENDING,
        SUCCESS,
        ERROR
    }

    /** Older name of ResponseStatus's constants. */
    public interface Status {
        ResponseStatus SUCCESS = ResponseStatus.SUCCESS;
    }

    /** Older name of ResponseStatus's constants. */
    public interface Type {
        ResponseStatus SUCCESS = ResponseStatus.SUCCESS;
    }

    /** Error codes the client core answers with, HTTP-like. */
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_UNAUTHORIZED = 401;
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_ALREADY_LEFT = 410;

    private final String requestId;
    private ResponseStatus status;
    private int errorCode;
    private String errorMessage;
    private ResponseData data;

    public ApiResponse(String requestId, ResponseStatus status, int errorCode, String errorMessage, ResponseData data) {
        this.requestId = requestId;
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    /**
     * A response a page posts as JSON: its "code" ("RESPONSE_OK" on success), "message" and
     * "data". Text that is not JSON is an error.
     */
    public ApiResponse(String json) {
        this(null, ResponseStatus.NONE, 0, null, null);
        try {
            JSONObject object = new JSONObject(json);
            String code = object.optString("code");
            if (!code.isEmpty()) {
                status = "RESPONSE_OK".equals(code) ? ResponseStatus.SUCCESS : ResponseStatus.ERROR;
            }
            errorMessage = object.optString("message", null);
            JSONObject content = object.optJSONObject("data");
            data = content == null ? null : new ResponseData(content);
        } catch (JSONException e) {
            status = ResponseStatus.ERROR;
            errorMessage = e.getMessage();
        }
    }

    /** A response that is still pending for the given request id. */
    public static ApiResponse fromRequestId(String requestId) {
        return new ApiResponse(requestId, ResponseStatus.PENDING, 0, null, null);
    }

    public String getRequestId() {
        return requestId;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    public boolean isOk() {
        return isSuccess();
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public ResponseStatus getType() {
        return status;
    }

    /** Whether the request was taken by the client core (it may still be waiting for its answer). */
    public boolean isSubmitted() {
        return status != ResponseStatus.NONE;
    }

    public boolean isWaiting() {
        return status == ResponseStatus.PENDING;
    }

    /** Whether the request has its answer, success or error. */
    public boolean isCompleted() {
        return status == ResponseStatus.SUCCESS || status == ResponseStatus.ERROR;
    }

    public boolean isFinished() {
        return isCompleted();
    }

    public boolean isFinal() {
        return isCompleted();
    }

    public boolean isFailed() {
        return isError();
    }

    /** A LEAVE request for a session the user already left. */
    public boolean isAlreadyLeft() {
        return isError() && errorCode == ERROR_ALREADY_LEFT;
    }

    public boolean isError() {
        return status == ResponseStatus.ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getCode() {
        return errorCode;
    }

    public String getMessage() {
        return errorMessage;
    }

    public ResponseData getData() {
        return data;
    }

    /** The data an error response carries, such as the board an error left behind. */
    public ResponseData getErrorData() {
        return getData();
    }

    public ResponseData getContent() {
        return data;
    }

    public ResponseData getDatas() {
        return data;
    }

    public boolean hasDatas() {
        return data != null;
    }

    /** The strings listed under key in the data, or null. */
    public String[] getStringArray(String key) {
        List<String> list = data == null ? null : data.getStringList(key);
        return list == null ? null : list.toArray(new String[0]);
    }

    @Override
    public String toString() {
        return "ApiResponse{requestId=" + requestId + ", status=" + status + ", errorCode=" + errorCode
                + ", errorMessage=" + errorMessage + ", data=" + data + '}';
    }
}
