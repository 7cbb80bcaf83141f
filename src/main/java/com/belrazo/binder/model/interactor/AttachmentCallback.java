package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Folder;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Adapts StringCallback to FileImportInteractorImpl.dispatchCreateUrlFile and passes the result
 * string last.
 */
public final class AttachmentCallback implements StringCallback {

    public final FileImportInteractorImpl interactor;
    public final ChatInfo session;
    public final String id;
    public final Folder settings;
    public final String email;
    public final String token;
    public final boolean enabled;
    public final Callback callback;
    public final AtomicReference result;

    public AttachmentCallback(FileImportInteractorImpl interactor, ChatInfo session, String id, Folder info, String name, String accounts, boolean userId, Callback result, AtomicReference key) {
        this.interactor = interactor;
        this.session = session;
        this.id = id;
        // Parameters map by position: info goes to settings, name to email, accounts to token,
        // userId to enabled, result to callback, and key to the AtomicReference result.
        this.settings = info;
        this.email = name;
        this.token = accounts;
        this.enabled = userId;
        this.callback = result;
        this.result = key;
    }

    @Override
    public final void onResult(String str) {
        FileImportInteractorImpl.dispatchCreateUrlFile(interactor, session, id, settings, email, token, enabled, callback, result, str);
    }
}
