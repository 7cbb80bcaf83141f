/*
 * Models a Gson-serialized request body: a top-level object with two Long timing fields, one
 * Session of string keys and Boolean switches, a host, and a mutable participant list. The host
 * and the participants share the nested User2 shape.
 */
package com.belrazo.mepsdk.meeting

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so an empty request can be built and filled in by assignment. Nested
 * objects stay null until set. Properties carry their JSON names in @SerializedName.
 */
data class CreateMeetRequest(
    @SerializedName("duration")
    var duration: Long = 0,

    @SerializedName("schedule_window")
    var scheduleWindow: Long = 0,

    @SerializedName("session")
    var session: Session? = null,

    @SerializedName("host")
    var host: User2? = null,

    @SerializedName("participants")
    var participants: MutableList<User2>? = null
) {
    /**
     * Every switch is a nullable Boolean, so a value never assigned stays null rather than false.
     * By default Gson leaves null fields out of its JSON.
     */
    data class Session(
        @SerializedName(value = "board_id")
        var boardId: String? = null,

        @SerializedName("session_key")
        var sessionKey: String? = null,

        @SerializedName("auto_recording")
        var autoRecording: Boolean? = null,

        @SerializedName("mute_upon_entry")
        var muteUponEntry: Boolean? = null,

        @SerializedName("participant_video_on")
        var participantVideoOn: Boolean? = null,

        @SerializedName("host_video_on")
        var hostVideoOn: Boolean? = null,

        @SerializedName("enable_waiting_room")
        var enableWaitingRoom: Boolean? = null,

        @SerializedName("password_protected")
        var isPasswordProtected: Boolean? = null,

        @SerializedName("is_private")
        var isPrivate: Boolean? = null
    )

    /**
     * One shape serves both the host and each participant, and any of its four strings may be
     * null.
     */
    data class User2(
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
