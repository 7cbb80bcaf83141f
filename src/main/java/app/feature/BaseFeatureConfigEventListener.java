package app.feature;

/**
 * The meeting feature listener that the SDK registers with FeatureConfigHolder: the meet events,
 * plus the countdown tick and the limit message.
 */
public interface BaseFeatureConfigEventListener extends MeetEventListener {
    void onTick(long remaining);

    void onMessage(String message, long limit);
}
