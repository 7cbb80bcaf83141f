/*
 * Presenter contract for the search results screen, attached to a SearchResultsView. It handles a
 * picked transaction and runs a search from text, sender, shared user and binder ids, a date range
 * and a binder-search flag.
 */
package search;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import java.util.List;

public interface SearchFormView extends Presenter<SearchResultsView, Void> {
    void onTransactionPicked(BinderTransaction binderTransaction);

    void onSearch(String searchText, String senderId, List<String> sharedUserIds, final List<String> sharedBinderIds, GlobalSearchInteractor.DateRange dateRange, boolean binderSearch);
}
