package com.belrazo.mepsdk.addfile;

import app.ui.BaseView;

import java.util.List;

import app.pdf.form.SortOrder;

/**
 * View that lists the file import entries.
 *
 */
public interface FileImportView extends BaseView {

    /**
     * Receives the presenter's live list, which later refreshes clear and refill.
     */
    void setListItems(List<SortOrder> items);
}
