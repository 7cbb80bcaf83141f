package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

/**
 * A to-do of a chat as the SDK hands it to the app.
 */
public interface Todo extends Parcelable {
}
