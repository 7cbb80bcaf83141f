package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.Post;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

/**
 * Immutable holder: every field is set once in the constructor and never reassigned.
 */
public final class FlowQueryParams implements Attachable {
    public final Post entity;
    public final int pageIndex;
    public final int pageSize;
    public final String query;
    public final String token;
    /**
     * Raw List and Callback types, so element and result types are not checked here.
     */
    public final List items;
    public final ChatInfo timeline;
    public final ChatMessageDraft options;
    public final PageProfileInteractorImpl session;
    public final Callback callback;

    public FlowQueryParams(
            PageProfileInteractorImpl session, Post entity, int pageIndex, int pageSize,
            String query, String token, List items, ChatInfo timeline, ChatMessageDraft options,
            Callback callback) {
        this.session = session;
        this.entity = entity;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.query = query;
        this.token = token;
        this.items = items;
        this.timeline = timeline;
        this.options = options;
        this.callback = callback;
    }

    /** Sends the comment update with the confirmed draft. */
    @Override
    public void proceed() {
        session.postComment(entity, pageIndex, pageSize, query, token, items, timeline, options, callback);
    }
}
