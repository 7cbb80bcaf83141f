/*
 * Presents a User2 entity as the SDK's User model. The constructor copies ids, names, email, title
 * and two flags from the entity once. Equality, hashing and parcelling use the wrapped entity, and
 * a parcel carries only its id and object id. fetchAvatar is the only method that does more than
 * return a stored value, choosing between a local avatar and a remote lookup.
 */
package com.belrazo.mepsdk.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.binder.support.AvatarFetcher;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import app.callback.ResultCallback;

public class UserContactAdapter implements User {

    private final String uniqueId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String title;
    private final String orgId;
    private final boolean online;
    private final boolean myself;
    private final User2 binder;
    private long version;
    private static final String TAG = "k";
    /**
     * Holds the result of the last local avatar lookup; only fetchAvatar writes it.
     */
    private String avatarUrl;

    public UserContactAdapter(User2 user) {
        this.version = user.getRevision();
        this.binder = user;
        this.uniqueId = user.getUniqueId();
        this.orgId = user.getUserGroupId();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.myself = user.isMyself2();
        this.email = user.getEmail();
        this.title = user.getTitle();
        // online takes the entity's pending flag.
        this.online = user.isPending();

    }

    @Override
    public String getOrgId() {
        return this.orgId;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    public User2 getBinder() {
        return binder;
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance of a subclass is never equal to this one.
        if (o == null || getClass() != o.getClass()) return false;

        UserContactAdapter that = (UserContactAdapter) o;

        return binder.equals(that.binder);
    }

    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public int hashCode() {
        // Matches equals, since both use only the wrapped entity.
        return binder.hashCode();
    }

    @Override
    public void fetchAvatar(ResultCallback<String> resultCallback) {
        // A non-empty local avatar is passed back synchronously on the calling thread. Otherwise
        // the lookup goes through fetchAvatar using the object id and the id. avatarUrl is
        // overwritten on every call.
        avatarUrl = AvatarHelper.getAvatar(binder);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            resultCallback.onResult(avatarUrl);
        } else {
            Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
            // Here the callback is answered by AvatarFetcher rather than within this call.
            AvatarFetcher.fetchAvatar(binder.getObjectId(), binder.getId(), resultCallback);
        }
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order CREATOR reads them back: id first, then object id.
        dest.writeString(binder.getId());
        dest.writeString(binder.getObjectId());
    }

    public static final Parcelable.Creator<UserContactAdapter> CREATOR = new Parcelable.Creator<UserContactAdapter>() {
        @Override
        public UserContactAdapter createFromParcel(Parcel source) {
            // The new entity has only id and object id set, so the names, email and flags the
            // constructor copies are whatever User2 returns in that state.
            String id = source.readString();
            String objectId = source.readString();
            User2 u = new User2();
            u.setId(id);
            u.setObjectId(objectId);
            return new UserContactAdapter(u);
        }

        @Override
        public UserContactAdapter[] newArray(int size) {
            return new UserContactAdapter[size];
        }
    };
}
