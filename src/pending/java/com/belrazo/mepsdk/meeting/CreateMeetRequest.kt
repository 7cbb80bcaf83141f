package com.belrazo.mepsdk.meeting

import li.c_2

/**
 * Every field has a default, so an empty request can be built and filled in by assignment. Nested
 * objects stay null until set.
 */
data class CreateMeetRequest(
    @c_2("duration")
    var duration: Long = 0,

    @c_2("schedule_window")
    var schedule_window: Long = 0,

    @c_2("session")
    var session: Session? = null,

    @c_2("host")
    var host: User? = null,

    @c_2("participants")
    var participants: List<User>? = null
) {
    /**
     * The flags are nullable Booleans, so null leaves an option unset, which is different from an
     * explicit false.
     */
    data class Session(
        @c_2(value = "board_id")
        var board_id: String? = null,

        @c_2("session_key")
        var session_key: String? = null,

        @c_2("auto_recording")
        var auto_recording: Boolean? = null,

        @c_2("mute_upon_entry")
        var mute_upon_entry: Boolean? = null,

        @c_2("participant_video_on")
        var participant_video_on: Boolean? = null,

        @c_2("host_video_on")
        var host_video_on: Boolean? = null,

        @c_2("enable_waiting_room")
        var enable_waiting_room: Boolean? = null,

        @c_2("password_protected")
        var password_protected: Boolean? = null,

        @c_2("is_private")
        var is_private: Boolean? = null
    )

    data class User(
        @c_2("id")
        var id: String? = null,

        @c_2("name")
        var name: String? = null,

        @c_2("email")
        var email: String? = null,

        @c_2("phone")
        var phone: String? = null
    )
}
