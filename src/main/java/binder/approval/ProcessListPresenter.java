/*
 * Contract for the presenter of the transaction list: refreshing it, approving chosen transactions
 * in bulk, and filtering.
 */
package binder.approval;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import transactionfilter.TransactionFilter;

import java.util.List;

/**
 * Presenter driving a ProcessListView, initialized with no argument.
 */
public interface ProcessListPresenter extends Presenter<ProcessListView, Void> {
    public void refreshList();
    public void approveTransactions(List<UserBinderTransaction> transactions);
    public void applyFilters(List<TransactionFilter> filters);
}
