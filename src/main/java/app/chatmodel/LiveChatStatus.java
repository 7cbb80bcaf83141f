package app.chatmodel;

public enum LiveChatStatus {
    /**
     * The Live Chat is open
     */
    MEPLiveChatOpen(10),
    /**
     * The Live Chat is open and wait response without time out
     */
    MEPLiveChatOpenWithoutTimeout(12),
    /**
     * The Live Chat is in progress
     */
    MEPLiveChatInProgress(20),
    /**
     * The Live Chat is closed
     */
    MEPLiveChatClosed(40),
    /**
     * The Live Chat is time out closed
     */
    MEPLiveChatTimeoutClosed(50),
    /**
     * The Live Chat is office closed
     */
    MEPLiveChatOfficeClosed(60);

    /**
     * Codes are spaced, not consecutive, so use getCode when a number is needed. MEPLiveChatClosed
     * has ordinal 3 but code 40.
     */
    private final int code;

    private LiveChatStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
