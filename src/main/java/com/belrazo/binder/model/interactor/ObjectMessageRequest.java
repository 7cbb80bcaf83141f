package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * Holds the arguments for sending a message tied to an entity, passed around as an Attachable.
 * referenceIds keeps the caller's list as given.
 */
public final class ObjectMessageRequest implements Attachable {
    public final BinderFeedsInteractor interactor;
    public final String textMessage;
    public final String externalId;
    public final List referenceIds;
    public final String sourceFeedId;
    public final EntityBase objectRef;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public ObjectMessageRequest(BinderFeedsInteractor interactor, String textMessage, String externalId, List referenceIds, String sourceFeedId, EntityBase objectRef, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.textMessage = textMessage;
        this.externalId = externalId;
        this.referenceIds = referenceIds;
        this.sourceFeedId = sourceFeedId;
        this.objectRef = objectRef;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the comment with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.createItemFull(textMessage, externalId, referenceIds, sourceFeedId, objectRef, chatInfo, draft, callback);
    }
}
