/*
 * Looks up a transaction by binder id and sequence id and delivers it to the attached ChatView.
 * openTransaction calls findTransaction, which loads the binder through a new
 * UserBindersInteractorImpl and searches its transactions. If that list is empty, fetchTransaction
 * builds a fresh BinderInteractor2, registers a listener and calls loadAccount, then searches the
 * subscribed transaction list. The result is dispatched by runtime type: a UserBinderTransaction
 * goes straight to the view, while a plain BinderTransaction goes through showTransaction, which
 * fetches its BoardItem through the shared interactor field. attachView, detachView and cleanup
 * manage the two fields that all these callbacks read.
 */
package app.chat;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.util.Log;

import java.util.List;

public class ChatPresenter implements Presenter<ChatView, Void> {

    private static final String TAG = "ChatContract.Presenter";

    /**
     * Set by attachView and nulled by detachView; every view call below checks it for null first,
     * so results that arrive while detached are dropped.
     */
    private ChatView view;
    /**
     * Holds the interactor created by the most recent fetchTransaction; it stays null until a
     * fetch runs and again after cleanup, and showTransaction does nothing while it is null.
     */
    private BinderInteractor interactor;

    public void attachView(ChatView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Asks the current interactor for the BoardItem of the transaction and forwards only a
     * non-null item to a still-attached view; errors are logged and go no further.
     */
    private void showTransaction(BinderTransaction tx) {
        if (interactor != null) {
            interactor.fetchItemInfo(tx, new Callback<BoardItem>() {
                @Override
                public void onError3(int errCode, String errMsg) {
                    Log.e(TAG, "transaction errorCode={},message={}", errCode, errMsg);
                }

                @Override
                public void onSuccess(BoardItem object) {
                    if (view != null && object != null) {
                        view.onTransactionLoaded(object);
                    }
                }
            });
        }
    }

    /**
     * Works in two tiers: the binder's own transaction list is tried first, and the
     * interactor-based fetch is the fallback; callback receives the match, or null when none is
     * found.
     */
    public void findTransaction(String binderId, String seqId, Callback<Object> callback) {
        new UserBindersInteractorImpl().fetchBinderById(binderId, new Callback<UserBinder>() {
            @Override
            public void onError3(int i, String s) {
                Log.e(TAG, "queryBinder errorCode={},message={}", i, s);
            }

            @Override
            public void onSuccess(UserBinder object) {
                // A missing binder is reported as a null result, which openTransaction logs as
                // "not found" rather than as an error.
                if (object == null) {
                    callback.onSuccess(null);
                } else {
                    List<UserBinderTransaction> transactions = object.retrieveTransactions();
                    // Only an empty list triggers the fallback; a non-empty list that lacks seqId
                    // yields null here without further querying.
                    if (!transactions.isEmpty()) {
                        callback.onSuccess(findTransactionById(seqId, transactions));
                    } else {
                        fetchTransaction(binderId, seqId, callback);
                    }
                }
            }
        });
    }

    /**
     * subscribeTransactions runs only when the listener reports an offline change after loadAccount.
     * Request failures and warnings both reach callback as errors.
     */
    private void fetchTransaction(String binderId, String seqId, Callback<Object> callback) {
        Callback<List<BinderTransaction>> listCallback = new Callback<List<BinderTransaction>>() {
            @Override
            public void onSuccess(List<BinderTransaction> transactions) {
                // Null when no sequence matches; the caller's callback then receives null.
                BinderTransaction tx = findTransactionById(seqId, transactions);
                callback.onSuccess(tx);
            }

            @Override
            public void onError3(int errCode, String errMsg) {
                callback.onError3(errCode, errMsg);
            }
        };
        BinderInteractor.EmptyBinderListener binderListener = new BinderInteractor.EmptyBinderListener() {

            @Override
            public void onOfflineChanged(boolean offline) {
                if (interactor != null) {
                    interactor.subscribeTransactions(listCallback);
                }
            }

            @Override
            public void onRequestFailed(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError3(errCode, errMsg);
                }
            }

            @Override
            public void onRequestWarning(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError3(errCode, errMsg);
                }
            }
        };
        // Each fetch gets a new interactor with its own listener, which showTransaction then
        // reuses; the previous interactor's listeners are cleared.
        if (interactor != null) {
            interactor.clearListeners();
        }
        interactor = new BinderInteractor2();
        interactor.addBinderListener(binderListener);

        // The listener must be registered before loadAccount so that it is in place when the load
        // reports back.
        interactor.loadAccount(binderId, null);
    }

    /**
     * Linear scan returning the first transaction whose sequence, in decimal form, equals id; for
     * example sequence 7 matches "7" but not "07". Returns null when nothing matches or the list
     * is empty.
     */
    private BinderTransaction findTransactionById(String id, List<? extends BinderTransaction> transactions) {
        for (BinderTransaction t : transactions) {
            if (String.valueOf(t.getSequence()).equals(id)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public void cleanup() {
        // Clearing listeners before dropping the reference stops the old interactor's pending
        // events from reaching this presenter.
        if (interactor != null) {
            interactor.clearListeners();
            interactor = null;
        }
    }

    /**
     * Failures are only logged, and a null result is logged as "not found"; the view hears only
     * about successes.
     */
    public void openTransaction(String binderId, String id) {
        findTransaction(binderId, id, new Callback<Object>() {
            @Override
            public void onError3(int errCode, String errMsg) {
                Log.e(TAG, "findTransaction errorCode={},message={}", errCode, errMsg);
            }

            @Override
            public void onSuccess(Object transaction) {
                if (transaction == null) {
                    Log.i(TAG, "Can not find transaction. binderId = {} txId = {}", binderId, id);
                } else if (transaction instanceof UserBinderTransaction) {
                    if (view != null) {
                        view.onUserTransactionLoaded(((UserBinderTransaction) transaction));
                    }
                } else if (transaction instanceof BinderTransaction) {
                    showTransaction((BinderTransaction) transaction);
                }
            }
        });
    }

    /**
     * Void results carry no data, so nothing is done.
     */
    public void onResult(Void result) {
    }
}
