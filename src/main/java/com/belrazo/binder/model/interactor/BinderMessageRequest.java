package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.BinderFeed;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * Holds the arguments for sending a text message into a binder feed, passed around as an
 * Attachable. Fields are final, but referenceIds keeps the caller's list as given, so later
 * changes to that list show through.
 */
public final class BinderMessageRequest implements Attachable {
    public final BinderFeedsInteractor interactor;
    public final BinderFeed binderFeed;
    public final String textMessage;
    public final String externalId;
    public final List referenceIds;
    public final boolean shareWithExternalContacts;
    public final String sourceFeedId;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public BinderMessageRequest(BinderFeedsInteractor interactor, BinderFeed binderFeed, String textMessage, String externalId, List referenceIds, boolean shareWithExternalContacts, String sourceFeedId, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.binderFeed = binderFeed;
        this.textMessage = textMessage;
        this.externalId = externalId;
        this.referenceIds = referenceIds;
        this.shareWithExternalContacts = shareWithExternalContacts;
        this.sourceFeedId = sourceFeedId;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the comment update with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.updateItemDetails(binderFeed, textMessage, externalId, referenceIds, shareWithExternalContacts, sourceFeedId, chatInfo, draft, callback);
    }
}
