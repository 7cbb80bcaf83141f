/*
 * Supplies the transaction list view with scheduled transactions, optionally narrowed by a filter
 * selection. initialize must run before attachView, because attachView registers with the
 * transaction manager obtained there and then shows the unfiltered list. Each create, update or
 * delete event from the manager reruns applyFilters with the last selection. applyFilters copies
 * all transactions and filters the copy when the selection is non-empty. It then partitions the
 * copy into draft, place and scheduled lists and shows only the scheduled list.
 */
package transaction.ui;

import app.feed.CoreManager;
import app.feed.ListListener;
import app.feed.TransactionManager;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.mepsdk.helpers.BinderTransactionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import transactionfilter.TransactionFilter;

public class TransactionListPresenter implements TransactionListView, ListListener<UserBinderTransaction> {

    private TransactionsView view;
    private TransactionManager transactionModel;

    /**
     * Kept so that change events reapply the latest selection; attachView resets it to null.
     */
    List<TransactionFilter> selectedTransactions;
    public TransactionListPresenter() {

    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Only unregisters from the manager; the attached view stays set until detachView.
     */
    @Override
    public void cleanup() {
        if (transactionModel != null) {
            transactionModel.removeListener(this);
        }
    }

    @Override
    public void attachView(TransactionsView view) {
        this.view = view;
        transactionModel.addListener(this);
        // A null selection means no filtering, and it also replaces any selection remembered
        // earlier.
        applyFilters(null);
    }

    @Override
    public void onDeleted(Collection<UserBinderTransaction> collection) {
        applyFilters(selectedTransactions);
    }

    @Override
    public void onCreated(Collection<UserBinderTransaction> collection) {
        applyFilters(selectedTransactions);
    }

    @Override
    public void onUpdated(Collection<UserBinderTransaction> collection) {
        applyFilters(selectedTransactions);
    }

    @Override
    public void initialize(Void aVoid) {
        transactionModel = CoreManager.getInstance().getTransactionManager();
    }

    @Override
    public void applyFilters(List<TransactionFilter> transactions) {
        selectedTransactions = transactions;
        List<UserBinderTransaction> userTransactions = transactionModel.getAllTransactions();
        // The helpers are given a copy, not the list returned by getAllTransactions.
        List<UserBinderTransaction> clonedList = new ArrayList<UserBinderTransaction>(userTransactions);
        List<UserBinderTransaction> draft = new ArrayList<UserBinderTransaction>();
        List<UserBinderTransaction> place = new ArrayList<UserBinderTransaction>();
        List<UserBinderTransaction> scheduled = new ArrayList<UserBinderTransaction>();

        if(transactions != null && !transactions.isEmpty()) {
            BinderTransactionUtils.filterTransactions(clonedList, transactions);
        }
        BinderTransactionUtils.partitionTransactions(clonedList, draft, place, scheduled);
        // After detachView the view is null, so results are computed but not shown.
        if (view != null) {
            view.showTransactions(scheduled);
        }

    }
}
