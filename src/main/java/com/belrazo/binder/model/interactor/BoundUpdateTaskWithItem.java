package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

public final class BoundUpdateTaskWithItem implements StringCallback {
    public final TodoProfileInteractor interactor;
    public final ChatInfo chatInfo;
    public final String text;
    public final String richText;
    public final List mentionIds;
    public final String voicePath;
    public final long duration;
    public final ChatMessageDraft draft;
    public final Callback callback;

    /**
     * Only references are stored, so changes the caller later makes to mentionIds or draft are
     * seen when onResult runs; each onResult call repeats the comment creation with the same
     * arguments.
     */
    public BoundUpdateTaskWithItem(TodoProfileInteractor interactor, ChatInfo chatInfo, String text, String richText, List mentionIds, String voicePath, long duration, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.text = text;
        this.richText = richText;
        this.mentionIds = mentionIds;
        this.voicePath = voicePath;
        this.duration = duration;
        this.draft = draft;
        this.callback = callback;
    }

    /**
     * Forwards all the captured arguments unchanged, with the received customInfo added as the last
     * argument.
     */
    @Override
    public final void onResult(String customInfo) {
        TodoProfileInteractor.invokeCreateComment(this.interactor, this.chatInfo, this.text, this.richText, this.mentionIds, this.voicePath, this.duration, this.draft, this.callback, customInfo);
    }
}
