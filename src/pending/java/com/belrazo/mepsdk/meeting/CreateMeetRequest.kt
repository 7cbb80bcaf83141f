package com.belrazo.mepsdk.meeting

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so an empty request can be built and filled in by assignment. Nested
 * objects stay null until set.
 */
data class CreateMeetRequest(
    @SerializedName("duration")
    var duration: Long = 0,

    @SerializedName("schedule_window")
    var schedule_window: Long = 0,

    @SerializedName("session")
    var session: Session? = null,

    @SerializedName("host")
    var host: User? = null,

    @SerializedName("participants")
    var participants: List<User>? = null
) {
    /**
     * The flags are nullable Booleans, so null leaves an option unset, which is different from an
     * explicit false.
     */
    data class Session(
        @SerializedName(value = "board_id")
        var board_id: String? = null,

        @SerializedName("session_key")
        var session_key: String? = null,

        @SerializedName("auto_recording")
        var auto_recording: Boolean? = null,

        @SerializedName("mute_upon_entry")
        var mute_upon_entry: Boolean? = null,

        @SerializedName("participant_video_on")
        var participant_video_on: Boolean? = null,

        @SerializedName("host_video_on")
        var host_video_on: Boolean? = null,

        @SerializedName("enable_waiting_room")
        var enable_waiting_room: Boolean? = null,

        @SerializedName("password_protected")
        var password_protected: Boolean? = null,

        @SerializedName("is_private")
        var is_private: Boolean? = null
    )

    data class User(
        @SerializedName("id")
        var id: String? = null,

        @SerializedName("name")
        var name: String? = null,

        @SerializedName("email")
        var email: String? = null,

        @SerializedName("phone")
        var phone: String? = null
    )
}
