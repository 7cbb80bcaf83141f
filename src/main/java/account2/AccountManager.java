/*
 * Holds the signed-in account's email, display name and session token in one eagerly created
 * shared instance, and passes changed values to a remote service whenever the service check
 * reports it running. getAccountInfo copies those values into a lazily built AccountInfoImpl,
 * using the email when one is set and otherwise the name and token. The class also keeps server
 * domains in two exclusive modes, writing them to private shared preferences on each set and
 * reading them back in reload. The link config and the transaction callback are only stored and
 * returned.
 */
package account2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.common.LinkConfig;

import listeners.Callback;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.chat.model.TransactionData;


import java.util.Objects;

import notification.AccountInfo;

import app.binder.support.AccountInfoImpl;

public class AccountManager {
    private String displayName;
    private String email;
    private String sessionToken;
    private Callback<TransactionData> transactions;
    /**
     * Created when the class loads, so every getInstance call returns this same object.
     */
    private static final AccountManager INSTANCE = new AccountManager();
    private AccountInfoImpl accountInfo;

    private AccountManager() {
    }

    /**
     * Returns whatever the running-service check reports; both account setters use it to decide
     * whether to forward a change.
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
        // A changed email is forwarded with every other argument null. The email must not be null
        // when the check passes, since equals is called on it. The field is updated whether or not
        // anything was forwarded.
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
        // Forwards when either value differs from the stored one. For example, the same name with
        // a new token is still sent, and both values go along with it.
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

    public void handleEvent(Object event) {

    }

    public Object getPendingEvent() {
        return null;
    }

    public AccountInfo getAccountInfo() {
        // Locks on the class object, so concurrent callers share one AccountInfoImpl and never
        // interleave its updates.
        synchronized (AccountManager.class) {
            if (accountInfo == null) {
                accountInfo = new AccountInfoImpl();
            }
            // An email takes priority over name and token. With email "a" stored and the info's
            // email null, only setEmail("a") runs, and the name and token on the info are left
            // untouched.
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

    /**
     * The server domains of the account: a base domain, or an https/wss pair. They are kept in the
     * SDK's preferences, and reload() reads them back.
     */
    private static final String PREFS_CONFIG = "belrazo_cfg";
    private static final String KEY_BASE_DOMAIN = "base_domain";
    private static final String KEY_HTTPS_DOMAIN = "https_domain";
    private static final String KEY_WSS_DOMAIN = "wss_domain";

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;
    private LinkConfig linkConfig;

    public void setLinkConfig(LinkConfig linkConfig) {
        this.linkConfig = linkConfig;
    }

    public LinkConfig getLinkConfig() {
        return linkConfig;
    }

    public void setBaseDomain(String baseDomain) {
        // Choosing a base domain clears the https/wss pair, and setDomains clears the base domain,
        // so at most one mode is stored at a time.
        this.baseDomain = baseDomain;
        this.httpsDomain = null;
        this.wssDomain = null;
        saveDomains();
    }

    public void setDomains(String httpsDomain, String wssDomain) {
        this.baseDomain = null;
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
        saveDomains();
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    /**
     * The domain the account's web requests go to: the https domain when one is set, else the base
     * domain.
     */
    public String getDomain() {
        return httpsDomain != null ? httpsDomain : baseDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    /**
     * The domain fields stay null after startup until reload or a setter runs. A key that is
     * missing from the preferences reads back as null.
     */
    public void reload() {
        SharedPreferences prefs = ApplicationDelegate.getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE);
        baseDomain = prefs.getString(KEY_BASE_DOMAIN, null);
        httpsDomain = prefs.getString(KEY_HTTPS_DOMAIN, null);
        wssDomain = prefs.getString(KEY_WSS_DOMAIN, null);
    }

    private void saveDomains() {
        // Writing null with putString removes that key, so the mode that was cleared also
        // disappears from storage. apply updates memory at once and writes to disk in the
        // background.
        ApplicationDelegate.getSharedPreferences(PREFS_CONFIG, Context.MODE_PRIVATE).edit()
                .putString(KEY_BASE_DOMAIN, baseDomain)
                .putString(KEY_HTTPS_DOMAIN, httpsDomain)
                .putString(KEY_WSS_DOMAIN, wssDomain)
                .apply();
    }

    public void setTransactions(Callback<TransactionData> transactions) {
        this.transactions = transactions;
    }
}
