package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

public final class BoundUpdateTaskWithItem implements StringCallback {
    public final TodoProfileInteractor owner;
    public final ChatInfo channel;
    public final String name;
    public final String description;
    public final List members;
    public final String sequence;
    public final long timestamp;
    public final ChatMessageDraft item;
    public final Callback callback;

    public BoundUpdateTaskWithItem(TodoProfileInteractor owner, ChatInfo channel, String name, String description, List members, String sequence, long timestamp, ChatMessageDraft item, Callback callback) {
        this.owner = owner;
        this.channel = channel;
        this.name = name;
        this.description = description;
        this.members = members;
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.item = item;
        this.callback = callback;
    }

    /**
     * Forwards all the captured arguments unchanged, with the received id added as the last
     * argument.
     */
    @Override
    public final void onResult(String id) {
        TodoProfileInteractor.invokeCreateComment(this.owner, this.channel, this.name, this.description, this.members, this.sequence, this.timestamp, this.item, this.callback, id);
    }
}
