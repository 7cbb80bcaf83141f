/*
 * Holds two conversation names and a title for Gson to write as JSON. originalConversationName
 * maps to original_conversation_name and conversationName maps to conversation_name, so the two
 * setters must not be swapped.
 */
package app.transaction.payload;

import com.google.gson.annotations.SerializedName;

public class ConversationRequest {
    @SerializedName("original_conversation_name")
    private  String originalConversationName;

    @SerializedName("conversation_name")
    private  String conversationName;

    @SerializedName("title")
    private  String title;

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setOriginalConversationName(String originalConversationName) {
        this.originalConversationName = originalConversationName;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
