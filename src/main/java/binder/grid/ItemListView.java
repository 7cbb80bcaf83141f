/*
 * Receives a document's page list and a success signal from ItemListPresenter.
 */
package binder.grid;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Page;

import java.util.List;

public interface ItemListView extends BaseView {
    void setListItems(List<Page> items);

    void showSuccess();
}
