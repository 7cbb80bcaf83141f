package app.presence.api;

/**
 * Supplies users' presence to the SDK. The facade sets none: ClientInternal.getNoOpProvider()
 * gives null.
 */
public interface PresenceProvider {
}
