package response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the Zoom meeting creation: the result code and the meeting made.
 */
public class ZoomMeetingResponse {
    @SerializedName("code")
    private String code;

    private Meeting meeting;

    public String getCode() {
        return code;
    }

    /** The result code under its other name. */
    public String getResult() {
        return code;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    /** The meeting made: where to join and start it, its subject, its id and the invitation text. */
    public static class Meeting {
        private String joinUrl;
        private String startUrl;
        private String subject;
        private String roomId;
        private String invitation;

        public String getJoinUrl() {
            return joinUrl;
        }

        public String getStartUrl() {
            return startUrl;
        }

        public String getSubject() {
            return subject;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getInvitation() {
            return invitation;
        }
    }
}
