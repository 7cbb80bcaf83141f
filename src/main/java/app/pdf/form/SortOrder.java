/*
 * Pairs a numeric priority with an optional menu-item sort type and direction flags. Lombok
 * generates getters for every field and setters only for ascending and changed. Equality normally
 * compares priority alone, but an instance with priority 22 compares by sort type instead.
 */
package app.pdf.form;

import lombok.Getter;
import lombok.Setter;
import app.chat.settings.ChatConfig;

@Getter
public class SortOrder {
    /**
     * Both shared constants are built with changed false and ascending true. Their setters still
     * work, so changing them affects every user of the constant.
     */
    public static final SortOrder HIDDEN_SORT = new SortOrder(-10, false);
    public static final SortOrder TOP_SORT = new SortOrder(500, false);

    private ChatConfig.ChatMenuItem sortType;
    private int priority;
    @Setter
    private boolean ascending = true;
    @Setter
    private boolean changed;

    public SortOrder(int priority, boolean changed) {
        this.priority = priority;
        this.changed = changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SortOrder other = (SortOrder)o;
            if (this.getPriority() == 22) {
                return this.sortType != null ? this.sortType.equals(other.getSortType()) : false;
            } else {
                return new org.apache.commons.lang3.builder.EqualsBuilder().append(this.priority, other.priority).isEquals();
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37).append(this.priority).toHashCode();
    }
}
