/*
 * Defers a uri upload until a custom-info string arrives: the StringCallback stores every argument
 * and, in onResult, passes them with that string to FileImportInteractorImpl.dispatchUploadUri.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;

import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

import app.chat.settings.StringCallback;
import chat.ChatInfo;

/**
 * Holds every argument of a uri upload so it can continue once the custom info is delivered. All
 * fields are final and set only in the constructor.
 */
public final class FileShareCallback implements StringCallback {
    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String requestId;
    public final Folder folder;
    public final Uri uri;
    public final String name;
    public final boolean suppressFeed;
    public final Callback callback;
    /**
     * A raw AtomicReference kept as the very instance the caller passed, so the caller and the
     * upload dispatch share one mutable holder.
     */
    public final AtomicReference resp;

    public FileShareCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo,
            String requestId, Folder folder, Uri uri, String name,
            boolean suppressFeed, Callback callback, AtomicReference resp) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.requestId = requestId;
        this.folder = folder;
        this.uri = uri;
        this.name = name;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
        this.resp = resp;
    }

    @Override
    public void onResult(String customInfo) {
        // customInfo is appended last; each other argument is the value captured at construction,
        // and nothing here checks any of them for null.
        FileImportInteractorImpl.dispatchUploadUri(interactor, chatInfo, requestId, folder, uri, name, suppressFeed, callback, resp, customInfo);
    }
}
