/*
 * Declares the presenter contract for a binder's pending invite list: approve or deny one feed or
 * a whole list, and expose the binder entity it works on.
 */
package com.belrazo.mepsdk.chat3;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

public interface InvitePresenter extends Presenter<ItemListView, UserBinderVO> {

    void approveInvite(BinderFeed invite);
    void approveAll(List<BinderFeed> requests);
    void denyInvite(BinderFeed invite);
    void denyAll(List<BinderFeed> requests);
    BinderEntity getBinderEntity();
}
