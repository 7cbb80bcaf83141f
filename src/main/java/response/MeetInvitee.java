package response;

import com.google.gson.annotations.SerializedName;

/**
 * One invitee sent with a Zoom meeting in "meeting_invitees".
 */
public class MeetInvitee {
    @SerializedName("email")
    private String email;

    public MeetInvitee(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
