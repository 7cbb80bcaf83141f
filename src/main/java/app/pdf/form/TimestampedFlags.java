/*
 * Holds a date with locked and selected flags, read through Lombok getters. Only selected has a
 * setter, and each constructor sets a different subset of the fields.
 */
package app.pdf.form;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
public class TimestampedFlags {

    private Date date;
    private boolean locked = false;
    @Setter
    private boolean selected;

    public TimestampedFlags(Date date, boolean selected) {
        this.date = date;
        this.selected = selected;
    }

    /**
     * Leaves date null and selected false, so only the locked flag carries a value.
     */
    public TimestampedFlags(boolean locked) {
        this.locked = locked;
    }
}
