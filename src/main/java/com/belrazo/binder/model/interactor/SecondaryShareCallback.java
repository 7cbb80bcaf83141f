package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

import app.chat.settings.StringCallback;
import chat.ChatInfo;

/**
 * Holds every argument of a resource-file upload, including the extra string, so it can continue
 * once a binder id is delivered. All fields are final.
 */
public final class SecondaryShareCallback implements StringCallback {
    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String filePath;
    public final Folder folder;
    public final String fileName;
    public final String extra;
    public final boolean flag;
    public final Callback callback;
    public final AtomicReference reference;

    public SecondaryShareCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo,
            String filePath, Folder folder, String fileName, String extra,
            boolean flag,Callback callback, AtomicReference reference) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.filePath = filePath;
        this.folder = folder;
        this.fileName = fileName;
        this.extra = extra;
        this.flag = flag;
        this.callback = callback;
        this.reference = reference;
    }

    @Override
    public void onResult(String binderId) {
        FileImportInteractorImpl.dispatchUploadResourceFile(interactor, chatInfo, filePath, folder, fileName, extra, flag, callback, reference, binderId);
    }
}
