package chat;

/**
 * What is about to be sent to a conversation (a text, a voice message or a file), as the content
 * checkers and processors (app.chat.settings.ChatActionHandler, ActionDispatcher) see it: its
 * message type, the file's size and extension, and the custom info a processor attaches, which
 * the request carries as custom_info when it is enabled.
 */
public class ChatInfo {

    public enum MessageType {
        TextMessage,
        File,
        VoiceMessage
    }

    private MessageType type;
    private long fileSize;
    private String fileExtension;
    private String customInfo;
    private boolean customInfoEnabled;

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /** The size the content checks compare with the allowed maximum. */
    public long getSize() {
        return fileSize;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /** The type the content checks match against the allowed types: the file's extension. */
    public String getContentType() {
        return fileExtension;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public boolean isCustomInfoEnabled() {
        return customInfoEnabled;
    }

    public void setCustomInfoEnabled(boolean customInfoEnabled) {
        this.customInfoEnabled = customInfoEnabled;
    }

    /** A separate copy with the same fields, so later changes to this one don't reach it. */
    public ChatInfo copy() {
        return copyInto(new ChatInfo());
    }

    protected <T extends ChatInfo> T copyInto(T target) {
        target.setType(type);
        target.setFileSize(fileSize);
        target.setFileExtension(fileExtension);
        target.setCustomInfo(customInfo);
        target.setCustomInfoEnabled(customInfoEnabled);
        return target;
    }
}
