package listeners;

/** Listener the client core is given for its session events. */
public interface SessionListener {
}
