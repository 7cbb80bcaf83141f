/*
 * Holds the arguments of a text send until an asynchronous string result arrives, then resumes
 * through BinderFeedsInteractor.continueSendTextMessageStatic with the stored values and that
 * string appended last. Fields are final, but mentionedUserIds keeps the caller's list as given,
 * so later changes to that list show through.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

import chat.ChatInfo;
import app.chat.settings.StringCallback;
import draft.ChatMessageDraft;

public final class SendTextMessageCallback implements StringCallback {
    public final BinderFeedsInteractor interactor;
    public final ChatInfo chatInfo;
    public final String text;
    public final String richText;
    public final List mentionedUserIds;
    public final String urlPreview;
    public final EntityBase original;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public SendTextMessageCallback(BinderFeedsInteractor interactor, ChatInfo chatInfo, String text, String richText, List mentionedUserIds, String urlPreview, EntityBase original, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.chatInfo = chatInfo;
        this.text = text;
        this.richText = richText;
        this.mentionedUserIds = mentionedUserIds;
        this.urlPreview = urlPreview;
        this.original = original;
        this.draft = draft;
        this.callback = callback;
    }

    @Override
    public final void onResult(String customInfo) {
        // The continuation is static, so the interactor goes in as the first argument; the
        // received string goes last, after callback.
        BinderFeedsInteractor.continueSendTextMessageStatic(this.interactor, this.chatInfo, this.text, this.richText, this.mentionedUserIds, this.urlPreview, this.original, this.draft, this.callback, customInfo);
    }
}
