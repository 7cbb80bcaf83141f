package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.Post;

import java.util.List;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * A holder for passing binder parameters
 */
final public class BinderParams implements Attachable {
    /**
     * All fields are final but refer to the caller's objects as passed. The raw List and
     * Callback types are not checked at compile time.
     */
    public final TodoProfileInteractor interactor;
    public final Post comment;
    public final String text;
    public final String richText;
    public final List mentionIds;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public BinderParams(TodoProfileInteractor interactor, Post comment, String text, String richText,
                        List mentionIds, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.comment = comment;
        this.text = text;
        this.richText = richText;
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.mentionIds = mentionIds;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the to-do comment update with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.updateComment(comment, text, richText, mentionIds, chatInfo, draft, callback);
    }
}
