/*
 * On the first attach with an entity set, builds one BinderFeedsInteractor that both reports the
 * binder's item changes to this presenter and subscribes to pending invites. Full lists (the
 * invites result and onLoaded) reach the page as refreshed, while changes and removals reach it as
 * updated. detach only drops the page listener and keeps the subscription, so a later attach gets
 * further events. destroy also cleans up the interactor, so the next attach subscribes again.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps a page told about the feed items of the page's binder: the loaded list is reported as
 * refreshed, later additions, changes and removals as updated.
 */
class DefaultPagePresenter implements PagePresenter, BinderItemInteractor.BinderItemListener {
    private static final String TAG = "DefaultPagePresenter";

    private ObjectRef entity;
    private PageDataListener listener;
    private BinderFeedsInteractor interactor;

    @Override
    public void setEntity(ObjectRef entity) {
        this.entity = entity;
    }

    /** The binder's feeds are subscribed on the first attach and kept until destroy. */
    @Override
    public void attach(PageDataListener pageDataListener) {
        listener = pageDataListener;
        // setEntity must come before the first attach; with no entity nothing is subscribed, and a
        // later attach tries again.
        if (interactor != null || entity == null) {
            return;
        }
        interactor = new BinderFeedsInteractor();
        interactor.addItemsListener(new BinderEntity(entity.getObjectId()), this);
        interactor.subscribePendingInvites(new Callback<Collection<BinderFeed>>() {
            @Override
            public void onSuccess(Collection<BinderFeed> items) {
                if (listener != null && items != null) {
                    // The collection is copied into a list for the page.
                    listener.onItemsRefreshed(new ArrayList<>(items));
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "getItems errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void detach() {
        listener = null;
    }

    @Override
    public void destroy() {
        listener = null;
        if (interactor != null) {
            interactor.cleanup();
            // Clearing the field lets a later attach build a new interactor.
            interactor = null;
        }
    }

    @Override
    public void onLoaded(List<BinderFeed> entities) {
        if (listener != null) {
            listener.onItemsRefreshed(entities);
        }
    }

    @Override
    public void onChanged(List<BinderFeed> entities) {
        if (listener != null) {
            listener.onItemsUpdated(entities);
        }
    }

    @Override
    public void onRemoved(List<BinderFeed> entities) {
        if (listener != null) {
            listener.onItemsUpdated(entities);
        }
    }

    @Override
    public void onComplete() {
    }
}
