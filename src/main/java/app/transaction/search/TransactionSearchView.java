/*
 * Lets the search presenter push the saved query list and the matching transactions to the screen.
 */
package app.transaction.search;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.List;

/**
 * View interface for TransactionSearchFragment
 */
public interface TransactionSearchView extends BaseView {
    public void showHistory(List<String> result);

    /**
     * Show search result
     */
    public void showResults(List<UserBinderTransaction> results);
}
