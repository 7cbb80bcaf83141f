/*
 * Keeps every argument of a text message update in final fields set once by the constructor.
 * onResult passes them unchanged to BinderFeedsInteractor.continueUpdateTextMessageStatic, in the
 * same order, and adds the received string as the last argument.
 */
package com.belrazo.binder.model.interactor;

import app.chat.settings.StringCallback;
import com.belrazo.binder.model.entity.BinderFeed;
import chat.ChatInfo;
import draft.ChatMessageDraft;

import java.util.List;

/**
 * StringCallback that carries the state of a text message update across an asynchronous step. When
 * the string arrives, it resumes the update in BinderFeedsInteractor.
 */
public final class StampSelectFragment implements StringCallback {
    public final BinderFeedsInteractor interactor;
    public final ChatInfo info;
    public final BinderFeed feed;
    public final String text;
    public final String note;
    /**
     * Held by reference as a raw List, so changes the caller makes before onResult show up in the
     * continued update.
     */
    public final List mentionedUserIds;
    public final boolean shouldUpdateUrlPreview;
    public final String urlPreview;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public StampSelectFragment(BinderFeedsInteractor interactor, ChatInfo info, BinderFeed feed, String text, String note, List mentionedUserIds, boolean shouldUpdateUrlPreview, String urlPreview, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.info = info;
        this.feed = feed;
        this.text = text;
        this.note = note;
        this.mentionedUserIds = mentionedUserIds;
        this.shouldUpdateUrlPreview = shouldUpdateUrlPreview;
        this.urlPreview = urlPreview;
        this.draft = draft;
        this.callback = callback;
    }

    /**
     * Each call runs the continuation again with the same captured arguments; only customInfo
     * differs between calls.
     */
    @Override
    public final void onResult(String customInfo) {
        BinderFeedsInteractor.continueUpdateTextMessageStatic(interactor, info, feed, text, note, mentionedUserIds, shouldUpdateUrlPreview, urlPreview, draft, callback, customInfo);
    }
}
