/*
 * Keeps a per-user list of up to five recent queries in SharedPreferences and runs transaction
 * searches for an attached view. initialize must run first: it appends the user id to the history
 * key and opens the preferences and the transaction source that loadHistory and search both use.
 * History is stored as one comma-separated string, newest first, and attachView shows it
 * immediately.
 */
package app.transaction.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.CoreManager;
import app.feed.TransactionManager;

import app.ApplicationDelegate;

public class TransactionSearchPresenterImpl implements TransactionSearchPresenter {

    private TransactionSearchView view;
    private TransactionManager transactionRepository;
    private SharedPreferences prefs;
    /**
     * Only a prefix until initialize appends the user id.
     */
    private String historyKey = "User_id_";

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void loadHistory() {
        final String ids = prefs.getString(historyKey, "");
        if (!TextUtils.isEmpty(ids)) {
            final String[] ids_ = ids.split(",");
            if (view != null) {
                view.showHistory(Arrays.asList(ids_));
            }
        }
    }

    @Override
    public void search(String query, boolean includeAll, boolean closed) {
        String ids = prefs.getString(historyKey, "");
        if (query != null && query.contains(",")) {
            // A query containing a comma cannot be kept in the comma-separated history.
        } else if (TextUtils.isEmpty(ids)) {
            prefs.edit().putString(historyKey, query).commit();
        } else {
            final List<String> currentUids = Arrays.asList(ids.split(","));
            // A query that is already saved is neither added again nor moved to the front.
            if (!currentUids.contains(query)) {
                // keep at most five entries, newest first
                if (currentUids.size() >= 5) {
                    // Drops the oldest entry: for "e,d,c,b,a" and query "f", cutting at the last
                    // comma gives "f,e,d,c,b".
                    final int endIndex = ids.lastIndexOf(",");
                    ids = (query + ',' + ids.substring(0, endIndex));
                } else {
                    ids = (query + ',' + ids);
                }

                prefs.edit().putString(historyKey, ids).commit();
            }


        }

        // When includeAll is false, getTransactions receives a null filter; only when it is true
        // is the closed flag passed.
        Boolean c = null;
        if (includeAll) {
            c = closed;
        }
        final List<UserBinderTransaction> results = transactionRepository.getTransactions(c, query);
        if (view != null) {
            // The view gets its own copy of the result list.
            view.showResults(new ArrayList<UserBinderTransaction>(results));
        }
    }

    @Override
    public void cleanup() {
        // After cleanup, loadHistory and search need initialize to run again because both read
        // prefs.
        prefs = null;
    }

    @Override
    public void initialize(Void v) {
        String id = historyKey + MyProfileInteractorImpl.getInstance().getSettings().getUserId();
        historyKey = id;
        transactionRepository = CoreManager.getInstance().getFileManager();
        final Context context = ApplicationDelegate.getContext();
        ApplicationDelegate.getContext();

        prefs = context.getSharedPreferences("Transaction_search_history",
                Context.MODE_PRIVATE);
    }

    @Override
    public void attachView(TransactionSearchView v) {
        view = v;
        loadHistory();
    }
}
