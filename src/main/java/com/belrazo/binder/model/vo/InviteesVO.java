/*
 * Holds seven lists of invitee identifiers plus a map from a string key to a list of unique ids,
 * and carries them across a Parcel. Setters store the given references and getters return them as
 * they are. writeToParcel and the Parcel constructor use one fixed field order, so a field added
 * or moved in one must be changed the same way in the other. Null and empty lists both count as
 * nobody for isEmpty.
 */
package com.belrazo.binder.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The people asked into a binder or meet: by user id, email, unique id (per org too), team, group,
 * org or phone number.
 */
public class InviteesVO implements Parcelable {
    public static final String KEY = "invitees";

    private List<String> userIds;
    private List<String> emails;
    private List<String> uniqueIds;
    private List<String> teamIds;
    private List<String> groupIds;
    private List<String> orgIds;
    private List<String> phoneNumbers;
    private Map<String, List<String>> crossOrgUniqueIds;

    public InviteesVO() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a null list comes back null, as Android's
     * string-list reading does.
     */
    protected InviteesVO(Parcel in) {
        userIds = in.createStringArrayList();
        emails = in.createStringArrayList();
        uniqueIds = in.createStringArrayList();
        teamIds = in.createStringArrayList();
        groupIds = in.createStringArrayList();
        orgIds = in.createStringArrayList();
        phoneNumbers = in.createStringArrayList();
        // A count of -1 means the map was null, so it stays null. A count of 0 gives an empty map,
        // so null and empty survive the round trip as distinct values.
        int orgs = in.readInt();
        if (orgs >= 0) {
            crossOrgUniqueIds = new HashMap<>();
            // Each entry is a key string followed by its list, matching the write loop.
            for (int i = 0; i < orgs; i++) {
                crossOrgUniqueIds.put(in.readString(), in.createStringArrayList());
            }
        }
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    public List<String> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    public List<String> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<String> teamIds) {
        this.teamIds = teamIds;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    public List<String> getPhoneNums() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public Map<String, List<String>> getCrossOrgUniqueIds() {
        return crossOrgUniqueIds;
    }

    public void setCrossOrgUniqueIds(Map<String, List<String>> crossOrgUniqueIds) {
        this.crossOrgUniqueIds = crossOrgUniqueIds;
    }

    /** Whether nobody is invited. */
    public boolean isEmpty() {
        return empty(userIds) && empty(emails) && empty(uniqueIds) && empty(teamIds) && empty(groupIds)
                && empty(orgIds) && empty(phoneNumbers) && (crossOrgUniqueIds == null || crossOrgUniqueIds.isEmpty());
    }

    /**
     * Null and empty lists are treated alike.
     */
    private static boolean empty(List<String> list) {
        return list == null || list.isEmpty();
    }

    @Override
    public int describeContents() {
        // Nothing in this object holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(userIds);
        dest.writeStringList(emails);
        dest.writeStringList(uniqueIds);
        dest.writeStringList(teamIds);
        dest.writeStringList(groupIds);
        dest.writeStringList(orgIds);
        dest.writeStringList(phoneNumbers);
        if (crossOrgUniqueIds == null) {
            // -1 marks a null map for the reading constructor.
            dest.writeInt(-1);
        } else {
            dest.writeInt(crossOrgUniqueIds.size());
            for (Map.Entry<String, List<String>> entry : crossOrgUniqueIds.entrySet()) {
                dest.writeString(entry.getKey());
                // A null list value is written as an empty list, so after the round trip it reads
                // as empty, not null.
                dest.writeStringList(entry.getValue() != null ? entry.getValue() : new ArrayList<>());
            }
        }
    }

    /**
     * Android uses this creator to rebuild the object from a Parcel and to make typed arrays.
     */
    public static final Creator<InviteesVO> CREATOR = new Creator<InviteesVO>() {
        @Override
        public InviteesVO createFromParcel(Parcel in) {
            return new InviteesVO(in);
        }

        @Override
        public InviteesVO[] newArray(int size) {
            return new InviteesVO[size];
        }
    };
}
