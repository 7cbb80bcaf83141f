/*
 * Presenter contract for the entry selection screen, adding saving of the user's entry choices.
 */
package com.belrazo.mepsdk.addfile;

import app.ui.Presenter;

import java.util.List;

import app.pdf.form.SortOrder;

import com.belrazo.binder.model.entity.BinderEntity;

public interface EntrySelectionPresenter extends Presenter<EntrySelectionView, BinderEntity> {
    void saveEntries(List<SortOrder> entries);
}
