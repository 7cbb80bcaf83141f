package response;

import com.google.gson.annotations.SerializedName;

/**
 * The Zoom user's recording settings: which recording kinds are allowed and the automatic
 * recording mode ("local", "cloud" or "none", the values sent as "auto_recording").
 */
public class RecordingState {
    @SerializedName("local_recording")
    private boolean localRecording;

    @SerializedName("cloud_recording")
    private boolean cloudRecording;

    @SerializedName("auto_recording")
    private String autoRecordMode;

    public boolean isLocalRecordingAllowed() {
        return localRecording;
    }

    public boolean isCloudRecordingAllowed() {
        return cloudRecording;
    }

    /** Whether local recording is allowed, under its other name. */
    public boolean isLocalRecording() {
        return localRecording;
    }

    /** Whether cloud recording is allowed, under its other name. */
    public boolean isCloudRecording() {
        return cloudRecording;
    }

    public String getAutoRecordMode() {
        return autoRecordMode;
    }
}
