package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

import chat.ChatInfo;
import app.chat.settings.StringCallback;

/**
 * Holds the arguments of createImageFile2 until an asynchronous string result arrives, then
 * resumes through continueCreateImageFile2. responseRef is passed on as the same object, so the
 * creator of this callback and the continuation share it.
 */
public final class CreateImageFileCallback implements StringCallback {
    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String name;
    public final Folder folder;
    public final String imageName;
    public final String imagePath;
    public final long width;
    public final long height;
    public final String mimeType;
    public final String key;
    public final boolean forEvent;
    public final Callback callback;
    public final AtomicReference responseRef;

    public CreateImageFileCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo, String name, Folder folder, String imageName, String imagePath, long width, long height, String mimeType, String key, boolean forEvent, Callback callback, AtomicReference responseRef) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.name = name;
        this.folder = folder;
        this.imageName = imageName;
        this.imagePath = imagePath;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
        this.key = key;
        this.forEvent = forEvent;
        this.callback = callback;
        this.responseRef = responseRef;
    }

    @Override
    public final void onResult(String str) {
        // The received string is passed last, after responseRef.
        FileImportInteractorImpl.continueCreateImageFile2(this.interactor, this.chatInfo, this.name, this.folder, this.imageName, this.imagePath, this.width, this.height, this.mimeType, this.key, this.forEvent, this.callback, this.responseRef, str);
    }
}
