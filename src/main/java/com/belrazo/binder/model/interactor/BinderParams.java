package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.Post;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * A holder for passing binder parameters
 */
final public class BinderParams implements Attachable {
    /**
     * All fields are final but refer to the caller's objects as passed. The raw List and
     * Callback types are not checked at compile time.
     */
    public final TodoProfileInteractor session;
    public final Post binder;
    public final String name;
    public final String description;
    public final List members;
    public final ChatInfo permissions;
    public final ChatMessageDraft settings;
    public final Callback callback;

    public BinderParams(TodoProfileInteractor session, Post binder, String name, String description,
                        List members, ChatInfo permissions, ChatMessageDraft settings, Callback callback) {
        this.session = session;
        this.binder = binder;
        this.name = name;
        this.description = description;
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.members = members;
        this.permissions = permissions;
        this.settings = settings;
        this.callback = callback;
    }

    /** Sends the to-do comment update with the confirmed draft. */
    @Override
    public void proceed() {
        session.updateComment2(binder, name, description, members, permissions, settings, callback);
    }
}
