package com.belrazo.mepsdk.token;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Body of the client-token request (GET /v1/oauth2/client_tokens?service=...): the tokens the
 * user has granted for an outside meeting service. Filled from JSON by Gson.
 */
public class ClientToken {
    private List<ZoomClientToken> tokens;

    public List<ZoomClientToken> getTokens() {
        return tokens;
    }

    /**
     * One granted token. token is its auth id (what the revoke call takes), credential the account
     * shown to the user, ownerName the account owner's name, timestamp when it was granted. It
     * travels in fragment arguments under "client_token".
     */
    public static class ZoomClientToken implements Parcelable {
        private String token;
        private String credential;
        private String ownerName;
        private long timestamp;
        private boolean valid;

        public ZoomClientToken() {
        }

        protected ZoomClientToken(Parcel in) {
            token = in.readString();
            credential = in.readString();
            ownerName = in.readString();
            timestamp = in.readLong();
            valid = in.readInt() != 0;
        }

        public String getToken() {
            return token;
        }

        public String getCredential() {
            return credential;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isValid() {
            return valid;
        }

        public static final Creator<ZoomClientToken> CREATOR = new Creator<ZoomClientToken>() {
            @Override
            public ZoomClientToken createFromParcel(Parcel in) {
                return new ZoomClientToken(in);
            }

            @Override
            public ZoomClientToken[] newArray(int size) {
                return new ZoomClientToken[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(token);
            dest.writeString(credential);
            dest.writeString(ownerName);
            dest.writeLong(timestamp);
            dest.writeInt(valid ? 1 : 0);
        }
    }
}
