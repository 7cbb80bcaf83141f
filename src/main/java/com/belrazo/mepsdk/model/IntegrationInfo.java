package com.belrazo.mepsdk.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.util.Objects;

/**
 * The credentials of one e-sign integration (auth id, account, base URI and the user they belong
 * to). They are stored as JSON in the user's "moxo_docusign" tag and carried in a transaction's
 * e-sign data; Gson writes them under the same keys that the JSON constructor reads. A missing key
 * reads as an empty string.
 */
public class IntegrationInfo {
    @SerializedName("auth_id")
    private String authId;
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("base_uri")
    private String baseUri;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("creator_user_id")
    private String creatorUserId;
    @SerializedName("email")
    private String email;
    @SerializedName("user_name")
    private String userName;

    public IntegrationInfo(String authId, String accountId, String baseUri, String userId) {
        this.authId = authId;
        this.accountId = accountId;
        this.baseUri = baseUri;
        this.userId = userId;
    }

    public IntegrationInfo(JSONObject json) {
        this(json.optString("auth_id"), json.optString("account_id"), json.optString("base_uri"),
                json.optString("user_id"));
        creatorUserId = json.optString("creator_user_id");
        email = json.optString("email");
        userName = json.optString("user_name");
    }

    public String getAuthId() {
        return authId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public String getUserId() {
        return userId;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public String getEmail() {
        return email;
    }

    public String getUserName() {
        return userName;
    }

    /** Two credentials are the same when auth id, account, base URI and user all match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntegrationInfo)) {
            return false;
        }
        IntegrationInfo other = (IntegrationInfo) o;
        return Objects.equals(authId, other.authId) && Objects.equals(accountId, other.accountId)
                && Objects.equals(baseUri, other.baseUri) && Objects.equals(userId, other.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(authId, accountId, baseUri, userId);
    }

    @NonNull
    @Override
    public String toString() {
        return "IntegrationInfo{accountId='" + accountId + "', baseUri='" + baseUri + "', userId='"
                + userId + "'}";
    }
}
