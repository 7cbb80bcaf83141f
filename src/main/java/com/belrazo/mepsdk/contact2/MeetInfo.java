/*
 * Holds meeting settings as plain fields with getters and setters, and passes them between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must agree field for field
 * and in one fixed order: strings as strings, dates as epoch milliseconds, booleans as 0/1 ints
 * and viewMode as an int. The no-argument constructor starts from the field initializers: waiting
 * room on, "SERVICE_DEFAULT" service type, "none" recording mode and view mode 1.
 */
package com.belrazo.mepsdk.contact2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MeetInfo implements Parcelable {
    /**
     * Required by the Parcelable contract; the framework looks up this static CREATOR field to
     * rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<MeetInfo> CREATOR = new Parcelable.Creator<MeetInfo>() {
        @Override
        public MeetInfo createFromParcel(Parcel in) {
            return new MeetInfo(in);
        }

        @Override
        public MeetInfo[] newArray(int size) {
            return new MeetInfo[size];
        }
    };
    private String title;
    private String meetingName;
    private String hostName;
    private String hostEmail;
    private Date startDate;
    private Date endDate;
    private boolean recurring;
    private boolean joinBeforeHost;
    private String description;
    private boolean recordingEnabled;
    private boolean chatEnabled;
    private boolean screenSharingEnabled;
    private boolean waitingRoomEnabled = true;
    private String serviceType = "SERVICE_DEFAULT";
    private String joinUrl = null;
    private String subject = null;
    private String roomId = null;
    private String recordingMode = "none";
    private boolean isPrivate;
    private boolean password;
    private int viewMode = 1;
    private long meetingId;
    private String ownerName;
    /**
     * Reads values back in exactly the order writeToParcel writes them, so inserting or reordering
     * a value on one side shifts every later read. Values read here replace the initializers.
     * Fields it does not read (title, isPrivate, password, meetingId, ownerName, newMeet) keep
     * their initial values.
     */
    public MeetInfo(Parcel in) {
        meetingName = in.readString();
        hostName = in.readString();
        hostEmail = in.readString();
        // Dates come back as new Date objects built from the stored millisecond values.
        startDate = new Date(in.readLong());
        endDate = new Date(in.readLong());
        // Any non-zero int reads as true, matching the 1/0 written for booleans.
        recurring = in.readInt() != 0;
        joinBeforeHost = in.readInt() != 0;
        description = in.readString();
        recordingEnabled = in.readInt() != 0;
        chatEnabled = in.readInt() != 0;
        screenSharingEnabled = in.readInt() != 0;
        waitingRoomEnabled = in.readInt() != 0;
        serviceType = in.readString();
        joinUrl = in.readString();
        subject = in.readString();
        roomId = in.readString();
        recordingMode = in.readString();
        viewMode = in.readInt();
    }

    /**
     * Leaves startDate and endDate null, so both setters must run before the object is written to
     * a parcel.
     */
    public MeetInfo() {
    }

    public void setStartDate(Date date) {
        startDate = date;
    }

    public void setJoinBeforeHost(boolean val) {
        joinBeforeHost = val;
    }

    public String getDescription() {
        return description;
    }

    public void setHostEmail(String val) {
        hostEmail = val;
    }

    public void setScreenSharingEnabled(boolean val) {
        screenSharingEnabled = val;
    }

    public String getHostEmail() {
        return hostEmail;
    }

    public void setTitle(String val) {
        title = val;
    }

    public void setRecordingEnabled(boolean val) {
        recordingEnabled = val;
    }

    public long getMeetingId() {
        return meetingId;
    }

    public void setMeetingName(String name) {
        this.meetingName = name;
    }

    public void setChatEnabled(boolean val) {
        chatEnabled = val;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setRecordingMode(String val) {
        recordingMode = val;
    }

    public void setPassword(boolean val) {
        password = val;
    }

    public String getTitle() {
        return title;
    }

    public void setSubject(String val) {
        subject = val;
    }

    public void setPrivate(boolean val) {
        isPrivate = val;
    }

    /**
     * Builds a readable title: each underscore becomes a space and each slash becomes " - ". For
     * example, "Team_Sync/Q3" gives "Team Sync - Q3". A null title returns null.
     */
    public String getDisplayTitle() {
        String res = title;
        if (res != null) {
            res = res.replace("_", " ");
            res = res.replace("/", " - ");
        }
        return res;
    }

    public String getHostName() {
        return hostName;
    }

    public String getRecordingMode() {
        return recordingMode;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setWaitingRoomEnabled(boolean val) {
        waitingRoomEnabled = val;
    }

    public String getSubject() {
        return subject;
    }

    public void setServiceType(String val) {
        serviceType = val;
    }

    public String getMeetingName() {
        return meetingName;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setOwnerName(String val) {
        ownerName = val;
    }

    public void setViewMode(int val) {
        viewMode = val;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setMeetingId(long val) {
        meetingId = val;
    }

    public void setJoinUrl(String val) {
        joinUrl = val;
    }

    public int getViewMode() {
        return viewMode;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setHostName(String val) {
        hostName = val;
    }

    public String getJoinUrl() {
        return joinUrl;
    }

    public boolean isJoinBeforeHost() {
        return joinBeforeHost;
    }

    public boolean isScreenSharingEnabled() {
        return screenSharingEnabled;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isPassword() {
        return password;
    }

    public void setEndDate(Date date) {
        endDate = date;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setRecurring(boolean val) {
        recurring = val;
    }

    public boolean isWaitingRoomEnabled() {
        return waitingRoomEnabled;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public String toString() {
        // Lists only the privacy, password and waiting-room flags.
        return "MeetInfo{" +
                "mIsPrivate=" + isPrivate +
                ", mIsPassword=" + password +
                ", mIsWaitingRoomEnabled=" + waitingRoomEnabled +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(meetingName);
        dest.writeString(hostName);
        dest.writeString(hostEmail);
        // getTime is called on both dates directly, so a null date throws NullPointerException
        // here instead of writing a value.
        dest.writeLong(startDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeInt(recurring ? 1 : 0);
        dest.writeInt(joinBeforeHost ? 1 : 0);
        dest.writeString(description);
        dest.writeInt(recordingEnabled ? 1 : 0);
        dest.writeInt(chatEnabled ? 1 : 0);
        dest.writeInt(screenSharingEnabled ? 1 : 0);
        dest.writeInt(waitingRoomEnabled ? 1 : 0);
        dest.writeString(serviceType);
        dest.writeString(joinUrl);
        dest.writeString(subject);
        dest.writeString(roomId);
        dest.writeString(recordingMode);
        dest.writeInt(viewMode);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public void setDescription(String val) {
        description = val;
    }

    /** Set on settings made for a meet that is being scheduled (not yet saved). */
    private boolean newMeet;

    public void setNewMeet(boolean val) {
        newMeet = val;
    }

    public boolean isNewMeet() {
        return newMeet;
    }
}
