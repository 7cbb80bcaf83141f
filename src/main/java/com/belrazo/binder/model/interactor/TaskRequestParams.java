package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

public final class TaskRequestParams implements Attachable {
    public final TodoProfileInteractor interactor;
    public final String text;
    public final String richText;
    /**
     * Kept by reference as a raw List, so later changes to the caller's list are seen at proceed.
     */
    public final List mentionIds;
    public final String voicePath;
    public final long duration;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public TaskRequestParams(TodoProfileInteractor interactor, String text, String richText, List mentionIds, String voicePath, long duration, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.text = text;
        this.richText = richText;
        this.mentionIds = mentionIds;
        this.voicePath = voicePath;
        this.duration = duration;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the to-do comment with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.createComment(text, richText, mentionIds, voicePath, duration, chatInfo, draft, callback);
    }
}
