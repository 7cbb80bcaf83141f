/*
 * Describes one file for a JSON request: callers fill it through setters, Gson writes each field
 * under its annotated key, and the board id is the only value that can be read back.
 */
package app.transaction.payload;

import com.google.gson.annotations.SerializedName;

public class FileRequest {

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("url")
    private String url;

    @SerializedName("type")
    private String type;

    /**
     * A primitive long, so a request built without setFileSequence writes 0 here.
     */
    @SerializedName("file_sequence")
    private long fileSequence;

    @SerializedName("board_id")
    private String boardId;

    @SerializedName("conversation_name")
    private String conversationName;

    @SerializedName("page_type")
    private String pageType;

    /**
     * The Java name drops the is_ prefix but the JSON key keeps it, and a flag that is never set
     * stays false.
     */
    @SerializedName("is_signature")
    private boolean signature;

    /**
     * Unlike fileSequence this sequence is a String, so it stays null until set.
     */
    @SerializedName("resource_sequence")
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
