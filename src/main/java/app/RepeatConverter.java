package app;

import com.belrazo.binder.ui.vo.RepeatEntity;

/**
 * Converts a meeting's repeat settings to and from an RRULE string (without "RRULE:").
 */
public interface RepeatConverter {
    String toRRule(RepeatEntity entity);

    RepeatEntity fromRRule(String rrule);
}
