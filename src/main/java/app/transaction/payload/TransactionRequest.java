/*
 * Holds a transaction's title, subtitle, assignee, board id and sequence for Gson. The title and
 * subtitle use transaction_-prefixed keys, unlike the plain title and subtitle keys of the
 * assignee request.
 */
package app.transaction.payload;

import com.google.gson.annotations.SerializedName;

public class TransactionRequest {
    @SerializedName("transaction_title")
    private String transactionTitle;

    @SerializedName("transaction_subtitle")
    private String transactionSubtitle;

    @SerializedName("assignee")
    private String assignee;

    @SerializedName("board_id")
    private String boardId;

    /**
     * A primitive long, so it is written as 0 until setTransactionSequence is called.
     */
    @SerializedName("transaction_sequence")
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
