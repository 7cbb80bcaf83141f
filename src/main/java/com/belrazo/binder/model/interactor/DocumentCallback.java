package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

/**
 * Adapts StringCallback to FileImportInteractorImpl.dispatchCreateWebFile. The result string is
 * passed as the final argument.
 */
public final class DocumentCallback implements StringCallback {

    public final FileImportInteractorImpl interactor;
    public final ChatInfo session;
    public final Folder settings;
    public final String name;
    public final String description;
    public final int start;
    public final int end;
    public final String tag;
    public final boolean enabled;
    public final int mode;
    public final Callback callback;

    public DocumentCallback(FileImportInteractorImpl interactor, ChatInfo session, Folder settings, String name, String accounts, int position, int userId, String names, boolean key, int notify, Callback callback) {
        this.interactor = interactor;
        this.session = session;
        this.settings = settings;
        this.name = name;
        // Parameters map by position: accounts becomes description, position and userId become
        // start and end, names becomes tag, key becomes enabled and notify becomes mode.
        this.description = accounts;
        this.start = position;
        this.end = userId;
        this.tag = names;
        this.enabled = key;
        this.mode = notify;
        this.callback = callback;
    }

    @Override
    public final void onResult(String str) {
        FileImportInteractorImpl.dispatchCreateWebFile(interactor, session, settings, name, description, start, end, tag, enabled, mode, callback, str);
    }
}
