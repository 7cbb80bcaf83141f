package app.transaction.payload;

import json.JsonKey;

/**
 * Request body for a file. Unset strings stay null, fileSequence stays 0 and signature stays
 * false. url has no setter.
 */
public class FileRequest {

    @JsonKey("file_name")
    private String fileName;

    @JsonKey("url")
    private String url;

    @JsonKey("type")
    private String type;

    @JsonKey("file_sequence")
    private long fileSequence;

    @JsonKey("board_id")
    private String boardId;

    @JsonKey("conversation_name")
    private String conversationName;

    @JsonKey("page_type")
    private String pageType;

    @JsonKey("is_signature")
    private boolean signature;

    /**
     * Held as a String here, while ResourceRequest holds the same key as a long.
     */
    @JsonKey("resource_sequence")
    private String resourceSequence;

    public String getBoardId() {
        return boardId;
    }

    public void setFileSequence(long fileSequence) {
        this.fileSequence = fileSequence;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setSignature(boolean signature) {
        this.signature = signature;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setResourceSequence(String resourceSequence) {
        this.resourceSequence = resourceSequence;
    }

    public void setType(String type) {
        this.type = type;
    }
}
