package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import app.chat.settings.StringCallback;
import chat.ChatInfo;

/**
 * Holds every argument of a voice-message send so the send can continue once the custom info is
 * delivered. All fields are final and set only in the constructor.
 */
public final class BinderCreateCallback implements StringCallback {
    public final BinderFeedsInteractor interactor;
    public final ChatInfo chatInfo;
    public final BinderFeed feed;
    public final String filePath;
    public final long duration;
    public final String text;
    public final EntityBase original;
    public final Callback callback;

    public BinderCreateCallback(BinderFeedsInteractor interactor, ChatInfo chatInfo,
            BinderFeed feed, String filePath, long duration, String text, EntityBase original, Callback callback) {
        this.interactor = interactor;
        this.filePath = filePath;
        this.chatInfo = chatInfo;
        this.feed = feed;
        this.duration = duration;
        this.text = text;
        this.original = original;
        this.callback = callback;
    }

    @Override
    public void onResult(String customInfo) {
        BinderFeedsInteractor.continueSendVoiceMessageStatic(interactor, chatInfo, feed, filePath, duration, text, original, callback, customInfo);
    }
}
