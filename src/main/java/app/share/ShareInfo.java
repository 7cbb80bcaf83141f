package app.share;

/**
 * Text that the SDK hands to the host's share handler, with the title or link that goes with it.
 */
public class ShareInfo {
    private final String text;
    private final String title;

    public ShareInfo(String text, String title) {
        this.text = text;
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
