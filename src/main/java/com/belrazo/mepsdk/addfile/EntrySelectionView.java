/*
 * View contract that receives the selectable entries to display.
 */
package com.belrazo.mepsdk.addfile;

import app.ui.BaseView;

import java.util.List;

import app.pdf.form.SortOrder;

public interface EntrySelectionView extends BaseView {
    void setListItems(List<SortOrder> items);
}
