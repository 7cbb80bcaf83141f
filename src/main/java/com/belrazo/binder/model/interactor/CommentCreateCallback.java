package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Post;
import draft.ChatMessageDraft;

import java.util.List;

/**
 * Holds every argument for PageProfileInteractorImpl.dispatchCreateComment, so the call can run once an id
 * string arrives. The fields are public, final and set only by the constructor.
 */
public final class CommentCreateCallback implements StringCallback {
    public final PageProfileInteractorImpl owner;
    public final ChatInfo channel;
    public final String name;
    public final String description;
    public final List members;
    public final String sequence;
    public final long timestamp;
    public final Post binder;
    public final ChatMessageDraft item;
    public final Callback callback;

    public CommentCreateCallback(PageProfileInteractorImpl owner, ChatInfo channel, String name, String description, List members, String sequence, long timestamp, Post binder, ChatMessageDraft item, Callback callback) {
        this.owner = owner;
        this.channel = channel;
        this.name = name;
        this.description = description;
        this.members = members;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.binder = binder;
        this.item = item;
        this.callback = callback;
    }

    /**
     * Forwards all the captured arguments unchanged, with the received id added as the last
     * argument.
     */
    @Override
    public final void onResult(String id) {
        PageProfileInteractorImpl.dispatchCreateComment(this.owner, this.channel, this.name, this.description, this.members, this.sequence, this.timestamp, this.binder, this.item, this.callback, id);
    }
}
