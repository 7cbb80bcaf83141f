/*
 * Checked exception for component operations, carrying a message and optionally the exception that
 * caused it.
 */
package app.component;

public class ComponentException extends Exception {

    public ComponentException(String detailMessage) {
        super(detailMessage);
    }

    public ComponentException(String detailMessage, Exception cause) {
        super(detailMessage, cause);
    }
}
