package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.Post;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

/**
 * Bundles the member service, post, chat info, draft and result callback for a comment send.
 * Fields are set once in the constructor. The mentionedUserIds list is kept by reference, not copied.
 */
public final class CommentSendCallback implements Attachable {
    public final PageProfileInteractorImpl interactor;
    public final String text;
    public final String richText;
    public final List mentionedUserIds;
    public final String path;
    public final long mediaLength;
    public final Post originalComment;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public CommentSendCallback(PageProfileInteractorImpl interactor, String text, String richText, List mentionedUserIds, String path, long mediaLength, Post originalComment, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.text = text;
        this.richText = richText;
        this.mentionedUserIds = mentionedUserIds;
        this.path = path;
        this.mediaLength = mediaLength;
        this.originalComment = originalComment;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the page comment with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.createComment(text, richText, mentionedUserIds, path, mediaLength, originalComment, chatInfo, draft, callback);
    }
}
