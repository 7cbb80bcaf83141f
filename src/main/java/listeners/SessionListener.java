package listeners;

/**
 * Set on rpc.BinderService (setSessionListener) to hear of session changes. No call of the
 * core's into it is in the project's code.
 */
public interface SessionListener {
}
