package account2;

import android.content.Context;
import android.text.TextUtils;

import app.ApplicationDelegate;

import listeners.Callback;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.chat.model.TransactionData;

import event.BusEvent;

import java.util.Objects;

import notification.AccountInfo;

import app.binder.support.AccountInfoImpl;

public class AccountManager {
    private String displayName;
    private String email;
    private String sessionToken;
    private Callback<TransactionData> transactions;
    /**
     * This is an eagerly created singleton, reached only through getInstance.
     */
    private static final AccountManager INSTANCE = new AccountManager();
    private AccountInfoImpl accountInfo;

    private AccountManager() {
    }

    /**
     * Returns true only while the service reported by AndroidUtils is running.
     */
    private boolean isPaymentEnabled(Context context) {
        if (!AndroidUtils.isServiceRunning(context)) {
            return false;
        }

        return true;
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    public void setEmail(String email) {
        // While the service runs, email must not be null. The service is restarted only when the
        // email actually changes, but the field is always stored.
        if (isPaymentEnabled(ApplicationDelegate.getContext())
                && !email.equals(this.email)) {
            ApplicationDelegate.startRemoteService(
                    ApplicationDelegate.getContext(),
                    null, email, null, null
            );
        }
        this.email = email;
    }

    public void setAccount(String displayName, String sessionToken) {
        // Same rule as setEmail: both values must be non-null while the service runs, and a change
        // in either one restarts the service.
        if (isPaymentEnabled(ApplicationDelegate.getContext())
                && (!displayName.equals(this.displayName) || !sessionToken.equals(this.sessionToken))) {
            ApplicationDelegate.startRemoteService(
                    ApplicationDelegate.getContext(),
                    null, null, displayName, sessionToken
            );
        }
        this.displayName = displayName;
        this.sessionToken = sessionToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Callback<TransactionData> getTransactions() {
        return transactions;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void handleEvent(BusEvent event) {

    }

    public BusEvent getPendingEvent() {
        return null;
    }

    public AccountInfo getAccountInfo() {
        // Lazy creation and syncing happen under the class lock, so concurrent callers share one
        // AccountInfoImpl.
        synchronized (AccountManager.class) {
            if (accountInfo == null) {
                accountInfo = new AccountInfoImpl();
            }
            // A non-empty email takes precedence. Display name and session token are only synced
            // when there is no email.
            if (!TextUtils.isEmpty(getEmail())) {
                if (!Objects.equals(accountInfo.getEmail(), getEmail())) {
                    accountInfo.setEmail(getEmail());
                }
            } else {
                if (!Objects.equals(accountInfo.getDisplayName(), displayName)
                        || !Objects.equals(accountInfo.getSessionToken(), sessionToken)) {
                    accountInfo.setAccount(displayName, sessionToken);
                }
            }
            return accountInfo;
        }
    }

    public void setTransactions(Callback<TransactionData> transactions) {
        this.transactions = transactions;
    }
}
