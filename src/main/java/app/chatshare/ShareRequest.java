package app.chatshare;

/**
 * What the host app's share action receives when the user shares a file or folder link: the
 * share text and the link.
 */
public class ShareRequest {
    private final String text;
    private final String link;

    public ShareRequest(String text, String link) {
        this.text = text;
        this.link = link;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}
