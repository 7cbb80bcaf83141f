package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import chat.ChatInfo;
import com.belrazo.binder.model.entity.Post;
import draft.ChatMessageDraft;

import java.util.List;

/**
 * Holds the arguments of a comment action so the string result can be forwarded with them to
 * PageProfileInteractorImpl.dispatchUpdateComment.
 */
public final class ParamsCallback implements StringCallback {
    public final List mentionedUserIds;
    public final int y;
    public final String text;
    public final String richText;
    public final ChatMessageDraft draft;
    public final int x;
    public final Callback callback;
    public final PageProfileInteractorImpl interactor;
    public final ChatInfo chatInfo;
    public final Post comment;

    public ParamsCallback(PageProfileInteractorImpl interactor, ChatInfo chatInfo, Post comment, int x, int y, String text, String richText, List mentionedUserIds, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.comment = comment;
        this.x = x;
        this.y = y;
        this.text = text;
        this.richText = richText;
        this.mentionedUserIds = mentionedUserIds;
        this.draft = draft;
        this.callback = callback;
    }

    @Override
    public final void onResult(String customInfo) {
        // The argument order must match the parameter list of dispatchUpdateComment, with the result
        // string last.
        PageProfileInteractorImpl.dispatchUpdateComment(this.interactor, this.chatInfo, this.comment, this.x, this.y, this.text, this.richText, this.mentionedUserIds, this.draft, this.callback, customInfo);
    }
}
