/*
 * Presenter driving a SearchListener, with refresh, reset and per-filter paging of search results.
 */
package app.search2;

import app.ui.Presenter;

public interface SearchPresenter extends Presenter<SearchListener, Void> {
    int getItemCount();

    void loadMore(int filterIndex);

    void onLoaded();

    void refresh();

    void reset();
}
