/*
 * View contract showing one Member's presence result and details, with the same two signatures
 * that BinderDetailsView declares.
 */
package com.belrazo.mepsdk.clientgroup;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.PresenceInteractor;

public interface BinderItemView extends BaseView {
    void showItemResult(PresenceInteractor.PresenceData result, Member item);
    void showItemDetail(Member item);
}
