/*
 * Enumerates meet failures, each pairing a numeric code with a short message.
 */
package app.meet.error;

/**
 * This enum class indicates meet error code
 */
public enum MeetErrorCode {
    /**
     * Declaration order differs from code order (104 follows 106, and 107 follows 111), so
     * values() and ordinal() do not sort by getCode(); each code from 101 to 115 appears exactly
     * once.
     */
    MEPDomainsError(101, "domains not found"),
    MEPInvalidAccountError(102, "invalid account"),
    MEPNotLinkedError(103, "account not linked"),
    MEPObjectNotFoundError(105, "object not found"),
    MEPMeetEndedError(106, "meet already ended"),
    MEPNetworkError(104, "cannot connect to server"),
    MEPUnknownError(108, "unknown error"),
    MEPAuthorizedError(109, "invalid account type"),
    MEPAccountDisabledError(110, "account not active"),
    MEPAccountLockedError(111, "account locked"),
    MEPPermissionError(107, "permission denied"),
    MEPIncorrectMeetPasswordError(112, "incorrect meet password"),
    MEPAnotherMeetInProgressError(113, "Unable to join the meeting. Another meeting is in progress."),
    MEPInvalidParamError(114, "invalid parameter"),
    MEPMeetLockedError(115, "meet locked"),
    ;

    private int code;
    private String message;

    MeetErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
