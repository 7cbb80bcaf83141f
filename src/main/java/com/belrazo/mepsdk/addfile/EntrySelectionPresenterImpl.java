/*
 * Holds the SortOrder entries for the selection screen and hands them to the view when it
 * attaches. On save, it merges each entry's enabled flag into the id map stored in the "apps"
 * preferences.
 */
package com.belrazo.mepsdk.addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import java.util.List;

import app.pdf.form.SortOrder;

class EntrySelectionPresenterImpl implements EntrySelectionPresenter {
    private final Context context;
    private EntrySelectionView view;
    private List<SortOrder> entries;

    public EntrySelectionPresenterImpl(Context context, List<SortOrder> items) {
        this.context = context;
        this.entries = items;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void attachView(EntrySelectionView view) {
        this.view = view;
        if (this.view != null) {
            this.view.setListItems(this.entries);
        }

    }

    @Override
    public void saveEntries(List<SortOrder> entries) {
        SharedPreferences preferences = this.context.getSharedPreferences("apps", Context.MODE_PRIVATE);
        // The stored map is loaded first so that ids absent from this list keep their earlier
        // value. Priority is the key and the changed flag is the value, so when a priority
        // repeats, the last entry wins.
        SparseBooleanArray prevIds = AddFileManager.EntryIdStore.loadIds(preferences);

        for (SortOrder entry : entries) {
            prevIds.put(entry.getPriority(), entry.isChanged());
        }

        AddFileManager.EntryIdStore.saveIds(preferences, prevIds);
        // Keeping the saved list means a later attachView shows the saved state.
        this.entries = entries;
    }
}
