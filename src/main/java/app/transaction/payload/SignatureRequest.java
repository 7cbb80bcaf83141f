/*
 * Holds a document name, assignees, URL, signature sequence and board id that Gson writes as JSON
 * under the annotated keys, filled through setters.
 */
package app.transaction.payload;

import com.google.gson.annotations.SerializedName;

public class SignatureRequest {
    @SerializedName("document_name")
    private String documentName;

    /**
     * All assignees share one String field, so the JSON assignees value is a single string, not an
     * array.
     */
    @SerializedName("assignees")
    private String assignees;

    @SerializedName("url")
    private String url;

    @SerializedName("signature_sequence")
    private long signatureSequence;

    @SerializedName("board_id")
    private String boardId;

    public void setSignatureSequence(long signatureSequence) {
        this.signatureSequence = signatureSequence;
    }

    public void setAssignees(String assignees) {
        this.assignees = assignees;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }


    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

}
