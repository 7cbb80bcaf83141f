/*
 * Keeps one process-wide manager for a set of stored accounts. It switches the active account,
 * logs out and deletes accounts, picks the next logged-in account, and shows the related dialog
 * and snackbars. Per-account state lives in preferences keyed by domain: a session-timeout flag
 * and a last-active timestamp. Switching runs switchAccount, then doSwitchAccount, then
 * notifySwitchSuccess, either at once when offline or after a status query and a connection-state
 * subscription. Logout runs logoutAccount, removeAccount, deleteAccount and doDeleteAccount, and
 * then switchToNextAccount when the removed account was current. That last step reports to an
 * AccountListener through NextAccountCallback and SwitchDoneCallback.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ConnectionStatusHelper;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.resources.ClientInternal;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.binder.support.InteractorFactory;

public class AccountManager {
    private static final String TAG = "AccountManager";

    /**
     * Set to true by logoutAccount before it removes an account; setLoggingOut is its only writer.
     */
    private final AtomicBoolean loggingOut = new AtomicBoolean(false);
    /**
     * Only setSwitchingInProgress writes this flag.
     */
    private final AtomicBoolean switchingInProgress = new AtomicBoolean(false);

    /**
     * Every account listing and deletion in this class goes through this interactor.
     */
    private final AccountInteractor accountInteractor = new AccountInteractorImpl();
    /**
     * Kept so that showing a new logged-out dialog can first dismiss one that is still on screen.
     */
    private AlertDialog loggedOutDialog;
    /**
     * Refreshed by updateCurrentAccount. doSwitchAccount uses it to stamp the outgoing account,
     * and removeAccount compares against it to decide whether a removed account was the current
     * one.
     */
    private Account currentAccount;

    public interface AccountInfo {
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {
        public static final AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager getInstance() {
        return AccountManager.SingletonHolder.INSTANCE;
    }

    private AccountManager() {
    }

    public void setLoggingOut(boolean loggingOut) {
        this.loggingOut.set(loggingOut);
    }


    public void setSwitchingInProgress(boolean switchingInProgress) {
        this.switchingInProgress.set(switchingInProgress);
    }

    public void deleteAccount(Account account, Callback<Void> callback) {
        Log.d(TAG, "deleteAccount(), account={}", account);

        // A null account only logs a warning, and callback is never invoked, so the caller
        // receives no result at all.
        if (account == null) {
            Log.w(TAG, "deleteAccount() account is invalid.");
            return;
        }

        // the account is deleted whether or not reading the group object succeeds
        account.readGroupObject(new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                doDeleteAccount(account, callback);
            }

            @Override
            public void onError3(int errorCode, String message) {
                doDeleteAccount(account, callback);
            }
        });
    }

    /**
     * The title is formatted with the account's tags. The dialog is not cancelable, so back or an
     * outside touch cannot close it; one of the three buttons or a programmatic dismiss must.
     */
    public void showAccountLoggedOutDialog(Context context, Account loggedOutAccount,
                                           DialogInterface.OnClickListener posClickListener,
                                           DialogInterface.OnClickListener negClickListener,
                                           DialogInterface.OnClickListener neutralClickListener,
                                           DialogInterface.OnDismissListener dismissListener) {
        Log.d(TAG, "showAccountLoggedOutDialog(), context={}", context);

        // Only one dialog is tracked, so an earlier one still showing is closed and then replaced.
        if (loggedOutDialog != null && loggedOutDialog.isShowing()) {
            loggedOutDialog.dismiss();
        }

        String sp = loggedOutAccount.getTags();
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(context.getString(StringRes.logged_out_dialog_title, sp))
                .setMessage(StringRes.logged_out_dialog_message)
                .setPositiveButton(StringRes.logged_out_dialog_positive, posClickListener)
                .setNegativeButton(StringRes.logged_out_dialog_negative, negClickListener)
                .setNeutralButton(StringRes.logged_out_dialog_neutral, neutralClickListener)
                .setCancelable(false);

        loggedOutDialog = builder.create();
        // The dismiss listener is attached to the created dialog before it is shown.
        loggedOutDialog.setOnDismissListener(dismissListener);
        loggedOutDialog.show();
    }

    public void switchAccount(Account account, Callback<Void> callback) {
        switchAccount(account, true, callback);
    }

    /**
     * Calls readGroupObject with a null callback on every listed account. currentAccount becomes
     * the last account whose domain equals the base domain from account2.AccountManager; with no
     * match, the earlier value stays.
     */
    public void updateCurrentAccount() {
        Log.d(TAG, "updateCurrentAccount()");

        List<Account> accountList = accountInteractor.listAccounts();

        for (Account account : accountList) {
            account.readGroupObject(null);
            if (TextUtils.equals(account2.AccountManager.getInstance().getBaseDomain(), account.getDomain())) {
                currentAccount = account;
            }
        }
    }

    public AccountInfo getSessionInfo() {
        return null;
    }

    /**
     * Rejects switching to the current user (500) or to a domain whose session timed out (408).
     * When offline is true, the switch runs at once; otherwise the account status is queried
     * first. callback may be null.
     */
    public void switchAccount(final Account account, boolean offline, Callback<Void> callback) {
        Log.d(TAG, "switchAccount(), account={}, offline={}", account, offline);
        if (account.isCurrentUser()) {
            Log.w(TAG, "switchAccount: cannot switch to self!");
            if (callback != null) {
                callback.onError3(500, "cannot switch to self");
            }
            return;
        }

        if (AccountManager.isSessionTimedOut(account.getDomain())) {
            Log.w(TAG, "switchAccount: session timeout!");
            if (callback != null) {
                callback.onError3(408, "session timeout");
            }
            return;
        }

        // Wrapped in a Runnable so both the offline path and each queryStatus outcome run the same
        // switch.
        final Runnable switcher = () -> doSwitchAccount(account, callback, offline);
        if (offline) {
            switcher.run();
        } else {
            account.queryStatus(new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "queryStatus: success");
                    switcher.run();
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "queryStatus: errorCode={}, message={}", errorCode, message);
                    // A failed status query still goes on; doSwitchAccount then decides by
                    // whatever status the account already holds.
                    switcher.run();
                }
            });
        }
    }

    /**
     * More failures: a LOGGED_OUT status gives 2085, and an empty domain gives 3000 with a null
     * message. Otherwise the outgoing account is stamped, the new domain is set up, and success
     * waits on settings loading (offline) or on connection state (online).
     */
    private void doSwitchAccount(final Account account, final Callback<Void> done, boolean offline) {
        Log.d(TAG, "account state = {}", account.getStatus());
        if (account.getStatus() == Account.AccountStatus.LOGGED_OUT) {
            if (done != null)
                done.onError3(2085, "this account has been logged out");
            return;
        }

        String baseDomain = account.getDomain();
        Log.d(TAG, "switchAccount: baseDomain={}", baseDomain);
        if (TextUtils.isEmpty(baseDomain)) {
            if (done != null) {
                done.onError3(3000, null);
            }
            return;
        }

        Log.d(TAG, "switchAccount: mLastAccount={}", currentAccount);
        // The outgoing account gets a fresh last-active time only while its session is not timed
        // out, so a timed-out account keeps its old stamp.
        if (currentAccount != null && !isSessionTimedOut(currentAccount.getDomain())) {
            Log.d(TAG, "switchAccount: not timed out");
            setLastActiveTimestamp(currentAccount.getDomain(), System.currentTimeMillis());
        }

        // switch to use the new account
        Log.v(TAG, "setupDomain(), domain={}", baseDomain);
        // The domain is set up before waiting on settings or connection, so those listeners watch
        // the new account.
        MepClient.setupDomain2(baseDomain, null);

        if (offline) {
            BinderSettingsInteractor settingsInteractor = MyProfileInteractorImpl.getInstance();
            // While settings are LOADING, success is deferred until LoadingFinishListener sees the
            // load close; in any other state it is reported at once.
            if (settingsInteractor.getLoadState() == BinderSettingsInteractor.LoadState.LOADING) {
                settingsInteractor.addStateListener(new LoadingFinishListener(this, account, baseDomain, done, settingsInteractor));
            } else {
                notifySwitchSuccess(account, baseDomain, true, done);
            }
        } else {
            ConnectionStatusHelper helper = new ConnectionStatusHelper();
            ConnectionChangeListener listener = new ConnectionChangeListener(this, account, baseDomain, done);
            listener.helper = helper;
            // Stored so cancelPendingConnection can unsubscribe; a later online switch overwrites
            // it.
            pendingConnection = helper;
            helper.subscribe(listener);
        }
    }

    /**
     * The connection subscription from the latest online switch, or null after
     * cancelPendingConnection.
     */
    ConnectionStatusHelper pendingConnection;

    /**
     * Finishes a switch. It clears the new domain's timeout flag, stamps its activity time, saves
     * the base domain preference, refreshes currentAccount, and passes done to replaceTerms; this
     * method never invokes done itself.
     */
    final void notifySwitchSuccess(Account account, String baseDomain, boolean offline, Callback<Void> done) {
        Log.d(TAG, "notifySwitchSuccess(), domain={}", baseDomain);

        // After this, isSessionTimedOut reports false for this domain, so a later switch back here
        // is not rejected with 408.
        removeSessionTimeout(account.getDomain());

        // update last active timestamp
        setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());

        PreferenceUtil.putPreference(ApplicationDelegate.getContext(), "key_pref_app_base_domain", baseDomain);
        // Runs after the preference write above, though the base domain it compares against comes
        // from account2.AccountManager, not that preference.
        AccountManager.getInstance().updateCurrentAccount();
        InteractorFactory.getInstance().replaceTerms(offline, done);

        UiUtils.postEventNow();

    }

    /**
     * A null activity or account shows nothing.
     */
    public void showAccountMessage(Activity activity, Account account) {
        if (activity == null || account == null) {
            return;
        }

        // Anchors to the dedicated snackbar view when the layout has one, else to the activity's
        // content root.
        View root = activity.findViewById(ViewIds.snackbar_anchor);
        if (root == null) {
            root = activity.findViewById(android.R.id.content);
        }

        String message;
        String sp = account.getTags();
        message = ApplicationDelegate.getStringWithArgs(StringRes.account_message, sp);

        SnackbarUtils.showSnackbar(root, message, Snackbar.LENGTH_LONG);
    }

    /**
     * Only an Activity context has views to anchor to. Any other context shows nothing and returns
     * null, so callers must handle a null result.
     */
    public Snackbar showAccountSnackbar(Context context) {
        if (context instanceof Activity) {
            Activity sessionActivity = ((Activity) context);
            View root = sessionActivity.findViewById(ViewIds.snackbar_anchor);
            if (root == null) {
                root = sessionActivity.findViewById(android.R.id.content);
            }
            Snackbar snackbar = SnackbarUtils.makeSnackbar(root.getContext(), root,
                    ApplicationDelegate.getStringById(StringRes.account_snackbar_message), Snackbar.LENGTH_LONG, true);
            snackbar.show();
            return snackbar;
        }

        return null;
    }

    /**
     * May call callback twice. The first call gives the cached sum from getInactiveBadgeTotal. The
     * second comes from whichever non-current account's queryStatus success brings the latch to
     * zero. Example: three accounts, one current, others cached at 2 and 5, first 7; if both
     * queries succeed with 3 and 4, the second call gives 7 again from fresh values.
     */
    public void queryTotalInactiveBadgeNumber(Callback<Integer> callback) {
        List<Account> accountList = getAccountList();
        if (callback != null) {
            int cacheTotal = getInactiveBadgeTotal(accountList);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), cacheTotal={}", cacheTotal);
            callback.onSuccess(cacheTotal);
        }

        if (accountList != null) {
            final AtomicInteger total = new AtomicInteger(0);
            Log.v(TAG, "queryTotalInactiveBadgeNumber(), accountListSize={}", accountList.size());

            int listSize = accountList.size();
            // With zero or one account there are no other accounts to query, so the second report
            // is 0.
            if (listSize > 1) {
                // Counts one per account, including the current one, so a zero count means every
                // account has finished.
                final CountDownLatch latch = new CountDownLatch(listSize);
                for (final Account account : accountList) {
                    // The current user contributes no badges but still has to release its latch
                    // slot.
                    if (account.isCurrentUser()) {
                        latch.countDown();
                    } else {
                        account.queryStatus(new Callback<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                total.addAndGet(account.getBadgeNum());
                                latch.countDown();
                                Log.v(TAG, "queryTotalInactiveBadgeNumber(), total={}", total.get());
                                // Only the call that finishes last sees a zero count, and it is
                                // the one that reports the fresh total.
                                if (callback != null && latch.getCount() == 0) {
                                    callback.onSuccess(total.get());
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String message) {
                                Log.w(TAG, "queryTotalInactiveBadgeNumber() onError, errorCode={}, message={}", errorCode, message);
                                // A failed query releases its slot without adding badges and
                                // without calling callback.
                                latch.countDown();
                            }
                        });
                    }
                }
            } else {
                if (callback != null) {
                    callback.onSuccess(total.get());
                }
            }
        }
    }

    /**
     * Sums badges for accounts other than the current user, and only when there are at least two
     * accounts. Example: badges 4 (current), 2 and 3 give 5; a single account or a null list gives
     * 0.
     */
    public int getInactiveBadgeTotal(List<Account> accountList) {
        if (accountList != null && accountList.size() > 1) {
            int total = 0;
            for (Account account : accountList) {
                if (!account.isCurrentUser()) {
                    total += account.getBadgeNum();
                }
            }

            return total;
        }

        return 0;
    }

    /**
     * Drops the stored connection subscription from an online switch, so its pending state change
     * no longer completes that switch.
     */
    public void cancelPendingConnection() {
        if (pendingConnection != null) {
            pendingConnection.unsubscribe();
            pendingConnection = null;
        }
    }

    /**
     * Waits for the settings load that was in progress when an offline switch began, then
     * completes that switch.
     */
    private static class LoadingFinishListener extends BinderSettingsInteractor.EmptyStateListener {
        final AccountManager accountManager;
        final BinderSettingsInteractor settingsInteractor;
        final Account account;
        final String domain;
        final Callback callback;

        LoadingFinishListener(AccountManager accountManager, Account account, String domain, Callback callback, BinderSettingsInteractor settingsInteractor) {
            this.accountManager = accountManager;
            this.account = account;
            this.domain = domain;
            this.callback = callback;
            this.settingsInteractor = settingsInteractor;
        }

        private void removeLoadingListener(BinderSettingsInteractor interactor) {
            interactor.removeStateListener(LoadingFinishListener.this);
        }

        @Override
        public void onClosed() {
            accountManager.notifySwitchSuccess(account, domain, true, callback);
            // Removing the listener is posted to the main handler rather than done inside
            // onClosed.
            AppExecutors.mainHandler().post(() -> removeLoadingListener(settingsInteractor));
        }
    }

    /**
     * Completes an online switch when the connection state arrives, holding what
     * notifySwitchSuccess needs until then.
     */
    private static class ConnectionChangeListener implements Callback<Integer> {
        final AccountManager accountManager;
        final Account account;
        final String domain;
        final Callback callback;
        ConnectionStatusHelper helper;

        ConnectionChangeListener(AccountManager accountManager, Account account, String domain, Callback callback) {
            this.accountManager = accountManager;
            this.account = account;
            this.domain = domain;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Integer state) {
            Log.d(TAG, "onConnectionChange, state={}", state);
            // 1: connected, 2: disconnected
            switch (state) {
                case 1:
                    Log.d(TAG, "switchAccount: CONNECTED");
                    accountManager.notifySwitchSuccess(account, domain, false, callback);
                    helper.unsubscribe();
                    break;
                // Disconnected gives error 3000 with a null message, like an empty domain. Any
                // state other than 1 or 2 does nothing and keeps the subscription open.
                case 2:
                    if (callback != null) {
                        callback.onError3(3000, null);
                    }
                    helper.unsubscribe();
                    break;
            }
        }

        /**
         * Errors are passed on, but the subscription is kept.
         */
        @Override
        public void onError3(int errorCode, String message) {
            if (callback != null) {
                callback.onError3(errorCode, message);
            }
        }
    }

    /**
     * Despite the parameter name, callers pass a domain. For domain d, the key removed is
     * "d.session_timeout"; an empty or null value removes nothing.
     */
    public static void removeSessionTimeout(String email) {
        Log.d(TAG, "removeSessionTimeout: domain={}", email);

        if (!TextUtils.isEmpty(email)) {
            PreferenceUtil.removePreference(ApplicationDelegate.getContext(), String.format("%s.session_timeout", email));
        }
    }

    /**
     * Reads the "<domain>.session_timeout" preference, defaulting to false. A null argument is
     * formatted as the text "null", so the key looked up is "null.session_timeout".
     */
    public static boolean isSessionTimedOut(String email) {
        Log.d(TAG, "isSessionTimedOut: domain={}", email);

        String s = String.format("%s.session_timeout", email);
        boolean ret = (boolean) PreferenceUtil.getPreference(ApplicationDelegate.getContext(), s, false);

        Log.d(TAG, "isSessionTimedOut: ret={}", ret);
        return ret;
    }

    /**
     * Stores epoch milliseconds under "<domain>.last_active_ts"; an empty or null domain only logs
     * a warning.
     */
    public static void setLastActiveTimestamp(String email, long lastActiveTs) {
        if (TextUtils.isEmpty(email)) {
            Log.w(TAG, "setLastActiveTimestamp: invalid domain");
            return;
        }

        Log.d(TAG, "setLastActiveTimestamp: account={}, lastActiveTs={}", email, lastActiveTs);
        PreferenceUtil.putPreference(ApplicationDelegate.getContext(), String.format("%s.last_active_ts", email), lastActiveTs);
    }

    /**
     * Returns the first listed account whose domain equals the argument, or null for a null domain
     * or no match.
     */
    public Account findAccountByDomain(String domain) {
        List<Account> accountList = accountInteractor.listAccounts();

        if (domain != null) {
            for (Account account : accountList) {
                if (Objects.equals(account.getDomain(), domain)) {
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Without an active account, nothing happens and listener is never called.
     */
    public void logoutCurrentAccount(AccountListener listener) {
        Account account = getActiveAccount();
        if (account != null) {
            logoutAccount(account, listener);
        }
    }

    /**
     * The current account id is used as the domain to look up.
     */
    public Account getActiveAccount() {
        String domain = ClientInternal.getCurrentAccountId();
        return findAccountByDomain(domain);
    }

    /**
     * Here isMyself is only logged; removeAccount decides the outcome by comparing with
     * currentAccount.
     */
    public void logoutAccount(Account account, AccountListener listener) {
        final boolean isMyself = account.isCurrentUser();
        Log.d(TAG, "logoutAccount(), account={}, isMyself={}", account, isMyself);

        setLoggingOut(true);
        // Whether reading the group object succeeds or fails, removal goes ahead. deleteAccount
        // reads the group object again before deleting.
        account.readGroupObject(new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                removeAccount(account, listener);
            }

            @Override
            public void onError3(int errorCode, String message) {
                removeAccount(account, listener);
            }
        });
    }

    /**
     * isMyself is computed before deletion. After a successful delete, listener gets exactly one
     * outcome: onLoggedOut when no accounts remain, onDeleted for a non-current account, or a
     * switch to the next account.
     */
    private void removeAccount(Account account, AccountListener listener) {
        final boolean isMyself = account.equals(currentAccount);
        deleteAccount(account, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                List<Account> accountList = getAccountList();
                Log.v(TAG, "deleteAccount: current account list size={}, isMyself={}", accountList.size(), isMyself);
                if (accountList.size() == 0) {
                    if (listener != null) {
                        listener.onLoggedOut(account);
                    }
                } else {
                    if (!isMyself) {
                        if (listener != null) {
                            listener.onDeleted(account);
                        }
                    } else {
                        switchToNextAccount(account, listener);
                    }
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "deleteAccount: errorCode={}, message={}", errorCode, message);
                if (listener != null) {
                    listener.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * On success, clears both per-domain preferences and then reports success. On failure, the
     * preferences stay and the error is passed on.
     */
    private void doDeleteAccount(Account account, Callback<Void> callback) {
        Log.v(TAG, "doDeleteAccount()");
        accountInteractor.deleteAccount(account, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "deleteAccount() onCompleted");

                removeSessionTimeout(account.getDomain());

                // remove last active timestamp
                PreferenceUtil.removePreference(ApplicationDelegate.getContext(), String.format("%s.last_active_ts", account.getDomain()));

                if (callback != null) {
                    callback.onSuccess(aVoid);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "deleteAccount() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        });
    }

    /**
     * Passes excludeMe as true, so the current user is never chosen as the next account.
     */
    public void switchToNextAccount(final Account account, final AccountListener listener) {
        if (accountInteractor == null) {
            Log.w(TAG, "switchToNextAccount: invalid interactor instance!");
            return;
        }
        Log.d(TAG, "switchToNextAccount()");
        queryLoggedInAccount(new NextAccountCallback(this, listener, account), true);
    }

    /**
     * Checks listed accounts one at a time, in list order. It stops at the first one that is not
     * timed out, is LOGGED_IN, and (when excludeMe) is not the current user. With none found, it
     * reports success with null. Example: [A timed out, B LOGGED_OUT, C LOGGED_IN] skips A without
     * a query, queries B and rejects it, then reports C.
     */
    public void queryLoggedInAccount(Callback<Account> callback, boolean excludeMe) {
        List<Account> accountList = accountInteractor.listAccounts();
        final Iterator<Account> iterator = accountList.listIterator();

        Log.d(TAG, "queryLoggedInAccount(), account list size = {}, excludeMe={}", accountList.size(), excludeMe);

        if (iterator.hasNext()) {
            Account account = iterator.next();
            // Each account checked is removed from the list returned by listAccounts, so the
            // iterator ends up holding only the unchecked accounts.
            iterator.remove();
            checkAccountStatus(account, new Callback<Account>() {
                @Override
                public void onSuccess(Account account) {
                    boolean isSessionTimeout = isSessionTimedOut(account.getDomain());
                    Log.v(TAG, "queryLoggedInAccount() omCompleted, account={}, state={}, isSessionTimeout={}",
                            account, account.getStatus(), isSessionTimeout);
                    // A timed-out account reaches here without a status query, and this check
                    // rejects it.
                    if (!isSessionTimeout && // exclude session timeout
                            account.getStatus() == Account.AccountStatus.LOGGED_IN &&
                                    (!excludeMe || !account.isCurrentUser())) {
                        if (callback != null) {
                            callback.onSuccess(account);
                        }
                    } else {
                        if (iterator.hasNext()) {
                            Account acct = iterator.next();
                            iterator.remove();
                            // The same anonymous callback is reused, so the checks run one after
                            // another and never in parallel.
                            checkAccountStatus(acct, this);
                        } else {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    }
                }

                // checkAccountStatus only ever calls onSuccess, so nothing arrives here from it.
                @Override
                public void onError3(int errorCode, String message) {
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }

    /**
     * A timed-out account is returned at once without a network query; the caller decides what to
     * do with it.
     */
    private void checkAccountStatus(Account account, Callback<Account> callback) {
        if (AccountManager.isSessionTimedOut(account.getDomain())) {
            if (callback != null) {
                callback.onSuccess(account);
            }
        } else {
            queryAccountStatus(account, callback);
        }
    }

    /**
     * Always reports success with the account, even when the status query fails. Callers then read
     * account.getStatus(), which keeps its earlier value after a failure.
     */
    public void queryAccountStatus(final Account account, final Callback<Account> callback) {
        Log.d(TAG, "queryAccountStatus(), account={}", account);

        account.queryStatus(new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "queryAccountStatus() onCompleted");
                if (callback != null) {
                    callback.onSuccess(account);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.w(TAG, "queryAccountStatus() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onSuccess(account); // we still deliver success
                }
            }
        });
    }

    /**
     * Receives the chosen next account: it switches to that account, or reports the original
     * account as logged out when none remains.
     */
    static class NextAccountCallback implements Callback<Account> {
        final AccountManager accountManager;
        final AccountListener listener;
        final Account originAccount;

        NextAccountCallback(AccountManager accountManager, AccountListener listener, Account originAccount) {
            this.accountManager = accountManager;
            this.listener = listener;
            this.originAccount = originAccount;

        }

        @Override
        public void onSuccess(Account nextAccount) {
            Log.d(TAG, "switchToNextAccount() nextAccount={}", nextAccount);

            // switchAccount is called with offline false, so the status is queried and the
            // connection waited on before onSwitched fires.
            if (nextAccount != null) {
                accountManager.switchAccount(nextAccount, new SwitchDoneCallback(this, nextAccount));
            } else {
                // no other account except me
                if (listener != null) {
                    listener.onLoggedOut(originAccount);
                }
            }
        }

        /**
         * Errors are only logged; listener is not told.
         */
        @Override
        public void onError3(int errorCode, String message) {
            Log.e(TAG, "switchToNextAccount: errorCode={}, message={}", errorCode, message);
        }

    }

    /**
     * Turns the outcome of switching to the next account into onSwitched(original, next) or
     * onError.
     */
    static class SwitchDoneCallback implements Callback<Void> {
        final NextAccountCallback nextCallback;
        final Account nextAccount;

        SwitchDoneCallback(NextAccountCallback nextCallback, Account nextAccount) {
            this.nextCallback = nextCallback;
            this.nextAccount = nextAccount;
        }

        @Override
        public void onSuccess(Void aVoid) {
            if (nextCallback.listener != null) {
                nextCallback.listener.onSwitched(nextCallback.originAccount, nextAccount);
            }
        }

        @Override
        public void onError3(int errorCode, String message) {
            if (nextCallback.listener != null) {
                nextCallback.listener.onError(errorCode, message);
            }
        }
    }

    /**
     * Comes straight from the interactor, with no filtering by status.
     */
    public List<Account> getAccountList() {
        return accountInteractor.listAccounts();
    }

    // receives the outcome of logging out an account
    public interface AccountListener {
        /**
         * Receives the error code and message when deleting fails or switching to the next account
         * fails.
         */
        void onError(int errorCode, String errorMessage);

        /**
         * from is the removed current account, and to is the logged-in account switched to.
         */
        void onSwitched(Account from, Account to);

        /**
         * The removed account was not the current one, and other accounts remain.
         */
        void onDeleted(Account account);

        /**
         * Either no accounts remain after deletion, or no other logged-in account could be found.
         */
        void onLoggedOut(Account account);
    }

    public interface AccountTask {
    }
}
