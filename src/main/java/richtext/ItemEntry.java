package richtext;

/**
 * An attachment shown under a rich text (or in place, where the text quotes it): an image shown
 * from its URL, or a text that the listener's onSpanClick gets when tapped.
 */
public class ItemEntry {
    private final String text;
    private final String url;
    private final boolean image;

    public ItemEntry(String text, String url, boolean image) {
        this.text = text == null ? "" : text;
        this.url = url;
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public boolean isImage() {
        return image;
    }
}
