package listeners;

/**
 * Set on rpc.BinderService (setBinderListener) to hear from the client core. No call of the
 * core's into it is in the project's code.
 */
public interface BinderListener {
}
