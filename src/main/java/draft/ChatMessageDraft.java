package draft;

/**
 * A message about to be sent, handed to an outside comment processor (a ConfirmationListener) so it
 * can confirm the send; it carries the message's plain text.
 */
public class ChatMessageDraft {

    private final String message;

    public ChatMessageDraft(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /** The same text as getMessage(), as the chat screens read it. */
    public String getContent() {
        return message;
    }

    /** The same text as getMessage(), as the feed screens read it. */
    public String getFeed() {
        return message;
    }
}
