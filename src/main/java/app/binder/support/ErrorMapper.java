package app.binder.support;

import com.belrazo.meetsdk.MeetError;

/**
 * Both mappers translate into one shared set of public codes, and getErrorMessage supplies their
 * texts. 0 is the fallback for unlisted input and reads as "Unknown error".
 */
public class ErrorMapper {

    // Maps a meeting SDK error code to a public error code.
    public static int mapStatusCode(MeetError meetError) {
        int internalCode;

        // This method can only return 0, 2, 3, 7, 8, 9 or 10. Example: 3 or 4 becomes 2, which
        // getErrorMessage reports as "No network connection".
        switch (meetError.getCode()) {
            case 2:
                internalCode = 9;
                break;
            case 3:
            case 4:
                internalCode = 2;
                break;
            case 258:
            case 514:
            case 515:
                internalCode = 8;
                break;
            case 260:
            case 771:
            case 775:
                internalCode = 7;
                break;
            case 516:
            case 770:
                internalCode = 3;
                break;
            case 1027:
            case 1283:
                internalCode = 10;
                break;
            default:
                internalCode = 0;
                break;
        }

        return internalCode;
    }

    // Maps a server/API error code to a public error code.
    public static int mapErrorCode(int apiCode) {
        int internalCode;

        // This method can return every public code except 10, which only mapStatusCode produces.
        // Example: 408 becomes 5, "Request timeout"; 401 and 2083 both become 6, "Invalid account
        // info".
        switch (apiCode) {
            case 100:
            case 110:
            case 120:
            case 130:
            case 150:
            case 160:
            case 170:
            case 413:
                internalCode = 4;
                break;
            case 400:
                internalCode = 9;
                break;
            case 401:
            case 2020:
            case 2081:
            case 2082:
            case 2083:
            case 2085:
                internalCode = 6;
                break;
            case 403:
                internalCode = 3;
                break;
            case 404:
            case 406:
            case 409:
            case 60010:
                internalCode = 7;
                break;
            case 408:
                internalCode = 5;
                break;
            case 412:
                internalCode = 8;
                break;
            case 3000:
                internalCode = 2;
                break;
            case 10201:
                internalCode = 1;
                break;
            case 60020:
                internalCode = 11;
                break;
            case 60030:
                internalCode = 12;
                break;
            case 60040:
                internalCode = 13;
                break;
            default:
                internalCode = 0;
                break;
        }

        return internalCode;
    }

    /**
     * Covers codes 1 to 13. Any other value, including 0 from either mapper, gives "Unknown
     * error". A new public code needs a case here as well as in the mapper that returns it.
     */
    public static String getErrorMessage(int statusCode) {
        String message;
        switch (statusCode) {
            case 1:
                message = "No account is linked yet";
                break;
            case 2:
                message = "No network connection";
                break;
            case 3:
                message = "No permission for the request";
                break;
            case 4:
                message = "Exceed limit of the user’s plan";
                break;
            case 5:
                message = "Request timeout";
                break;
            case 6:
                message = "Invalid account info";
                break;
            case 7:
                message = "Some object related with the request is invalid";
                break;
            case 8:
                message = "The precondition of the request is not satisfied";
                break;
            case 9:
                message = "The request is not valid which typically means parameter error";
                break;
            case 10:
                message = "The request is not supported by the device or declined by the user";
                break;
            case 11:
                message = "Meeting already ended";
                break;
            case 12:
                message = "Incorrect meet password";
                break;
            case 13:
                message = "Waiting list is enabled";
                break;
            default:
                message = "Unknown error";
                break;
        }

        return message;
    }
}
