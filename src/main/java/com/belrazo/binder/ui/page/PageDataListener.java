/*
 * Receives page feed item lists from a presenter, on update or refresh.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderFeed;

import java.util.List;

public interface PageDataListener {
    void onItemsUpdated(List<BinderFeed> items);

    void onItemsRefreshed(List<BinderFeed> items);
}
