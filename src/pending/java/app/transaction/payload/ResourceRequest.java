package app.transaction.payload;

import json.JsonKey;

public class ResourceRequest {

    @JsonKey("file_name")
    private String fileName;

    @JsonKey("conversation_name")
    private String conversationName;

    @JsonKey("type")
    private String type;

    @JsonKey("board_id")
    private String boardId;

    @JsonKey("resource_sequence")
    private long resourceSequence;

    @JsonKey("url")
    private String url;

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
