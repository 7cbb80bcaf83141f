package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

import java.util.List;

/**
 * Adapts StringCallback to BinderFileFolderInteractor.collectCopiedFile. It forwards the captured
 * arguments and appends the result string as the last argument.
 */
public final class ActionCallback implements StringCallback {

    public final BinderFileFolderInteractor interactor;
    public final ChatInfo session;
    public final List ids;
    public final int position;
    public final List names;
    public final String key;
    public final Folder settings;
    public final List members;
    public final boolean notify;
    public final boolean force;
    public final Callback callback;

    public ActionCallback(BinderFileFolderInteractor interactor, ChatInfo session, List ids, int position, List accounts, String userId, Folder settings, List names, boolean notify, boolean force, Callback callback) {
        this.interactor = interactor;
        this.session = session;
        this.ids = ids;
        this.position = position;
        // Parameters map by position, not by name: accounts is stored in names, and names in
        // members. This matches the argument order of collectCopiedFile.
        this.names = accounts;
        this.key = userId;
        this.settings = settings;
        this.members = names;
        this.notify = notify;
        this.force = force;
        this.callback = callback;
    }

    @Override
    public final void onResult(String str) {
        BinderFileFolderInteractor.collectCopiedFile(interactor, session, ids, position, names, key, settings, members, notify, force, callback, str);
    }
}
