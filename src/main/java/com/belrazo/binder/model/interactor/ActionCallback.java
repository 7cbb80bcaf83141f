/*
 * Stores the arguments of a copy and hands them on once a string result comes back. The
 * constructor sets every field, and they never change after that. When onResult fires, the stored
 * values and the customInfo it receives go to the static
 * BinderFileFolderInteractor.collectCopiedFile in constructor order, with customInfo last. The
 * List and Callback fields are raw types, so their element and result types are whatever the
 * caller passes.
 */
package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

import java.util.List;

public final class ActionCallback implements StringCallback {

    public final BinderFileFolderInteractor interactor;
    public final ChatInfo chatInfo;
    public final List copiedFiles;
    public final int fileSize;
    public final List files;
    public final String destBinderId;
    public final Folder destFolder;
    public final List fileNames;
    public final boolean isEmail;
    public final boolean sendMsg;
    public final Callback callback;

    public ActionCallback(BinderFileFolderInteractor interactor, ChatInfo chatInfo, List copiedFiles, int fileSize, List files, String destBinderId, Folder destFolder, List fileNames, boolean isEmail, boolean sendMsg, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.copiedFiles = copiedFiles;
        this.fileSize = fileSize;
        this.files = files;
        this.destBinderId = destBinderId;
        this.destFolder = destFolder;
        this.fileNames = fileNames;
        this.isEmail = isEmail;
        this.sendMsg = sendMsg;
        this.callback = callback;
    }

    /**
     * Passes the interactor as an explicit first argument because collectCopiedFile is static.
     * customInfo is added after the eleven stored values.
     */
    @Override
    public final void onResult(String customInfo) {
        BinderFileFolderInteractor.collectCopiedFile(interactor, chatInfo, copiedFiles, fileSize, files, destBinderId, destFolder, fileNames, isEmail, sendMsg, callback, customInfo);
    }
}
