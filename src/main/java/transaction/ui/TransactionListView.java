/*
 * Presenter contract for the transaction list, adding a call that applies a new filter selection.
 */
package transaction.ui;

import app.ui.Presenter;

import java.util.List;

import transactionfilter.TransactionFilter;

public interface TransactionListView extends Presenter<TransactionsView, Void> {

    void applyFilters(List<TransactionFilter> selectedFilters);
}
