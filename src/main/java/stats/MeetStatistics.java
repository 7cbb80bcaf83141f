package stats;

/**
 * An ended meet's statistics, as its meet binder keeps them (JSON, read with Gson).
 */
public class MeetStatistics {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
