/*
 * A mutable holder of email, display name and session token, read through the AccountInfo getters.
 */
package app.binder.support;

import notification.AccountInfo;

/**
 * The account data that account2.AccountManager keeps in step with its own fields.
 */
public class AccountInfoImpl implements AccountInfo {
    private String email;
    private String displayName;
    private String sessionToken;

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Name and token are always set together, while email is set on its own; each field stays null
     * until set.
     */
    public void setAccount(String displayName, String sessionToken) {
        this.displayName = displayName;
        this.sessionToken = sessionToken;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getSessionToken() {
        return sessionToken;
    }
}
