package listeners;

/** Listener the client core is given for its binder events. */
public interface BinderListener {
}
