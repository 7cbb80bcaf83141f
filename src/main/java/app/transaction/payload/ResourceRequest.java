/*
 * Holds the file name, conversation name, type, board id, resource sequence and URL that Gson
 * writes under the annotated keys, each set through its own setter.
 */
package app.transaction.payload;

import com.google.gson.annotations.SerializedName;

public class ResourceRequest {

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("conversation_name")
    private String conversationName;

    @SerializedName("type")
    private String type;

    @SerializedName("board_id")
    private String boardId;

    /**
     * If never set, this long stays 0, so resource_sequence is still written as a number.
     */
    @SerializedName("resource_sequence")
    private long resourceSequence;

    @SerializedName("url")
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
