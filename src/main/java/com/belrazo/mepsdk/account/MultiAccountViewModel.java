/*
 * Exposes account data and the progress of account switches and logouts as LiveData that a UI can
 * observe. retrieveAccountList and queryAccountStatus read the accounts from the interactor, start
 * an async call on each one, and post that account to accountState when its call succeeds.
 * switchAccount and logoutAccount first post a REQUESTING value, then call the AccountManager
 * singleton, whose callbacks post COMPLETED or FAILED values. Logout also posts the new account to
 * switchState when the manager switches, and reports a SWITCHED, DELETED or LOGGEDOUT outcome on
 * accountEvents. onCleared cancels any pending connection on the injected sessionManager, which is
 * the only place that manager is used.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.chatmodel.AsyncResult;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

import java.util.List;

public class MultiAccountViewModel extends AndroidViewModel {
    private static final String TAG = "MultiAccountViewModel";
    /**
     * Holds the whole list in one value, while accountState gets one value per account whose async
     * read or status query succeeds.
     */
    private final MutableLiveData<AsyncResult<List<Account>>> accountList;
    private final MutableLiveData<AsyncResult<Account>> accountState;
    private final AccountInteractor accountInteractor;
    /**
     * Carries the outcome of a logout: a switch from one account to another, a deletion, or a
     * plain logout.
     */
    private final MutableLiveData<AccountResult> accountEvents;
    /**
     * Lets callbacks from the meeting layer hand work back to the main thread.
     */
    private Handler mainHandler;
    private final MutableLiveData<AsyncResult<Account>> logoutState;
    private final AccountManager sessionManager;
    private final MutableLiveData<AsyncResult<Account>> switchState;
    private final MutableLiveData<Object> refreshTrigger;

    /**
     * Turns each AccountManager listener outcome into logoutState, switchState and accountEvents
     * updates, so every observer learns how the logout ended.
     */
    private void logout(final Account account) {
        Log.i(TAG, "doLogout: ");
        AccountManager.getInstance().logoutAccount(account, new AccountManager.AccountListener() {
            @Override
            public void onError(int errorCode, String errMsg) {
                // A failure posts only a FAILED logout state for the account that was passed in,
                // and no event.
                MultiAccountViewModel.this.logoutState.postValue(new AsyncResult(account, AsyncResult.RequestState.FAILED));
            }

            @Override
            public void onSwitched(Account fromAccount, Account toAccount) {
                // A logout that ends in a switch completes two requests: the logout of fromAccount
                // and the switch to toAccount. One event carries both accounts.
                AsyncResult.RequestState requestState = AsyncResult.RequestState.COMPLETED;
                MultiAccountViewModel.this.logoutState.postValue(new AsyncResult(fromAccount, requestState));
                MultiAccountViewModel.this.switchState.postValue(new AsyncResult(toAccount, requestState));
                MultiAccountViewModel.this.accountEvents.postValue(new AccountResult(fromAccount, toAccount, AccountResult.ResultCode.SWITCHED));
            }

            @Override
            public void onDeleted(Account account2) {
                MultiAccountViewModel.this.logoutState.postValue(new AsyncResult(account2, AsyncResult.RequestState.COMPLETED));
                MultiAccountViewModel.this.accountEvents.postValue(new AccountResult(account2, AccountResult.ResultCode.DELETED));
            }

            @Override
            public void onLoggedOut(Account account2) {
                // Matches onDeleted except for the result code, so observers tell the two cases
                // apart only through accountEvents.
                MultiAccountViewModel.this.logoutState.postValue(new AsyncResult(account2, AsyncResult.RequestState.COMPLETED));
                MultiAccountViewModel.this.accountEvents.postValue(new AccountResult(account2, AccountResult.ResultCode.LOGGEDOUT));
            }
        });
    }

    public MultiAccountViewModel(Application application, AccountInteractor accountInteractor, AccountManager sessionManager) {
        super(application);
        this.accountList = new MutableLiveData<>();
        this.accountState = new MutableLiveData<>();
        this.refreshTrigger = new MutableLiveData<>();
        this.logoutState = new MutableLiveData<>();
        this.switchState = new MutableLiveData<>();
        this.accountEvents = new MutableLiveData<>();
        // Bound to the main looper, so its runnables run on the UI thread whichever thread builds
        // the view model.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.accountInteractor = accountInteractor;
        this.sessionManager = sessionManager;
    }

    public MutableLiveData<AsyncResult<List<Account>>> getAccountList() {
        return this.accountList;
    }

    public MutableLiveData<AsyncResult<Account>> getAccountState() {
        return this.accountState;
    }

    public MutableLiveData<AccountResult> getAccountEvents() {
        return this.accountEvents;
    }

    public MutableLiveData<AsyncResult<Account>> getLogoutState() {
        return this.logoutState;
    }

    public MutableLiveData<AsyncResult<Account>> getSwitchState() {
        return this.switchState;
    }

    public void retrieveAccountList() {
        Log.d(TAG, "retrieveAccountList()");
        // Called on the caller's thread. A null result posts nothing at all, not even an empty
        // list.
        final List<Account> accounts = this.accountInteractor.listAccounts();
        Log.d(TAG, "retrieveAccountList(), {}", accounts);
        if (accounts != null) {
            for (final Account account : accounts) {
                // Each success posts its own value. LiveData.postValue keeps only the latest value
                // when several arrive before the main thread runs, so observers may miss some
                // accounts.
                account.readGroupObject(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        MultiAccountViewModel.this.accountState.postValue(new AsyncResult(account, AsyncResult.RequestState.COMPLETED));
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        // A failed read is only logged, and observers get no value for that
                        // account.
                        Log.e(MultiAccountViewModel.TAG, "readGroupObject() onError, errorCode={}, message={}", Integer.valueOf(errorCode), msg);
                    }
                });
            }
            // Posted as soon as the reads are started, not when they finish, so the list usually
            // arrives before the per-account states.
            this.accountList.postValue(new AsyncResult<>(accounts));
        }
    }

    public void queryAccountStatus(boolean forceQuery) {
        Log.d(TAG, "queryAccountStatus()");
        List<Account> accounts = this.accountInteractor.listAccounts();
        // With no accounts, no status query runs and nothing is posted.
        if (accounts == null) {
            return;
        }
        for (final Account account : accounts) {
            account.queryStatus(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    MultiAccountViewModel.this.accountState.postValue(new AsyncResult(account, AsyncResult.RequestState.COMPLETED));
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(MultiAccountViewModel.TAG, "queryAccountStatus onError, errorCode={}, message={}", Integer.valueOf(errorCode), msg);
                }
            });
        }
    }

    public void switchAccount(final Account account, boolean validPassword) {
        Log.d(TAG, "switchAccount() account={}", account);
        // The REQUESTING value has no account. Success posts the target account, and failure posts
        // the error code and message instead.
        this.switchState.postValue(new AsyncResult(AsyncResult.RequestState.REQUESTING));
        AccountManager.getInstance().switchAccount(account, validPassword, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(MultiAccountViewModel.TAG, "switchAccount() completed");
                MultiAccountViewModel.this.switchState.postValue(new AsyncResult(account, AsyncResult.RequestState.COMPLETED));
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(MultiAccountViewModel.TAG, "switchAccount() onError, errorCode={}, message={}", Integer.valueOf(errorCode), msg);
                MultiAccountViewModel.this.switchState.postValue(new AsyncResult(AsyncResult.RequestState.FAILED, errorCode, msg));
            }
        });
    }

    public void logoutAccount(final Account account) {
        Log.d(TAG, "logoutAccount() account={}", account);
        // Posted before the meeting check so the UI shows progress while any meeting is being
        // left.
        this.logoutState.postValue(new AsyncResult(account, AsyncResult.RequestState.REQUESTING));
        if (LiveMeetManager.isMeetInProgress()) {
            Log.i(TAG, "logoutAccount: exists in-progress meeting, will end it.");
            // Both outcomes of leaving the meeting lead to logout, so a failed leave does not
            // block the logout.
            LiveMeetManager.getInstance().leaveMeetSafely(new MeetCallback<Void>() {
                private void onSuccessLogout(Account account2) {
                    MultiAccountViewModel.this.logout(account2);
                }

                private void onErrorLogout(Account account2) {
                    MultiAccountViewModel.this.logout(account2);
                }

                // Log out on the main thread once the meeting has ended
                @Override
                public void onSuccess(Void result) {
                    // logout runs through mainHandler, so it starts on the main thread even if the
                    // meeting callback arrives on another thread.
                    MultiAccountViewModel.this.mainHandler.post(() -> onSuccessLogout(account));
                }

                // Log out on the main thread even if ending the meeting failed
                @Override
                public void onError(MeetError meetError) {
                    MultiAccountViewModel.this.mainHandler.post(() -> onErrorLogout(account));
                }
            });
        } else {
            Log.i(TAG, "logoutAccount: log out directly.");
            logout(account);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops any connection the session manager still has pending once the view model's owner
        // is gone.
        this.sessionManager.cancelPendingConnection();
    }
}
