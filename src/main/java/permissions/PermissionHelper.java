package permissions;

/**
 * Checks the password of a protected PDF before the page view opens it.
 */
public interface PermissionHelper {
    /** 0 when the file opens with password, another value when it does not. */
    int checkPassword(String filePath, String password);

    /** Releases the document opened by the last check. */
    void close();
}
