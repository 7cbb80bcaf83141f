package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

public final class TaskRequestParams implements Attachable {
    public final TodoProfileInteractor context;
    public final String id;
    public final String name;
    public final List items;
    public final String key;
    public final long size;
    public final ChatInfo source;
    public final ChatMessageDraft target;
    public final Callback callback;

    public TaskRequestParams(TodoProfileInteractor context, String id, String name, List items, String key, long size, ChatInfo source, ChatMessageDraft target, Callback callback) {
        this.context = context;
        this.id = id;
        this.name = name;
        this.items = items;
        this.key = key;
        this.size = size;
        this.source = source;
        this.target = target;
        this.callback = callback;
    }

    /** Sends the to-do comment with the confirmed draft. */
    @Override
    public void proceed() {
        context.createComment2(id, name, items, key, size, source, target, callback);
    }
}
