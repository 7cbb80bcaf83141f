/*
 * Holds every argument of a comment update so it can be carried as an Attachable, and proceed
 * passes them unchanged to the interactor's updateComment.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.Post;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

public final class FlowQueryParams implements Attachable {
    public final Post comment;
    public final int indexX;
    public final int indexY;
    public final String text;
    public final String richText;
    /**
     * Raw List and Callback types, so element and result types are not checked here.
     */
    public final List mentionedUserIds;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    /**
     * Target of proceed; it is dereferenced there without a check, so it must be non-null by then.
     */
    public final PageProfileInteractorImpl interactor;
    public final Callback callback;

    /**
     * Stores each argument as given with no checks, so a null value shows up only when proceed
     * runs.
     */
    public FlowQueryParams(
            PageProfileInteractorImpl interactor, Post comment, int indexX, int indexY,
            String text, String richText, List mentionedUserIds, ChatInfo chatInfo, ChatMessageDraft draft,
            Callback callback) {
        this.interactor = interactor;
        this.comment = comment;
        this.indexX = indexX;
        this.indexY = indexY;
        this.text = text;
        this.richText = richText;
        this.mentionedUserIds = mentionedUserIds;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the comment update with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.updateComment(comment, indexX, indexY, text, richText, mentionedUserIds, chatInfo, draft, callback);
    }
}
