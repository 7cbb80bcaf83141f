package app;

/**
 * Hands out the shared RepeatConverter.
 */
public interface RepeatManager {
    RepeatConverter getRecurrenceRule();
}
