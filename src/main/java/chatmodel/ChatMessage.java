package chatmodel;

/**
 * A page item the user opened, as handed to the host's item listener: the attachment info and the
 * document map of the page, both as the JSON text the page carries.
 */
public class ChatMessage {
    private final String attachInfo;
    private final String docMap;

    public ChatMessage(String attachInfo, String docMap) {
        this.attachInfo = attachInfo;
        this.docMap = docMap;
    }

    public String getAttachInfo() {
        return attachInfo;
    }

    public String getDocMap() {
        return docMap;
    }
}
