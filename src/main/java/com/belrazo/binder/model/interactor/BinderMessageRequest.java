package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.BinderFeed;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * Holds the arguments for sending a text message into a binder feed, passed around as an
 * Attachable. Fields are final, but mentionedUserIds keeps the caller's list as given, so later
 * changes to that list show through.
 */
public final class BinderMessageRequest implements Attachable {
    public final BinderFeedsInteractor interactor;
    public final BinderFeed binderFeed;
    public final String text;
    public final String note;
    public final List mentionedUserIds;
    public final boolean shouldUpdateUrlPreview;
    public final String urlPreview;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public BinderMessageRequest(BinderFeedsInteractor interactor, BinderFeed binderFeed, String text, String note, List mentionedUserIds, boolean shouldUpdateUrlPreview, String urlPreview, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.binderFeed = binderFeed;
        this.text = text;
        this.note = note;
        this.mentionedUserIds = mentionedUserIds;
        this.shouldUpdateUrlPreview = shouldUpdateUrlPreview;
        this.urlPreview = urlPreview;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the comment update with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.updateTextMessage(binderFeed, text, note, mentionedUserIds, shouldUpdateUrlPreview, urlPreview, chatInfo, draft, callback);
    }
}
