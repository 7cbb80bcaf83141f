/*
 * Parcelable value object for the sign-on options, with all fields final and set by one
 * constructor. internalSso is not stored on its own: the constructor copies ssoUrl into it. The
 * parcel carries only the five constructor values, so a round trip rebuilds internalSso from
 * ssoUrl.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The org's single sign-on options (its identity providers): the first option is the internal
 * users' sign-on, the second the clients'. Empty when none is configured.
 */
public class SsoOption implements Parcelable {
    public final String ssoTitle;
    public final String ssoUrl;
    public final String internalSso;
    public final String clientSsoTitle;
    public final String clientSso;
    public final long lastSyncTime;

    /**
     * The no-argument form gives null strings and a zero sync time.
     */
    public SsoOption() {
        this(null, null, null, null, 0);
    }

    public SsoOption(String ssoTitle, String ssoUrl, String clientSsoTitle, String clientSso, long lastSyncTime) {
        this.ssoTitle = ssoTitle;
        this.ssoUrl = ssoUrl;
        this.internalSso = ssoUrl;
        this.clientSsoTitle = clientSsoTitle;
        this.clientSso = clientSso;
        this.lastSyncTime = lastSyncTime;
    }

    protected SsoOption(Parcel in) {
        // Reads in the order writeToParcel writes: title, URL, client title, client URL, then
        // time; the two methods must change together.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssoTitle);
        dest.writeString(ssoUrl);
        dest.writeString(clientSsoTitle);
        dest.writeString(clientSso);
        dest.writeLong(lastSyncTime);
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(Parcel in) {
            return new SsoOption(in);
        }

        @Override
        public SsoOption[] newArray(int size) {
            return new SsoOption[size];
        }
    };

    @Override
    public String toString() {
        return "SsoOption{ssoTitle=" + ssoTitle + ", ssoUrl=" + ssoUrl + ", clientSsoTitle=" + clientSsoTitle
                + ", clientSso=" + clientSso + ", lastSyncTime=" + lastSyncTime + "}";
    }
}
