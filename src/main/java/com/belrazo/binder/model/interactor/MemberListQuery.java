package com.belrazo.binder.model.interactor;

import java.util.List;

import com.belrazo.binder.model.Attachable;

import chat.ChatInfo;
import draft.ChatMessageDraft;

/**
 * Bundles the arguments of a position comment for submitRequest. Fields are final, but
 * mentionedUserIds keeps the caller's list itself, so later changes to that list show through here.
 */
public final class MemberListQuery implements Attachable {
    public final PageProfileInteractorImpl interactor;
    public final int x;
    public final int y;
    public final String text;
    public final String richText;
    public final String path;
    public final long mediaLength;
    public final List mentionedUserIds;
    public final ChatInfo chatInfo;
    public final ChatMessageDraft draft;
    public final Callback callback;

    public MemberListQuery(PageProfileInteractorImpl interactor, int x, int y, String text,
            String richText, String path, long mediaLength, List mentionedUserIds, ChatInfo chatInfo, ChatMessageDraft draft, Callback callback) {
        this.interactor = interactor;
        this.x = x;
        this.y = y;
        this.text = text;
        this.richText = richText;
        this.path = path;
        this.mediaLength = mediaLength;
        this.mentionedUserIds = mentionedUserIds;
        this.chatInfo = chatInfo;
        this.draft = draft;
        this.callback = callback;
    }

    /** Sends the position comment with the confirmed draft. */
    @Override
    public void proceed() {
        interactor.createCalriZo(x, y, text, richText, path, mediaLength, mentionedUserIds, chatInfo, draft, callback);
    }
}
