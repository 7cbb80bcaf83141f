package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.ObjectRef;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * Holds the arguments for sending a message tied to an ObjectRef, passed around as an Attachable.
 * referenceIds keeps the caller's list as given.
 */
public final class ObjectMessageRequest implements Attachable {
    public final BinderFeedsInteractor interactor;
    public final String textMessage;
    public final String externalId;
    public final List referenceIds;
    public final String sourceFeedId;
    public final ObjectRef objectRef;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public ObjectMessageRequest(BinderFeedsInteractor interactor, String textMessage, String externalId, List referenceIds, String sourceFeedId, ObjectRef objectRef, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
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
}
