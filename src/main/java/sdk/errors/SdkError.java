/*
 * Immutable MeetError value carrying a numeric code and a message. A static table maps codes to
 * fixed messages; the from* factories translate AV, cobrowse and DS provider enums into these
 * numbers and look up the matching text. A code with no table entry yields an empty message, since
 * the constructor keeps its "" default when the lookup returns null.
 */
package sdk.errors;

import com.belrazo.meetsdk.MeetError;
import com.belrazo.mxcb.CobrowseClient;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

import java.util.HashMap;

public class SdkError implements MeetError {
    private int code;
    /**
     * Defaults to "" so getMessage and toString never see null.
     */
    private String message="";

    /**
     * Filled once when the class loads; the factories only read it afterwards.
     */
    static HashMap<Integer, String> messages= new HashMap<>();
    static {
        messages.put(1,"Unknown error!");
        messages.put(2, "Invalid parameters!");
        messages.put(3, "Network Proxy connection failed. Please make sure it is valid.");
        messages.put(4, "Connect server failed!");
        messages.put(5, "The API must be called in Main Thread!");

        messages.put(258, "Already in one session, end or leave the session firstly!");
        messages.put(274, "Has not joined session!");
        messages.put(259, "Session invalid, you have quited session or session has been ended!");
        messages.put(260, "Component invalid, component has already been ended or session has been ended!");
        messages.put(261, "Component initialization failed!");

        messages.put(513, "Screen share conference is not ready!");
        messages.put(514, "ScreenShare already in progress!");
        messages.put(515, "No screen share in progress!");
        messages.put(516, "Screen share privilege not acquired");
        messages.put(517, "Start screen share failed!");
        messages.put(531, "ScreenShare isn't in start/resume state!");

        messages.put(518, "Another one is in progress!");
        messages.put(519, "You are not presenter nor host!");
        messages.put(520, "ScreenShare has been stopped!");

        messages.put(769, "File presenting already in progress!");
        messages.put(770, "File presenting privilege not acquired");
        messages.put(771, "Input file doesn't exist!");
        messages.put(772, "Fail to upload file to server!");
        messages.put(784, "No sharing page found!");
        messages.put(775, "Fail to convert file!");

        messages.put(1025, "Audio conference not ready!");
        messages.put(1026, "VOIP already in progress!");
        messages.put(1027, "Audio recording device not found!");
        messages.put(1028, "Audio playback device not found!");

        messages.put(1281, "Video conference not ready!");
        messages.put(1282, "Video already in progress!");
        messages.put(1283, "Camera capture device not found or occupied by other application!");
        messages.put(1284, "Video camera has not been turned on!");
        messages.put(1296, "Has not joined video yet!");


        messages.put(1537, "Chat already in progress!");

        messages.put(1793, "Already started recording");
    }

    /**
     * Private, so the static factories are the only way to build one.
     */
    private SdkError(int code, String message) {
        this.code= code;
        // A null message, whether from a missed lookup or from withMessage, keeps the "" default.
        if (message != null) {
            this.message = message;
        }
    }

    public static MeetError fromAvError(AVProvider.AVErrorCode errorCode) {
        int code;
        switch (errorCode) {
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                code= 3;
                break;
            case TIMEOUT_JOINSERVER:
                // Codes 1286, 1285 and 6 have no table entry, so these errors carry an empty
                // message.
                code = 1286;
                break;
            case ERR_VIDEO_NO_DEVICE:
                code= 1283;
                break;
            case INVALID_PARAM:
                code= 2;
                break;
            case INTERNAL_SERVER:
                code = 1285;
                break;
            case INTERNAL:
                code = 6;
                break;
            default:
                // Any AV code not listed maps to 1, "Unknown error!".
                code= 1;
                break;
        }
        String message= messages.get(code);
        return new SdkError(code, message);
    }

    public static MeetError fromCbError(CobrowseClient.ErrorCode errorCode) {
        int code;
        switch (errorCode) {
            case START_CB_DENIED:
                // 2052 has no table entry, so the denial carries an empty message; every other
                // cobrowse code becomes 1.
                code= 2052;
                break;
            default:
                code= 1;
                break;
        }
        String message= messages.get(code);
        return new SdkError(code, message);
    }

    public static MeetError fromDsError(DSProvider.DSErrorCode errorCode) {
        int code;
        switch (errorCode) {
            case INVALID_PARAM:
                code= 2;
                break;
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                code= 3;
                break;
            case TIMEOUT_JOINSERVER:
                // 522 and 521 have no message, while 518, 519 and 520 reuse the screen-share texts
                // in the table.
                code = 522;
                break;
            case START_DS_DENIED:
                code= 518;
                break;
            case STOP_DS_DENIED:
                code= 519;
                break;
            case INVALID_DSID:
                code= 520;
                break;
            case INTERNAL_SERVER:
                code = 521;
                break;
            default:
                code= 1;
                break;
        }
        String message= messages.get(code);
        return new SdkError(code, message);
    }

    /**
     * Keeps whatever code it is given; for example fromCode(9999) keeps 9999 with an empty
     * message.
     */
    public static MeetError fromCode(int code) {
        String message= messages.get(code);
        return new SdkError(code, message);
    }

    /**
     * Skips the table entirely, so the caller's text is used even for a code the table knows.
     */
    public static MeetError withMessage(int code, String message) {
        return new SdkError(code, message);
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public int getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        // For example fromCode(2) prints "error code=[2] message=Invalid parameters!".
        return "error code=["+this.code+"] message=" + this.message;
    }
}
