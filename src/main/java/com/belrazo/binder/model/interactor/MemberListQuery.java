package com.belrazo.binder.model.interactor;

import java.util.List;

import com.belrazo.binder.model.Attachable;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * Bundles paging, filter and context values for a member list query. Fields are final, but ids
 * keeps the caller's list itself, so later changes to that list show through here.
 */
public final class MemberListQuery implements Attachable {
    public final PageProfileInteractorImpl profileInteractor;
    public final int offset;
    public final int limit;
    public final String keyword;
    public final String sortBy;
    public final String filter;
    public final long timestamp;
    public final List ids;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public MemberListQuery(PageProfileInteractorImpl profileInteractor, int offset, int limit, String keyword,
            String sortBy, String filter, long timestamp, List ids, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.profileInteractor = profileInteractor;
        this.offset = offset;
        this.limit = limit;
        this.keyword = keyword;
        this.sortBy = sortBy;
        this.filter = filter;
        this.timestamp = timestamp;
        this.ids = ids;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the position comment with the confirmed draft. */
    @Override
    public void proceed() {
        profileInteractor.submitRequest(offset, limit, keyword, sortBy, filter, timestamp, ids, chatInfo, draft, callback);
    }
}
