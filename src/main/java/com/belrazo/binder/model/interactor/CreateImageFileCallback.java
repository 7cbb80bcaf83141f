package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

import chat.ChatInfo;
import app.chat.settings.StringCallback;

/**
 * Holds the arguments of createImageFile2 until an asynchronous string result arrives, then
 * resumes through continueCreateImageFile2. resp is passed on as the same object, so the
 * creator of this callback and the continuation share it.
 */
public final class CreateImageFileCallback implements StringCallback {
    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String requestId;
    public final Folder folder;
    public final String path;
    public final String name;
    public final long width;
    public final long height;
    public final String thumbPath;
    public final String originalPath;
    public final boolean suppressFeed;
    public final Callback callback;
    public final AtomicReference resp;

    public CreateImageFileCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo, String requestId, Folder folder, String path, String name, long width, long height, String thumbPath, String originalPath, boolean suppressFeed, Callback callback, AtomicReference resp) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.requestId = requestId;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.thumbPath = thumbPath;
        this.originalPath = originalPath;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
        this.resp = resp;
    }

    @Override
    public final void onResult(String customInfo) {
        // The received string is passed last, after resp.
        FileImportInteractorImpl.continueCreateImageFile2(this.interactor, this.chatInfo, this.requestId, this.folder, this.path, this.name, this.width, this.height, this.thumbPath, this.originalPath, this.suppressFeed, this.callback, this.resp, customInfo);
    }
}
