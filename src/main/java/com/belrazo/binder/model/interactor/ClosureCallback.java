package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

/**
 * Holds the arguments of a clip file creation so the string result can be forwarded with them to
 * FileImportInteractorImpl.onCreateClipFileResult.
 */
public final class ClosureCallback implements StringCallback {
    public final FileImportInteractorImpl service;
    public final ChatInfo chatInfo;
    public final Folder folder;
    public final Callback callback;
    public final String name;
    public final String title;
    public final long startTime;
    public final long endTime;
    public final String sourcePath;
    public final String contentType;
    public final long size;
    public final boolean enabled;

    public ClosureCallback(FileImportInteractorImpl service, ChatInfo chatInfo, Folder folder, String name, String title, long startTime, long endTime, String sourcePath, String contentType, long size, boolean enabled, Callback callback) {
        this.service = service;
        this.chatInfo = chatInfo;
        this.folder = folder;
        this.name = name;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sourcePath = sourcePath;
        this.contentType = contentType;
        this.size = size;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override
    public final void onResult(String str) {
        // The argument order must match the parameter list of onCreateClipFileResult, with the
        // result string last.
        FileImportInteractorImpl.onCreateClipFileResult(this.service, this.chatInfo, this.folder, this.name, this.title, this.startTime, this.endTime, this.sourcePath, this.contentType, this.size, this.enabled, this.callback, str);
    }
}
