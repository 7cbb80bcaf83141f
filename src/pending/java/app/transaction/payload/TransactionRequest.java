package app.transaction.payload;

import json.JsonKey;

/**
 * Request body for a transaction. transactionSequence stays 0 unless set, and the other fields
 * stay null.
 */
public class TransactionRequest {
    @JsonKey("transaction_title")
    private String transactionTitle;

    @JsonKey("transaction_subtitle")
    private String transactionSubtitle;

    @JsonKey("assignee")
    private String assignee;

    @JsonKey("board_id")
    private String boardId;

    @JsonKey("transaction_sequence")
    private long transactionSequence;

    public void setTransactionSequence(long transactionSequence) {
        this.transactionSequence = transactionSequence;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setTransactionSubtitle(String transactionSubtitle) {
        this.transactionSubtitle = transactionSubtitle;
    }

    public void setTransactionTitle(String transactionTitle) {
        this.transactionTitle = transactionTitle;
    }
}
