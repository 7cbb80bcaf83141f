/*
 * Carries every argument of a clip file creation from the moment the request is made until the
 * string result comes back. All fields are final and set once in the constructor. onResult passes
 * them, with the received string appended last, to the static onCreateClipFileResult, so this
 * object does no work of its own.
 */
package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

/**
 * Holds the arguments of a clip file creation so the string result can be forwarded with them to
 * FileImportInteractorImpl.onCreateClipFileResult.
 */
public final class ClosureCallback implements StringCallback {
    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final Folder folder;
    public final Callback callback;
    public final String url;
    public final String name;
    public final long width;
    public final long height;
    public final String bgImgUrl;
    public final String thumbnailUrl;
    public final long mediaLengthSec;
    public final boolean suppressFeed;

    /**
     * The callback is the last constructor parameter but comes before the result string in the
     * forwarded call; keep both parameter lists in step whenever either signature changes.
     */
    public ClosureCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo, Folder folder, String url, String name, long width, long height, String bgImgUrl, String thumbnailUrl, long mediaLengthSec, boolean suppressFeed, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.folder = folder;
        this.url = url;
        this.name = name;
        this.width = width;
        this.height = height;
        this.bgImgUrl = bgImgUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.mediaLengthSec = mediaLengthSec;
        this.suppressFeed = suppressFeed;
        this.callback = callback;
    }

    @Override
    public final void onResult(String customInfo) {
        FileImportInteractorImpl.onCreateClipFileResult(this.interactor, this.chatInfo, this.folder, this.url, this.name, this.width, this.height, this.bgImgUrl, this.thumbnailUrl, this.mediaLengthSec, this.suppressFeed, this.callback, customInfo);
    }
}
