/*
 * Lets a presenter replace the screen's member list or redraw its existing rows.
 */
package com.belrazo.mepsdk.contacts;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BoardUser;

import java.util.List;

public interface ContactListView extends BaseView {
    void setListItems(List<BoardUser> list);

    void refreshItems();
}
