/*
 * View contract for the pager presenter: it signals readiness, receives the flattened page list,
 * selects a page, hides progress and refreshes, and its three generic item methods accept any
 * list, including null.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * Interface for pager view
 */
public interface PagerView {

    void onViewReady();

    void setListItems(List<EntityBase> pageList);

    void selectPage(EntityBase page);

    void hideProgress();

    void refresh();

    <T> void setItems(List<T> items);

    <T> void showItems(List<T> items);

    <T> void showTodoItems(List<T> items);

    interface Listener {

        void onPageChanged(int position);

        void onPagesLoaded(List<EntityBase> pages);

        boolean canLoadMore();

        void onEmpty();

        void onFileSelected(Document2 file);
    }
}
