package com.belrazo.binder.model.interactor;

import android.net.Uri;

import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

import app.chat.settings.StringCallback;
import chat.ChatInfo;

/**
 * Holds every argument of a uri upload so it can continue once a binder id is delivered. All
 * fields are final and set only in the constructor.
 */
public final class FileShareCallback implements StringCallback {
    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String filePath;
    public final Folder folder;
    public final Uri uri;
    public final String fileName;
    public final boolean flag;
    public final Callback callback;
    public final AtomicReference reference;

    public FileShareCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo,
            String filePath, Folder folder, Uri uri, String fileName,
            boolean flag, Callback callback, AtomicReference reference) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.filePath = filePath;
        this.folder = folder;
        this.uri = uri;
        this.fileName = fileName;
        this.flag = flag;
        this.callback = callback;
        this.reference = reference;
    }

    @Override
    public void onResult(String binderId) {
        FileImportInteractorImpl.dispatchUploadUri(interactor, chatInfo, filePath, folder, uri, fileName, flag, callback, reference, binderId);
    }
}
