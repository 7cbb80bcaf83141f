package com.belrazo.meetsdk;

/**
 * An error of the meeting SDK: a numeric code (see sdk.errors.SdkError for the code table) and
 * its message. Callers read them as getCode/getMessage or as getErrorCode/getErrorMessage.
 */
public interface MeetError {
    int getCode();

    String getMessage();

    default int getErrorCode() {
        return getCode();
    }

    default String getErrorMessage() {
        return getMessage();
    }
}
