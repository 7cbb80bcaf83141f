package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * Holds the arguments for sending a message tied to an entity, passed around as an Attachable.
 * mentionedUserIds keeps the caller's list as given.
 */
public final class ObjectMessageRequest implements Attachable {
    public final BinderFeedsInteractor interactor;
    public final String text;
    public final String richText;
    public final List mentionedUserIds;
    public final String urlPreview;
    public final EntityBase original;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public ObjectMessageRequest(BinderFeedsInteractor interactor, String text, String richText, List mentionedUserIds, String urlPreview, EntityBase original, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.text = text;
        this.richText = richText;
        this.mentionedUserIds = mentionedUserIds;
        this.urlPreview = urlPreview;
        this.original = original;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the comment with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.sendTextMessage(text, richText, mentionedUserIds, urlPreview, original, chatInfo, draft, callback);
    }
}
