package com.belrazo.meetsdk;

import com.belrazo.binder.model.ConfirmationListener;

import java.util.List;

import draft.ChatMessageDraft;
import files.FileInfo;

/**
 * A meeting's chat (implemented by app.chat2.ChatProviderImpl): its messages, sending text and
 * files, and the listener that hears messages come and go.
 */
public interface ChatComponent {
    /** Hears the chat's messages as they are added and removed. */
    interface ChatOptions {
        void onChatsAdded(ChatComponent chat, List<ChatItem> added);

        void onChatsRemoved(ChatComponent chat, List<ChatItem> removed);
    }

    void setMessageSink(ConfirmationListener<ChatMessageDraft> sink);

    List<ChatItem> getChatMessages();

    void sendFile(FileInfo file, MeetCallback<Void> callback);

    void sendMessage(String msg, ChatMessageDraft message, MeetCallback<Void> callback);

    void onStart();

    void onPause();

    void onStop();
}
