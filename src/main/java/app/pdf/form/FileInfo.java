/*
 * Holds a file's name, size, optional URL and a mutable selection mark. The name, size and URL are
 * set only in the constructors, and only the selection changes afterwards.
 */
package app.pdf.form;

public class FileInfo {
    private String name;
    private int size;
    private String url;
    private boolean selected;

    /**
     * Leaves url null and selected false, so getUrl returns null for files built this way.
     */
    public FileInfo(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public FileInfo(String name, int size, String url) {
        this.name = name;
        this.size = size;
        this.url = url;
    }
}
