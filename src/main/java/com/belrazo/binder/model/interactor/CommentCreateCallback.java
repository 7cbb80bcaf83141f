package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Post;
import draft.ChatMessageDraft;

import java.util.List;

/**
 * Holds every argument for PageProfileInteractorImpl.dispatchCreateComment, so the call can run once the
 * custom info string arrives. The fields are public, final and set only by the constructor.
 */
public final class CommentCreateCallback implements StringCallback {
    public final PageProfileInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final String text;
    public final String richText;
    public final List mentionedUserIds;
    public final String path;
    public final long mediaLength;
    public final Post originalComment;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public CommentCreateCallback(PageProfileInteractorImpl interactor, ChatInfo chatInfo, String text, String richText, List mentionedUserIds, String path, long mediaLength, Post originalComment, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.text = text;
        this.richText = richText;
        this.mentionedUserIds = mentionedUserIds;
        this.path = path;
        this.mediaLength = mediaLength;
        this.originalComment = originalComment;
        this.draft = draft;
        this.callback = callback;
    }

    /**
     * Forwards all the captured arguments unchanged, with the received customInfo added as the last
     * argument.
     */
    @Override
    public final void onResult(String customInfo) {
        PageProfileInteractorImpl.dispatchCreateComment(this.interactor, this.chatInfo, this.text, this.richText, this.mentionedUserIds, this.path, this.mediaLength, this.originalComment, this.draft, this.callback, customInfo);
    }
}
