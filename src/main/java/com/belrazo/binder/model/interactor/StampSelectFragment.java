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
    public final BinderFeedsInteractor owner;
    public final ChatInfo source;
    public final BinderFeed entity;
    public final String id;
    public final String key;
    public final List items;
    public final boolean flag;
    public final String label;
    public final ChatMessageDraft target;
    public final Callback callback;

    public StampSelectFragment(BinderFeedsInteractor owner, ChatInfo source, BinderFeed entity, String id, String key, List items, boolean flag, String label, ChatMessageDraft target, Callback callback) {
        this.owner = owner;
        this.source = source;
        this.entity = entity;
        this.id = id;
        this.key = key;
        this.items = items;
        this.flag = flag;
        this.label = label;
        this.target = target;
        this.callback = callback;
    }

    /**
     * Arguments must stay in the order of continueUpdateTextMessageStatic's parameters, with the
     * received string last.
     */
    @Override
    public final void onResult(String result) {
        BinderFeedsInteractor.continueUpdateTextMessageStatic(owner, source, entity, id, key, items, flag, label, target, callback, result);
    }
}
