/*
 * Mutable LiveChatInfo holding a name and a status. The name is null and the status is
 * MEPLiveChatClosed until their setters are called.
 */
package app.livechat;

import app.chatmodel.LiveChatInfo;
import app.chatmodel.LiveChatStatus;

public class MEPLiveChatImpl implements LiveChatInfo {
    private String mName;
    private LiveChatStatus mStatus = LiveChatStatus.MEPLiveChatClosed;

    public void setStatus(LiveChatStatus status) {
        this.mStatus = status;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public String getName() {
        return this.mName;
    }

    @Override
    public LiveChatStatus getStatus() {
        return this.mStatus;
    }

    @Override
    public String toString() {
        // A null name prints as 'null' inside the quotes.
        return "MEPLiveChatImpl{" +
                "mName='" + mName + '\'' +
                ", mStatus=" + mStatus +
                '}';
    }
}
