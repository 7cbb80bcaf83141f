package app;

/**
 * Hands out the shared RepeatConverter (also asked for as getRepeatConverter, getRepeatHelper, getParser or getProvider).
 */
public interface RepeatManager {
    RepeatConverter getRecurrenceRule();

    default RepeatConverter getRepeatConverter() {
        return getRecurrenceRule();
    }

    default RepeatConverter getRepeatHelper() {
        return getRecurrenceRule();
    }

    default RepeatConverter getParser() {
        return getRecurrenceRule();
    }

    default RepeatConverter getProvider() {
        return getRecurrenceRule();
    }
}
