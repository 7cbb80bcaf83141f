package notification;

/**
 * Who the push notifications are for: the account's email, or its display name and session
 * token when it has no email.
 */
public interface AccountInfo {
    String getEmail();

    String getDisplayName();

    String getSessionToken();
}
