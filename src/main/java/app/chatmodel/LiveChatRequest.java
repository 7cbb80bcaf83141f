package app.chatmodel;

/**
 * A service request that the leave-message screen created, as it is handed to the host's
 * meet-event listener: the conversation (board) it went to and the request's todo sequence.
 */
public class LiveChatRequest {
    private final String boardId;
    private final String todoSequence;

    public LiveChatRequest(String boardId, String todoSequence) {
        this.boardId = boardId;
        this.todoSequence = todoSequence;
    }

    public String getBoardId() {
        return boardId;
    }

    public String getTodoSequence() {
        return todoSequence;
    }

    @Override
    public String toString() {
        return "LiveChatRequest{boardId='" + boardId + "', todoSequence='" + todoSequence + "'}";
    }
}
