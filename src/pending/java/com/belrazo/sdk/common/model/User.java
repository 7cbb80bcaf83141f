package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import app.callback.ResultCallback;

/**
 * A user as the SDK hands it to the app.
 */
public interface User extends Parcelable {

    String getUniqueId();

    String getOrgId();

    String getEmail();

    boolean isMyself();

    /**
     * Hands the local path of the user's avatar to the callback, downloading it when needed.
     */
    void fetchAvatar(ResultCallback<String> callback);
}
