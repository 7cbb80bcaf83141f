package app;

/**
 * Hands out the shared RepeatConverter (also asked for as getRepeatConverter or getRepeatHelper).
 */
public interface RepeatManager {
    RepeatConverter getRecurrenceRule();

    default RepeatConverter getRepeatConverter() {
        return getRecurrenceRule();
    }

    default RepeatConverter getRepeatHelper() {
        return getRecurrenceRule();
    }
}
