/*
 * Hands out one shared RepeatRuleConverter, created on the first call when the holder class is
 * initialised, which the JVM does only once even under concurrent calls.
 */
package app.recurrence;

import app.RepeatConverter;
import app.RepeatManager;

/**
 * RecurrenceRuleProvider exposes a shared recurrence rule converter.
 */

public class RecurrenceRuleProvider implements RepeatManager {

    private static class DefaultRuleHolder {
        public static final RepeatConverter DEFAULT_RULE = new RepeatRuleConverter();
    }

    @Override
    public RepeatConverter getRecurrenceRule() {
        return RecurrenceRuleProvider.DefaultRuleHolder.DEFAULT_RULE;
    }
}
