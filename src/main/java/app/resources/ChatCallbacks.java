/*
 * Defines callback contracts for chat, meeting and transaction events. It has two setters through
 * which an implementation receives an observer and a callback. Each nested interface declares
 * exactly one abstract method, so callers can supply a lambda or a method reference wherever one
 * is expected.
 */
package app.resources;

import android.content.Context;

import listeners.Callback;
import listeners.Observer;
import app.chat.settings.StringCallback;
import chat.ChatInfo;
import app.chatmodel.ChatUpdate;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.data.MEPParticipant;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

public interface ChatCallbacks {
    /**
     * Marked deprecated, so compiling a call to it produces a warning, yet every implementation
     * must still provide it.
     */
    @Deprecated
    void setOnMeetEndedListener(Observer<String> observer);

    void setOnTransactionButtonListener(Callback<TransactionData> callback);

    /**
     * Nested interfaces are implicitly static, so they are referenced as
     * ChatCallbacks.CancelListener and need no enclosing instance.
     */
    public interface CancelListener {
        void onCancelled();
    }

    public interface ChatActionListener {
        void onChatAction(MEPChat chat, ChatInfo chatInfo, StringCallback stringCallback);
    }

    public interface ChatFilter {
        boolean shouldShowChat(MEPChat chat);
    }

    public interface ChatOpenListener {
        void onChatOpened(Context context, MEPChat chat);
    }

    public interface ChatUpdateListener {
        void onChatUpdated(MEPChat chat, ChatUpdate chatUpdate);
    }

    public interface CompletionListener {
        void onCompleted();
    }

    public interface ParticipantListener {
        void onParticipantJoined(Meet meet, MEPParticipant participant);
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public interface StringFlagListener {
        void onStringFlagChanged(String value, boolean flag);
    }

    public interface UnreadCountListener {
        /**
         * The count is a long, so values beyond the int range pass through without narrowing.
         */
        void onUnreadCountChanged(MEPChat chat, long count);
    }

    public interface UserAddedListener {
        void onUserAdded(MEPChat chat, User user);
    }

    public interface UserRemovedListener {
        void onUserRemoved(MEPChat chat, User user);
    }
}
