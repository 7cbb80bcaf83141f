/*
 * Lets the presenter hand over a full receipt list and then push single-member updates, alongside
 * BaseView's progress methods.
 */
package com.belrazo.mepsdk.chat3;

import app.ui.BaseView;

import com.belrazo.binder.model.interactor.BinderInteractor;

import java.util.List;

public interface ReadReceiptsView extends BaseView {
    void showReadReceipts(List<BinderInteractor.ItemUpdate> members);
    void updateReadReceipt(BinderInteractor.ItemUpdate member);

}
