/*
 * Orders binder templates by ascending sequence and returns -1, 0 or 1 from direct comparisons, so
 * large long values cannot overflow.
 */
package app.servicerequest;

import com.belrazo.binder.model.entity.BinderTemplate;

public final class EntityComparator {
    public static int compareByTime(BinderTemplate o1, BinderTemplate o2) {
        long sequence1 = o1.getSequence();
        long sequence2 = o2.getSequence();
        if (sequence1 > sequence2) {
            return 1;
        } else if (sequence1 == sequence2) {
            return 0;
        } else {
            return -1;
        }
    }
}
