/*
 * Stores the arguments of a file creation (folder, path, name, width, height, extra, feed flag,
 * revision id) and hands them on once a string result comes back. When onResult fires, every field
 * and the customInfo it receives go to the static FileImportInteractorImpl.dispatchCreateWebFile
 * in constructor order, with customInfo last.
 */
package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

public final class DocumentCallback implements StringCallback {

    public final FileImportInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final Folder folder;
    public final String path;
    public final String name;
    public final int width;
    public final int height;
    public final String extra;
    public final boolean suppressFeed;
    public final int revisionId;
    public final Callback callback;

    public DocumentCallback(FileImportInteractorImpl interactor, ChatInfo chatInfo, Folder folder, String path, String name, int width, int height, String extra, boolean suppressFeed, int revisionId, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.extra = extra;
        this.suppressFeed = suppressFeed;
        this.revisionId = revisionId;
        this.callback = callback;
    }

    /**
     * Passes the interactor as the first argument because the target method is static. All eleven
     * stored values keep their constructor order.
     */
    @Override
    public final void onResult(String customInfo) {
        FileImportInteractorImpl.dispatchCreateWebFile(interactor, chatInfo, folder, path, name, width, height, extra, suppressFeed, revisionId, callback, customInfo);
    }
}
