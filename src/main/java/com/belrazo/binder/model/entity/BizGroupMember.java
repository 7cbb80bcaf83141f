/*
 * Wraps a business group member record on top of User2, reading its ACL, order number, status and
 * admin flag from stored values. getEmail falls back to defaultName when the stored email is
 * empty. Parcels carry only the object id and id.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import apimodel.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils2;

public class BizGroupMember extends User2 implements Parcelable {

    private String defaultName = "";

    @Deprecated
    public BizGroupMember() {
    }

    public BizGroupMember(String workspaceId, String id) {
        super(workspaceId, id);
    }

    @Override
    public String getEmail() {
        if (TextUtils.isEmpty(super.getEmail())) {
            return defaultName;
        }

        return super.getEmail();
    }

    /**
     * Parses the acl JSON into a UserRole; an empty or malformed value falls back to
     * UserRole.parse with null data.
     */
    public UserRole getAcl() {
        String json = getString("acl");
        if (!StringUtils2.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                return UserRole.parse(new ResponseData(jo), isInternal());
            } catch (JSONException ignored) {
                Log.e("BizGroupMember", "getACL failed");
            }
        }

        return UserRole.parse(null, isInternal());
    }


    /**
     * A missing order_number reads as Float.MAX_VALUE, larger than any finite order number.
     */
    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }

    public int getStatus() {
        return getInt("status");
    }

    public boolean isConfirmed() {
        return super.getInt("status") == 30;
    }

    public boolean isGroupAdmin() {
        return getBoolean("is_group_admin");
    }

    @Override
    public long getSequence() {
        return super.getLong2("sequence");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the object id before the id, and the Parcel constructor reads them back in that
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(id);
    }

    protected BizGroupMember(Parcel in) {
        setObjectId(in.readString());
        setId(in.readString());
    }

    public static final Parcelable.Creator<BizGroupMember> CREATOR = new Parcelable.Creator<BizGroupMember>() {
        @Override
        public BizGroupMember createFromParcel(Parcel source) {
            return new BizGroupMember(source);
        }

        @Override
        public BizGroupMember[] newArray(int size) {
            return new BizGroupMember[size];
        }
    };
}
