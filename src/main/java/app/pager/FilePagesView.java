/*
 * View contract that receives the pages of a file to display.
 */
package app.pager;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Page;

import java.util.List;

public interface FilePagesView extends BaseView {
    void setListItems(List<Page> df);
}
