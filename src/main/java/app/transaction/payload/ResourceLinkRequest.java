/*
 * Holds a file name, URL, type, resource sequence, board id and conversation name for Gson to
 * write under the annotated snake_case keys, each filled through its own setter.
 */
package app.transaction.payload;

import com.google.gson.annotations.SerializedName;

public class ResourceLinkRequest {

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("url")
    private String url;

    @SerializedName("type")
    private String type;

    /**
     * A primitive long, so a request built without setResourceSequence carries 0 for
     * resource_sequence.
     */
    @SerializedName("resource_sequence")
    private long resourceSequence;

    @SerializedName("board_id")
    private String boardId;

    @SerializedName("conversation_name")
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
