package response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the Zoom user call: the result code and the user's settings.
 */
public class MeetDataResponse {
    @SerializedName("code")
    private String code;

    @SerializedName("data")
    private Settings data;

    public String getCode() {
        return code;
    }

    public Settings getData() {
        return data;
    }

    /** The user's settings under their other name. */
    public Settings getSettings() {
        return data;
    }

    @Override
    public String toString() {
        return "MeetDataResponse{code=" + code + "}";
    }

    /** The user's settings; only the recording part is read. */
    public static class Settings {
        @SerializedName("recording")
        private RecordingState recordingState;

        public RecordingState getRecordingState() {
            return recordingState;
        }
    }
}
