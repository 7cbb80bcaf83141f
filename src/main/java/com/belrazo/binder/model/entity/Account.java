/*
 * Wraps a user account record read through EntityBase getters, caching most fields in atomic
 * holders so each is read once and then reused. Org-level data comes from a GroupObject built
 * lazily from the org ID. readGroupObject asks the server for the org by account and, on success,
 * warms the domain, tags, group name, email and phone caches before calling back. queryStatus
 * sends a separate status request whose handler only reports success or the error code and
 * message. Logo URLs join the cached domain with a logo path taken from the group object.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import app.util.NameFormatter;
import apimodel.ApiRequest;
import apimodel.ApiResponse;

/**
 * Represents an user account
 */
public class Account extends EntityBase {

    public enum AccountStatus {
        LOGGED_IN, LOGGED_OUT
    }

    /**
     * String caches start as null and numeric caches as -1 until first read; a string cache
     * holding an empty value is read again on the next call.
     */
    private AtomicReference<String> userIdCache = new AtomicReference<String>(null);
    private AtomicReference<String> orgIdCache = new AtomicReference<>(null);
    private AtomicReference<String> domainCache = new AtomicReference<>(null);
    private final AtomicReference<String> emailCache = new AtomicReference<>(null);;
    private final AtomicReference<String> phoneCache = new AtomicReference<>(null);;
    private AtomicReference<String> displayNameCache = new AtomicReference<>(null);
    private AtomicInteger userTypeCache = new AtomicInteger(-1);
    private AtomicReference<String> statusCache = new AtomicReference<>(null);
    private String tags;
    private AtomicReference<GroupObject> groupObjectCache = new AtomicReference<>(null);
    private final AtomicLong createdTimeCache = new AtomicLong(-1);
    public Account(String id) {
        super(id);
    }

    /**
     * Builds the group object from the org ID at that moment; later calls reuse it without looking
     * at the org ID again.
     */
    private void ensureGroupObject() {
        if (groupObjectCache.get() == null) {
            groupObjectCache.set(new GroupObject(client, getOrgId()));
        }
    }

    private void onQueryStatusResponse(final Callback<Void> callback, ApiResponse response, String requestId) {
        handleStatusResponse(response, callback);
    }

