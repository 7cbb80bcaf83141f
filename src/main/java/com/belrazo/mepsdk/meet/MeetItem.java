/*
 * Presents a UserBinder as the SDK's Meet model, copying most values out of the binder once in the
 * constructor. Only the binder defines identity: equals and hashCode compare it, and parcelling
 * writes just its id and object id. An item rebuilt from a parcel therefore wraps a binder that
 * holds only those two values. isMuteOnEntry, isAudioOnly and getBinder still read the live
 * binder, and limit and action are the fields with setters.
 */
package com.belrazo.mepsdk.meet;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

import stats.MeetStatistics;

import java.util.List;
import java.util.Objects;

public class MeetItem implements Meet {

    public static final Parcelable.Creator<MeetItem> CREATOR = new Parcelable.Creator<MeetItem>() {
        @Override
        public MeetItem createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(objectId);
            return new MeetItem(binder);
        }

        @Override
        public MeetItem[] newArray(int size) {
            return new MeetItem[size];
        }
    };

    private final String meetId;
    private final String topic;
    private final UserBinder binder;
    private final User host;
    private final boolean started;
    /**
     * Holds the binder's revision number.
     */
    private long startTime;
    private final boolean locked;
    private final boolean hasVideo;
    private final String sessionKey;
    private final String password;
    private final String ownerId;
    private final String ownerEmail;
    private final boolean recorded;
    private final boolean muted;
    private final long createdTime;
    private final long updatedTime;
    /**
     * Defaults to 10 until setLimit is called; it is not parcelled, so a rebuilt item is back at
     * 10.
     */
    private int limit = 10;
    private final long scheduledTime;
    private final long endedTime;
    private final int type;
    private final MeetStatistics config;
    private final boolean hasFeature;

    public MeetItem(UserBinder binder) {
        this.startTime = binder.getRevision();
        this.meetId = binder.getMeetSessionKey();
        this.topic = binder.getDisplayName();
        this.host = new UserContactAdapter(binder.getInnerBoard().getOwner());
        this.started = binder.isMeetStarted();
        this.createdTime = binder.getMeetStartTime();
        this.updatedTime = binder.getMeetEndTime();
        this.scheduledTime = binder.getScheduledStartTime();
        this.endedTime = binder.getScheduledEndTime();
        String ownerId = null;
        String ownerEmail = null;
        // With no record resource, both ownerId and ownerEmail stay null.
        Resource recordResource = binder.getRecordResource();
        if (recordResource != null) {
            ownerEmail = recordResource.getUrl();
            ownerId = recordResource.getFileBaseName();
        }
        this.ownerEmail = ownerEmail;
        this.locked = binder.isRecurringMeet();
        // True only when the RSVP status read with argument true equals 10.
        this.hasVideo = binder.getRsvpStatus(true) == 10;
        this.sessionKey = binder.getMeetAgenda();
        this.password = binder.getMeetUrl();
        this.ownerId = ownerId;
        this.recorded = binder.isPasswordProtected();
        this.muted = binder.isPrivate();
        this.type = binder.getVendorServiceType();
        // Statistics JSON is parsed only for an ended meet with a non-empty string; otherwise
        // config is null. Gson throws on malformed JSON, which would fail the constructor.
        if(binder.isMeetEnded()) {
            String meetStatistics = binder.getMeetStatistics();
            if(!TextUtils.isEmpty(meetStatistics)) {
                Gson gson = new Gson();
                this.config = gson.fromJson(meetStatistics, MeetStatistics.class);
            } else this.config = null;
        } else this.config = null;
        // Must follow the config assignment, since hasEnabledFeature reads it.
        this.hasFeature = hasEnabledFeature();
        this.binder = binder;
    }

    private boolean hasEnabledFeature() {
        // False whenever config is null, so a meet that has not ended never reports the feature.
        if(this.config != null && this.config.isEnabled()) {
            return true;
        } else
            return false;
    }

    @Override
    public String getSessionKey() {
        // Returns meetId, the binder's meet session key, not the sessionKey field, which holds the
        // agenda.
        return this.meetId;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality ignores all copied fields; two items built from equal binders match even if
        // they were copied at different times.
        if (o == null || getClass() != o.getClass()) return false;
        if (o instanceof MeetItem) {
            MeetItem meet = (MeetItem) o;
            return binder.equals(meet.binder);
        }
        return false;
    }

    @Override
    public String getTopic() {
        return this.topic;
    }

    @Override
    public int hashCode() {
        // Matches equals: both rest on the binder alone.
        return Objects.hash(binder);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getType() {
        return type;
    }

    public UserBinder getBinder() {
        return binder;
    }


    @Override
    public User getHost() {
        return this.host;
    }

    /**
     * Check session started or not
     */
    @Override
    public boolean isStarted() {
        return this.started;
    }

    public boolean isMuteOnEntry() {
        // Scans the binder's tags on every call; only the key API_mute_participants_upon_entry
        // with the value exactly "1" returns true, e.g. a value of "true" gives false.
        List<KeyValue> tagsList = binder.fetchTags();
        if (tagsList != null) {
            for (KeyValue kv : tagsList) {
                if (kv != null && "API_mute_participants_upon_entry".equals(kv.getKey()) && kv.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;

    }

    public boolean isAudioOnly() {
        return getBinder().isCallFlagged();
    }

    public boolean isVideoEnabled() {
        return hasVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id pair survives parcelling; every other field is recomputed by the constructor
        // in CREATOR.
        dest.writeString(binder.getId());
        dest.writeString(binder.getObjectId());
    }

    /** The action the chat asks the meet listener to take on this meet. */
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
