package app;

import com.belrazo.binder.ui.vo.RepeatEntity;

/**
 * Converts a meeting's repeat settings to and from an RRULE string (without "RRULE:").
 * Callers also use the names toRrule/buildRule and parseRrule/parseRule for the two calls.
 */
public interface RepeatConverter {
    String toRRule(RepeatEntity entity);

    RepeatEntity fromRRule(String rrule);

    default String toRrule(RepeatEntity entity) {
        return toRRule(entity);
    }

    default String buildRule(RepeatEntity entity) {
        return toRRule(entity);
    }

    default RepeatEntity parseRrule(String rrule) {
        return fromRRule(rrule);
    }

    default RepeatEntity parseRule(String rrule) {
        return fromRRule(rrule);
    }
}
