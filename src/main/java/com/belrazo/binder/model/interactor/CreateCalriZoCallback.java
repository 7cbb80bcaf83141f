package com.belrazo.binder.model.interactor;

import java.util.List;

import chat.ChatInfo;
import app.chat.settings.StringCallback;
import draft.ChatMessageDraft;

/**
 * Holds the arguments of a position comment until an asynchronous string result arrives, then
 * resumes through dispatchCreateCalriZo with that string as the last argument. positionX
 * and positionY are passed on as given.
 */
public final class CreateCalriZoCallback implements StringCallback {
    public final PageProfileInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final int positionX;
    public final int positionY;
    public final String textMessage;
    public final String externalId;
    public final String sourceFeedId;
    public final long timestamp;
    public final List referenceIds;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public CreateCalriZoCallback(PageProfileInteractorImpl interactor, ChatInfo chatInfo, int positionX, int positionY, String textMessage, String externalId, String sourceFeedId, long timestamp, List referenceIds, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.positionX = positionX;
        this.positionY = positionY;
        this.textMessage = textMessage;
        this.externalId = externalId;
        this.sourceFeedId = sourceFeedId;
        this.timestamp = timestamp;
        this.referenceIds = referenceIds;
        this.draft = draft;
        this.callback = callback;
    }

    @Override
    public final void onResult(String str) {
        PageProfileInteractorImpl.dispatchCreateCalriZo(this.interactor, this.chatInfo, this.positionX, this.positionY, this.textMessage, this.externalId, this.sourceFeedId, this.timestamp, this.referenceIds, this.draft, this.callback, str);
    }
}
