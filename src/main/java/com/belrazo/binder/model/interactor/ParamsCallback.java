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
    public final List attachments;
    public final int count;
    public final String text;
    public final String richText;
    public final ChatMessageDraft draft;
    public final int position;
    public final Callback callback;
    public final PageProfileInteractorImpl service;
    public final ChatInfo chatInfo;
    public final Post post;

    public ParamsCallback(PageProfileInteractorImpl service, ChatInfo chatInfo, Post post, int position, int count, String text, String richText, List attachments, ChatMessageDraft draft, Callback callback) {
        this.service = service;
        this.chatInfo = chatInfo;
        this.post = post;
        this.position = position;
        this.count = count;
        this.text = text;
        this.richText = richText;
        this.attachments = attachments;
        this.draft = draft;
        this.callback = callback;
    }

    @Override
    public final void onResult(String str) {
        // The argument order must match the parameter list of dispatchUpdateComment, with the result
        // string last.
        PageProfileInteractorImpl.dispatchUpdateComment(this.service, this.chatInfo, this.post, this.position, this.count, this.text, this.richText, this.attachments, this.draft, this.callback, str);
    }
}
