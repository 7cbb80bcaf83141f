/*
 * View contract through which a presenter adds, appends or replaces BinderFeed lists and asks the
 * view to close.
 */
package com.belrazo.mepsdk.chat3;

import app.ui.BaseView;
import com.belrazo.binder.model.entity.BinderFeed;

import java.util.List;

public interface ItemListView extends BaseView {
    void addItems(List<BinderFeed> list);

    void appendItems(List<BinderFeed> list);

    void close();

    void setListItems(List<BinderFeed> list);
}
