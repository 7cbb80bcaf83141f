package app.transaction.payload;

import json.JsonKey;

/**
 * Request body for a signature. url has no setter, and signatureSequence stays 0 unless set.
 */
public class SignatureRequest {
    @JsonKey("document_name")
    private String documentName;

    /**
     * All assignees travel in a single String field.
     */
    @JsonKey("assignees")
    private String assignees;

    @JsonKey("url")
    private String url;

    @JsonKey("signature_sequence")
    private long signatureSequence;

    @JsonKey("board_id")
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
