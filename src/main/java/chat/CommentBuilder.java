package chat;

/**
 * Builds the ChatInfo of a comment or file before it is sent. build() gives a separate copy that is
 * itself a CommentBuilder, so the interactors can set the processor's custom info on it later.
 */
public class CommentBuilder extends ChatInfo {

    public CommentBuilder setMessageType(MessageType type) {
        setType(type);
        return this;
    }

    public ChatInfo build() {
        return copy();
    }

    @Override
    public CommentBuilder copy() {
        return copyInto(new CommentBuilder());
    }
}
