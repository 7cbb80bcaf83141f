/*
 * Presenter contract for a details screen whose item is a Member, with load and change
 * notifications.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Member;

public interface BinderDetailsPresenter extends Presenter<BinderDetailsView, Void> {
    Member getItem();

    void onItemLoaded();
    void onItemChanged();

}