    private void handleOrgResponse(ApiResponse response, Callback<Void> callback) {
        if (response.isSuccess()) {

            ensureGroupObject();
            Log.d("AccountEntity", "parseAccountOrg: tags={}", groupObjectCache.get().getGroupTags());

            // Calling these getters fills their caches now so later callers skip the record
            // lookup; the returned values are discarded.
            getDomain();
            getTags();
            getGroupName();
            getEmail();
            getPhoneNumber();

            if (null != callback) {
                callback.onSuccess(null);
            }
        } else {
            // On failure the server's error code and message go to the callback, and no cache is
            // warmed.
            if (null != callback) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private void onReadOrgResponse(final Callback<Void> callback, ApiResponse response, String requestId) {
        handleOrgResponse(response, callback);
    }

    private void handleStatusResponse(ApiResponse response, Callback<Void> callback) {
        if (response.isSuccess()) {
            if (null != callback) {
                callback.onSuccess(null);
            }
        } else {
            if (null != callback) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Gets the org ID for this account.
     *
     * @return the org ID.
     */
    public String getOrgId() {
        // Empty counts as missing, so an empty org_id is looked up again on every call.
        if(TextUtils.isEmpty(orgIdCache.get())) {
            orgIdCache.set(getString("org_id"));
        }
        return orgIdCache.get();
    }

    /**
     * Gets email address for this account.
     *
     * @return the email address.
     */
    public String getEmail() {
        if(TextUtils.isEmpty(emailCache.get())) {
            emailCache.set(getString("email"));
        }
        return emailCache.get();
    }

    /**
     * Gets the badge number of this account.
     *
     * @return the badge number.
     */
    public int getBadgeNum() {
        return getInt("badge_num");
    }

    public boolean isCurrentUser() {
        // True when the user ID in the current profile settings matches this account's;
        // TextUtils.equals also treats two nulls as equal.
        return TextUtils.equals(MyProfileInteractorImpl.getInstance().getSettings().getUserId(), getUserId());
    }

    /**
     * Gets the URL of the org's main color square logo.
     *
     * @return the url, or null if the domain or logo path is missing.
     */
    public String getHomeUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String logoPath = groupObjectCache.get().getMainColorSquareLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(logoPath)) {
            return String.format("https://%s/%s", domain, logoPath);
        }

        return null;
    }

    /**
     * Gets the tags value taken from the group object.
     *
     * @return the tag value.
     */
    public String getTags() {
        ensureGroupObject();
        // Held in a plain field rather than an atomic one, filled from the group's brand name or
        // name.
        if (TextUtils.isEmpty(tags)) {
            tags = groupObjectCache.get().getOrgConfigBrandNameOrName();
        }
        return tags;
    }

    /**
     * Gets the URL of the org's main color square logo, avoiding a double slash.
     *
     * @return the url, or null if the domain or logo path is missing.
     */
    public String getAbsoluteUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String logoPath = groupObjectCache.get().getMainColorSquareLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(logoPath)) {
            if (logoPath.startsWith("/")) {
                return String.format("https://%s%s", domain, logoPath);
            } else {
                return String.format("https://%s/%s", domain, logoPath);
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires the same concrete class and base equality, then also the same domain; hashCode
        // mixes the same two parts, so equal accounts hash alike.
        if (o == null
                || getClass() != o.getClass()
                || !super.equals(o)) {
            return false;
        }

        Account account = (Account) o;
        return Objects.equals(getDomain(), account.getDomain());
    }

    public long getCreatedTime() {
        // Negative means not yet read; a stored negative value makes every call read the record
        // again.
        if (createdTimeCache.get() < 0) {
            createdTimeCache.set(getLong2("created_time"));
        }
        return createdTimeCache.get();
    }

    /**
     * Gets domain for this account.
     *
     * @return the domain.
     */
    public String getDomain() {
        if(TextUtils.isEmpty(domainCache.get())) {
            domainCache.set(getString("domain"));
        }
        return domainCache.get();
    }

    public String getCreateTimeText() {
        // Formats in the default locale and time zone, so one instant can print differently per
        // device; a time of 0 gives "1970-01-01 00:00:00" only in UTC.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dates = new Date();
        dates.setTime(getCreatedTime());
        return formatter.format(dates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getDomain());
    }

    public GroupObject getGroupObject() {
        ensureGroupObject();
        return groupObjectCache.get();
    }

    public String getGroupObjectString() {
        ensureGroupObject();
        return NameFormatter.getFirstNameInitial(groupObjectCache.get());
    }

    /**
     * Get contact information for this account.
     *
     * @return the email, or the phone number if there is no email.
     */
    public String getContactInfo() {
        String contactInfo;
        // Falls back from email to phone; when both are empty it returns the phone value as read,
        // which may be empty or null.
        if (!TextUtils.isEmpty(contactInfo = getEmail())) {
            return contactInfo;
        }

        if (!TextUtils.isEmpty(contactInfo = getPhoneNumber())) {
            return contactInfo;
        }

        return contactInfo;
    }

    /**
     * Gets phone number for this account.
     *
     * @return the phone number.
     */
    public String getPhoneNumber() {
        if(TextUtils.isEmpty(phoneCache.get())) {
            phoneCache.set(getString("phone_number"));
        }
        return phoneCache.get();
    }

    public AccountStatus getStatus() {
        // Not cached; valueOf accepts only "LOGGED_IN" or "LOGGED_OUT" and throws
        // IllegalArgumentException for any other non-empty text.
        String status = getString("status");
        if (!TextUtils.isEmpty(status)) {
            return AccountStatus.valueOf(status);
        }
        return null;
    }

    /**
     * Gets the cached value taken from the group object's support email.
     *
     * @return the group value.
     */
    public String getGroupName() {
        ensureGroupObject();
        if(TextUtils.isEmpty(displayNameCache.get())) {
            displayNameCache.set(groupObjectCache.get().getSupportEmail());
        }
        return displayNameCache.get();
    }

    public String getUserId() {
        if(TextUtils.isEmpty(userIdCache.get())) {
            userIdCache.set(getString("user_id"));
        }
        return userIdCache.get();
    }

    public int getUserType() {
        // -1 marks unread; once a non-negative type is stored, later changes to user_type are not
        // seen.
        if (userTypeCache.get() < 0) {
            userTypeCache.set(getInt("user_type"));
        }
        return userTypeCache.get();
    }

    /**
     * Gets the URL of the org's main white rectangle logo.
     *
     * @return the url, or null if the domain or logo path is missing.
     */
    public String getOrgUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String logoPath = groupObjectCache.get().getMainWhiteRectangleLogo();
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(logoPath)) {
            return String.format("https://%s/%s", domain, logoPath);
        }

        return null;
    }

    /**
     * Compares the cached user type, in the same way isPrimaryUser checks for 0.
     */
    public boolean isExternalUser() {
        return getUserType() == 120;
    }

    public boolean isPrimaryUser() {
        return getUserType() == 0;
    }

    /**
     * Check account status.
     *
     * @param callback the callback used for network response.
     */
    public void queryStatus(final Callback<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");
        // Each call gets a fresh random request ID; the response handler ignores it and forwards
        // only the response.
        ApiRequest request = new ApiRequest("QUERY_ACCOUNT_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("account_id", getObjectId());
        // The lambda calls back into this account when the client answers; a null callback is
        // skipped by the handler.
        Account account = this;
        client.startRequestAsync(request, (r1, r2) -> account.onQueryStatusResponse(callback, r1, r2));
    }

    @Override
    public String toString() {
        // Reports the id, object ID and formatted created time, so printing may read created_time
        // from the record.
        return "EntityBase{" +
                "mId='" + id + '\'' +
                ", mObjectId='" + objectId + '\'' +
                ", createTime='" + getCreateTimeText() + '\'' +
                '}';
    }

    public void readGroupObject(final Callback<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");
        ApiRequest request = new ApiRequest("READ_ORG_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("account_id", getObjectId());
        Account account = this;
        // Sent through the SDK instance rather than the entity's client; handleOrgResponse
        // processes the answer.
        SdkManager.getSdk().startRequestAsync(request, (r1, r2) -> account.onReadOrgResponse(callback, r1, r2));
    }
}
