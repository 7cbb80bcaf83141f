package app.search2;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import java.util.List;

import app.ui.BaseView;

/**
 * View for binder search: full results, appended pages with a found count, and empty and error
 * states.
 */
public interface BinderSearchView extends BaseView {
    void appendResults(List<GlobalSearchInteractor.SearchItem> list, int numFound);

    void hideProgress();

    void showEmpty();

    void showError(int errorCode, String errorMessage);

    void showResults(List<GlobalSearchInteractor.SearchItem> list);

    /** Shows the result lists instead of the loading layout. */
    void showResults();

    /** Shows the loading layout instead of the result lists. */
    void hideResults();
}
