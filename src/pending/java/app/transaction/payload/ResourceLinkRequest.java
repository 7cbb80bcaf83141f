package app.transaction.payload;

import json.JsonKey;

/**
 * Uses the same keys as ResourceRequest. Unset strings stay null and resourceSequence stays 0.
 */
public class ResourceLinkRequest {

    @JsonKey("file_name")
    private String fileName;

    @JsonKey("url")
    private String url;

    @JsonKey("type")
    private String type;

    @JsonKey("resource_sequence")
    private long resourceSequence;

    @JsonKey("board_id")
    private String boardId;

    @JsonKey("conversation_name")
    private String conversationName;

    public void setResourceSequence(long resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
