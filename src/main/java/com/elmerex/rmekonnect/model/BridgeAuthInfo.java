/*
 * Holds authentication values that Gson fills from JSON keys given by SerializedName, and lets
 * them pass between Android components as a Parcelable. writeToParcel writes the five strings in a
 * fixed order, and the protected constructor, reached through CREATOR, reads them back in that
 * same order.
 */
package com.elmerex.rmekonnect.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * @description auth parse information
 */
public class BridgeAuthInfo implements Parcelable {
    /**
     * The JSON key is access_token, while notificationToken keeps camel case, so each key must
     * match the server exactly.
     */
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("name")
    private String name;
    @SerializedName("greet")
    private String greet;
    @SerializedName("notificationToken")
    private String notificationToken;
    @SerializedName("classification")
    private String classification;

    /**
     * The read order must mirror writeToParcel. Because every field is a String, a mismatch would
     * not fail; it would silently swap values.
     */
    protected BridgeAuthInfo(Parcel in) {
        accessToken = in.readString();
        name = in.readString();
        greet = in.readString();
        notificationToken = in.readString();
        classification = in.readString();
    }

    public static final Creator<BridgeAuthInfo> CREATOR = new Creator<BridgeAuthInfo>() {
        @Override
        public BridgeAuthInfo createFromParcel(Parcel in) {
            return new BridgeAuthInfo(in);
        }

        @Override
        public BridgeAuthInfo[] newArray(int size) {
            return new BridgeAuthInfo[size];
        }
    };

    public String getAccessToken() {
        return accessToken;
    }

    public String getClassification() {
        return classification;
    }

    public String getGreet() {
        return greet;
    }

    public String getName() {
        return name;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeString(name);
        dest.writeString(greet);
        dest.writeString(notificationToken);
        dest.writeString(classification);
    }
}
