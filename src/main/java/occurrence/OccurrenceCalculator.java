package occurrence;

/**
 * Gives the start times of a recurring meeting's occurrences within a time range.
 */
public interface OccurrenceCalculator {
    /**
     * @param timezoneId        the meeting's time zone
     * @param recurrenceRule    an RRULE, with or without its "RRULE:" prefix
     * @param recurrenceException the excluded dates (EXDATE text)
     * @param startTime         the first occurrence, in ms
     * @param rangeFrom         range start, in ms, inclusive
     * @param rangeTo           range end, in ms, inclusive
     * @param includeStart      whether startTime itself is returned
     */
    long[] getOccurrenceTimes(String timezoneId, String recurrenceRule, String recurrenceException,
                              long startTime, long rangeFrom, long rangeTo, boolean includeStart);

    /** The same call under the name that the meeting helpers use. */
    default long[] calculateOccurrences(String timezoneId, String recurrenceRule, String recurrenceException,
                                        long startTime, long rangeFrom, long rangeTo, boolean includeStart) {
        return getOccurrenceTimes(timezoneId, recurrenceRule, recurrenceException, startTime, rangeFrom,
                rangeTo, includeStart);
    }
}
