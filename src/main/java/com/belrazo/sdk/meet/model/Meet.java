package com.belrazo.sdk.meet.model;

import android.os.Parcelable;

import com.belrazo.sdk.common.model.User;

/**
 * A meet as the SDK's public surface shows it (implemented by com.belrazo.mepsdk.meet.MeetItem).
 */
public interface Meet extends Parcelable {
    String getSessionKey();

    String getTopic();

    User getHost();

    boolean isStarted();
}
