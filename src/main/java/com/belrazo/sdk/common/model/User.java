package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import app.callback.ResultCallback;

/**
 * A user as the SDK's public surface shows it (a meet's host or participant, a call's peer, a
 * chat member): its unique id, organisation, email, whether it is the signed-in user, and its
 * avatar, fetched on demand (the callback gets the avatar's local path).
 */
public interface User extends Parcelable {
    String getUniqueId();

    String getOrgId();

    String getEmail();

    boolean isMyself();

    void fetchAvatar(ResultCallback<String> callback);
}
