/*
 * Reads all transactions from the manager set in initialize, filters and partitions them into
 * valid and invalid lists for the view, and repeats that whenever the manager reports a change.
 * initialize must run before attachView, since attachView and applyFilters use the manager
 * directly. Approval sends each transaction's active step to the shared TransactionProcessor and
 * clears unread badges.
 */
package binder.approval;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.helpers.BinderTransactionUtils;
import com.belrazo.util.Log;

import androidx.collection.ArrayMap;

import transactionfilter.TransactionFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.feed.CoreManager;
import app.feed.ListListener;
import app.feed.TransactionManager;

import app.chat.TransactionProcessor;

public class ProcessListPresenterImpl implements ProcessListPresenter, ListListener<UserBinderTransaction> {

    private static final String TAG = "f";

    //proxy data
    private TransactionManager binderManager;

    // current view
    private ProcessListView view;

    // transaction filters
    private List<TransactionFilter> filters;

    /**
     * Detach the view
     */
    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Each change callback ignores the changed items and rebuilds both lists from all transactions
     * with the stored filters.
     */
    @Override
    public void onDeleted(Collection<UserBinderTransaction> list) {
        applyFilters(filters);
    }

    @Override
    public void onCreated(Collection<UserBinderTransaction> list) {
        applyFilters(filters);
    }

    @Override
    public void onUpdated(Collection<UserBinderTransaction> list) {
        applyFilters(filters);
    }

    /**
     * Collects the binder id of each transaction that is overdue, or not overdue with a member
     * count above zero, and clears their unread badges in one call; e.g. a non-overdue transaction
     * with count 0 is skipped, and nothing is sent when no id qualifies.
     */
    private void sendApprovals(Collection<UserBinderTransaction> transactions) {
        List<String> sendApprovals = new ArrayList<String>();
        for (UserBinderTransaction transaction : transactions) {
            if (!transaction.isOverdue()) {
                if (transaction.getMemberCount() <= 0) {
                    continue;
                }
            }

            sendApprovals.add(transaction.getBinder().getId());
        }
        if (!sendApprovals.isEmpty()) {
            MyProfileInteractorImpl.clearUnreadBadges(sendApprovals, null);
        }
    }

    @Override
    public void initialize(Void arg) {
        binderManager = CoreManager.getInstance().getFileManager();
    }

    /**
     * Removes the listener added by attachView; detachView leaves it registered, so callbacks run
     * until cleanup, with view updates skipped while view is null.
     */
    @Override
    public void cleanup() {
        if (binderManager != null) {
            binderManager.removeListener(this);
        }
    }

    /**
     * Leaves the view untouched: it only clears badges for all current transactions, and does
     * nothing before initialize.
     */
    @Override
    public void refreshList() {
        if (binderManager != null) {
            Collection<UserBinderTransaction> items = binderManager.getAllTransactions();
            sendApprovals(items);
        }
    }

    @Override
    public void approveTransactions(List<UserBinderTransaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return;
        }
        // Transactions without an active step stay out of the map but still have their badges
        // cleared below.
        ArrayMap<UserBinderTransaction, BinderTransaction.Step> map = new ArrayMap<>();
        for (UserBinderTransaction tx : transactions) {
            BinderTransaction.Step step = BinderTransactionUtils.findActiveEntry(tx);
            if (step != null) {
                map.put(tx, step);
            }
        }
        Log.d(TAG, "approve map = " + map);
        TransactionProcessor.getInstance().processBulk(map);

        // Clear activity badge
        sendApprovals(transactions);
    }

    @Override
    public void applyFilters(List<TransactionFilter> filters) {
        this.filters = filters;
        // Apply filters
        Collection<UserBinderTransaction> collection = binderManager.getAllTransactions();
        // Filtering works on a fresh list copied from the manager's collection, not on the
        // collection itself.
        ArrayList<UserBinderTransaction> items = new ArrayList<>(collection);
        List<UserBinderTransaction> validList = new ArrayList<>();
        List<UserBinderTransaction> invalidList = new ArrayList<>();
        ArrayList<UserBinderTransaction> duplicatedList = new ArrayList<>();
        if (filters != null && !filters.isEmpty()) {
            BinderTransactionUtils.filterTransactions(items, filters);
        }

        BinderTransactionUtils.partitionTransactions(items, validList, invalidList, duplicatedList);

        // Show valid and invalid transactions
        if (filters == null || filters.isEmpty() || !validList.isEmpty() || !invalidList.isEmpty()) {
            if (view != null) {
                view.showValidTransactions(validList);
                view.showInvalidTransactions(invalidList);
            }
        } else { // No valid/invalid items
            if (view != null) {
                view.showEmptyState();
            }
        }
    }

    /**
     * Attach my view
     *
     * @param view
     */
    @Override
    public void attachView(ProcessListView view) {
        // Registers for changes and applies no filters, clearing any stored ones; initialize must
        // have run first.
        this.view = view;
        binderManager.addListener(this);
        applyFilters(null);
    }
}
