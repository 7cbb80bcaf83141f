package com.belrazo.binder.model.interactor;

/**
 * Follows one meeting's join status for the signed-in user. init sets the meet key and the
 * listener; subscribe starts reporting and unsubscribe ends it.
 */
public interface MeetStatusInteractor {

    void init(String meetKey, MeetStatusListener listener);

    void subscribe();

    void unsubscribe();

    default void stop() {
        unsubscribe();
    }

    interface MeetStatusListener {
        void onUserJoined();

        void onUserDeclined();

        void onMeetEnded();

        /**
         * The user has not joined yet: status is the RSVP status, time when it last changed.
         */
        void onUserNotJoined(int status, long time);

        void onRsvpStatusUpdated(int status);
    }
}
