/*
 * Stores the arguments of a URL-file creation, including a shared AtomicReference, and hands them
 * on once a string result comes back. When onResult fires, every stored field and the customInfo
 * it receives go to the static FileImportInteractorImpl.dispatchCreateUrlFile in constructor
 * order, with customInfo last.
 */
package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

public final class AttachmentCallback implements StringCallback {

    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String requestId;
    public final Folder folder;
    public final String url;
    public final String name;
    public final boolean suppressFeed;
    public final Callback callback;
    /**
     * Raw AtomicReference that is passed on as it is; whoever built this callback can read what
     * dispatchCreateUrlFile stores there.
     */
    public final AtomicReference resp;

    public AttachmentCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo, String requestId, Folder folder, String url, String name, boolean suppressFeed, Callback callback, AtomicReference resp) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.requestId = requestId;
        this.folder = folder;
        this.url = url;
        this.name = name;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
        this.resp = resp;
    }

    @Override
    public final void onResult(String customInfo) {
        FileImportInteractorImpl.dispatchCreateUrlFile(interactor, chatInfo, requestId, folder, url, name, suppressFeed, callback, resp, customInfo);
    }
}
