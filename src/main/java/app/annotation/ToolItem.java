/*
 * Mutable record of one annotation tool. Its id selects the row's icon and label and its bit in
 * the tool mask; it also holds an enabled flag and a settable int value.
 */
package app.annotation;

/**
 * AnnotationToolItem Data
 */
public class ToolItem {
    private int id;
    private boolean enabled;
    private int value;

    public ToolItem(int id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
