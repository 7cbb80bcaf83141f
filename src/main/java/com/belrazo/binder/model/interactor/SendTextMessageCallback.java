package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

import chat.ChatInfo;
import app.chat.settings.StringCallback;
import draft.ChatMessageDraft;

/**
 * Holds the arguments of a text send until an asynchronous string result arrives. The send then
 * resumes through continueSendTextMessageStatic with that string passed as the last argument.
 */
public final class SendTextMessageCallback implements StringCallback {
    public final BinderFeedsInteractor interactor;
    public final ChatInfo chatInfo;
    public final String textMessage;
    public final String externalId;
    public final List referenceIds;
    public final String sourceFeedId;
    public final EntityBase objectRef;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public SendTextMessageCallback(BinderFeedsInteractor interactor, ChatInfo chatInfo, String textMessage, String externalId, List referenceIds, String sourceFeedId, EntityBase objectRef, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.textMessage = textMessage;
        this.externalId = externalId;
        this.referenceIds = referenceIds;
        this.sourceFeedId = sourceFeedId;
        this.objectRef = objectRef;
        this.draft = draft;
        this.callback = callback;
    }

    @Override
    public final void onResult(String str) {
        // The received string is appended after every captured argument.
        BinderFeedsInteractor.continueSendTextMessageStatic(this.interactor, this.chatInfo, this.textMessage, this.externalId, this.referenceIds, this.sourceFeedId, this.objectRef, this.draft, this.callback, str);
    }
}
