package com.belrazo.mepsdk.addfile;

import app.ui.Presenter;

import java.util.List;

import app.pdf.form.SortOrder;

/**
 * Presenter for the file import entries.
 *
 */
public interface FileImportPresenter extends Presenter<FileImportView, String> {
    /**
     * callback for the preload entries
     */
    interface EntriesCallback {
        /**
         * Receives the presenter's own entry list. The next refresh clears and refills that same
         * list.
         */
        void onEntriesLoaded(List<SortOrder> entries);
    }

    /**
     * load the entries. If no view is attached, the loaded entries are passed to
     * {@code entryCallback}.
     *
     */
    void preloadEntries(EntriesCallback entryCallback);

    /**
     * return all the supported entries, enabled or not.
     *
     */
    List<SortOrder> getEntries();

    void setRequestFrom(String uploadFrom);
}
