package app;

/**
 * The push settings handed to ApplicationDelegate.setPushHandler; the default one adds nothing.
 */
public interface ServerConfigBase {
}
