package app.callstate;

/**
 * What a call connects: two users of the app, or the app and a phone number.
 */
public enum CallMode {
    APP,
    PHONE
}
