/*
 * Defers a resource-file upload from a path until a custom-info string arrives; onResult forwards
 * the stored arguments and that string to FileImportInteractorImpl.dispatchUploadResourceFile.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

import app.chat.settings.StringCallback;
import chat.ChatInfo;

/**
 * Holds every argument of a resource-file upload, including the name, so it can continue
 * once the custom info is delivered. All fields are final.
 */
public final class SecondaryShareCallback implements StringCallback {
    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String requestId;
    public final Folder folder;
    public final String path;
    public final String name;
    public final boolean suppressFeed;
    public final Callback callback;
    /**
     * The caller's AtomicReference instance itself, so any value the dispatch or the caller puts
     * in it is seen by both.
     */
    public final AtomicReference resp;

    public SecondaryShareCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo,
            String requestId, Folder folder, String path, String name,
            boolean suppressFeed,Callback callback, AtomicReference resp) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.requestId = requestId;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
        this.resp = resp;
    }

    @Override
    public void onResult(String customInfo) {
        // customInfo goes last and all other arguments are fixed at construction, so repeated
        // onResult calls resend the same upload arguments with whatever string each call supplies.
        FileImportInteractorImpl.dispatchUploadResourceFile(interactor, chatInfo, requestId, folder, path, name, suppressFeed, callback, resp, customInfo);
    }
}
