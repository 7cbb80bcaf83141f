/*
 * View side of a paged search, switching between loading, empty and result states and receiving
 * item pages with a load-more flag.
 */
package app.search2;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import java.util.List;

import app.ui.BaseView;

public interface SearchListener extends BaseView {
    void hideLoading();

    void showLoadingState(int code);

    void showNoResults();

    void showResults();

    void showPage(List<GlobalSearchInteractor.SearchItem> items, boolean loadMore);
}
