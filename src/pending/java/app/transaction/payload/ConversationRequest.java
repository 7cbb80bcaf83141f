package app.transaction.payload;

import json.JsonKey;

/**
 * Carries both the previous and the new conversation name, plus a title. Unset fields stay null.
 */
public class ConversationRequest {
    @JsonKey("original_conversation_name")
    private  String originalConversationName;

    @JsonKey("conversation_name")
    private  String conversationName;

    @JsonKey("title")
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
