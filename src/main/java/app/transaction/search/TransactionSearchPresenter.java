package app.transaction.search;

import app.ui.Presenter;

/**
 * Presenter for TransactionSearchFragment
 */
public interface TransactionSearchPresenter extends Presenter<TransactionSearchView, Void> {
    /**
     * Load search history
     */
    public void loadHistory();
    /**
     * Save the query to the search history and perform search
     * @param query - search string
     * @param filterByStatus - whether the results are filtered by their closed state
     * @param closed - closed state used when filtering
     */
    public void search(String query, boolean filterByStatus, boolean closed);
}
