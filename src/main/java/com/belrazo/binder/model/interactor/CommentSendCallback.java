package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.Post;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

/**
 * Bundles the member service, post, chat info, draft and result callback for a comment send.
 * Fields are set once in the constructor. The items list is kept by reference, not copied.
 */
public final class CommentSendCallback implements Attachable {
    public final PageProfileInteractorImpl context;
    public final String id;
    public final String name;
    public final List items;
    public final String key;
    public final long size;
    public final Post entity;
    public final ChatInfo source;
    public final ChatMessageDraft target;
    public final Callback callback;

    public CommentSendCallback(PageProfileInteractorImpl context, String id, String name, List items, String key, long size, Post entity, ChatInfo source, ChatMessageDraft target, Callback callback) {
        this.context = context;
        this.id = id;
        this.name = name;
        this.items = items;
        this.key = key;
        this.size = size;
        this.entity = entity;
        this.source = source;
        this.target = target;
        this.callback = callback;
    }

    /** Sends the page comment with the confirmed draft. */
    @Override
    public void proceed() {
        context.createEntry(id, name, items, key, size, entity, source, target, callback);
    }
}
