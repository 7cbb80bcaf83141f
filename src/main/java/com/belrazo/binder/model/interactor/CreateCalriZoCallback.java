package com.belrazo.binder.model.interactor;

import java.util.List;

import chat.ChatInfo;
import app.chat.settings.StringCallback;
import draft.ChatMessageDraft;

/**
 * Holds the arguments of a position comment until an asynchronous string result arrives, then
 * resumes through dispatchCreateCalriZo with that string as the last argument. x
 * and y are passed on as given.
 */
public final class CreateCalriZoCallback implements StringCallback {
    public final PageProfileInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final int x;
    public final int y;
    public final String text;
    public final String richText;
    public final String path;
    public final long mediaLength;
    public final List mentionedUserIds;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public CreateCalriZoCallback(PageProfileInteractorImpl interactor, ChatInfo chatInfo, int x, int y, String text, String richText, String path, long mediaLength, List mentionedUserIds, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.x = x;
        this.y = y;
        this.text = text;
        this.richText = richText;
        this.path = path;
        this.mediaLength = mediaLength;
        this.mentionedUserIds = mentionedUserIds;
        this.draft = draft;
        this.callback = callback;
    }

    @Override
    public final void onResult(String customInfo) {
        PageProfileInteractorImpl.dispatchCreateCalriZo(this.interactor, this.chatInfo, this.x, this.y, this.text, this.richText, this.path, this.mediaLength, this.mentionedUserIds, this.draft, this.callback, customInfo);
    }
}
