package com.belrazo.meetsdk;

/**
 * An error of the meeting SDK: a numeric code (see sdk.errors.SdkError for the code table) and
 * its message.
 */
public interface MeetError {
    int getCode();

    String getMessage();
}
