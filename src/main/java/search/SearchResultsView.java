/*
 * Display contract for search results: showing the query, user and binder result lists, an empty
 * state and a single opened board item.
 */
package search;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import java.util.List;

public interface SearchResultsView extends BaseView {

    void showQuery(String searchText);

    void showUserResults(List<GlobalSearchInteractor.SearchItem> searchItems);

    void showEmpty();

    void showItem(BoardItem item);

    void showBinderResults(List<GlobalSearchInteractor.SearchItem> searchItems);
}
