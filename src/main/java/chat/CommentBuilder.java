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

    public CommentBuilder build() {
        return copy();
    }

    /**
     * Geotagging rides on the comment's custom info: switching it on enables the custom info that
     * the chat content handler fills in.
     */
    public CommentBuilder setGeotagging(boolean enabled) {
        setCustomInfoEnabled(enabled);
        return this;
    }

    @Override
    public CommentBuilder copy() {
        return copyInto(new CommentBuilder());
    }
}
