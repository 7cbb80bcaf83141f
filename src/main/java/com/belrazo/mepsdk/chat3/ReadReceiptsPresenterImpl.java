/*
 * Loads read receipts for a feed item and pushes them to a ReadReceiptsView. initialize stores the
 * binder, and attachView then creates a BinderInteractor2 for it, registers as its listener and
 * starts loading. showFeed asks the interactor for the feed's status, drops the current user and
 * hands the rest to the view. Live per-member changes arrive through onItemChanged and are
 * forwarded as single updates. Most other listener callbacks only log. cleanup clears the
 * listeners and drops the interactor.
 */
package com.belrazo.mepsdk.chat3;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

public class ReadReceiptsPresenterImpl implements FeedPresenter, BinderInteractor.BinderListener {

    private static final String TAG = "ReadReceiptsPresenterImpl";

    private ReadReceiptsView view;
    private BinderEntity binder;
    /**
     * Created in attachView and set to null by cleanup; a null value makes showFeed do nothing.
     */
    private BinderInteractor interactor;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onItemsLoaded(List<BoardUser> members) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    @Override
    public void onBinderOpened() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onBinderClosed() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onBinderUpToDate");
    }


    @Override
    public void showFeed(BinderFeed e) {
        if (interactor == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        Callback<List<BinderInteractor.ItemUpdate>> callback = new Callback<List<BinderInteractor.ItemUpdate>>() {
            @Override
            public void onSuccess(List<BinderInteractor.ItemUpdate> itemUpdates) {
                // Returns early on a null result or a detached view. A null result hides progress
                // first; otherwise progress is hidden on the success path further down and in
                // onError3.
                if (itemUpdates == null) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    return;
                }
                if (view == null) {
                    return;
                }

                // Removes the current user's own entry from the list before it is shown.
                Iterator<BinderInteractor.ItemUpdate> iterator = itemUpdates.iterator();
                BinderInteractor.ItemUpdate update;
                while (iterator.hasNext()) {
                    update = iterator.next();
                    if (update.user.isMyself()) {
                        iterator.remove();
                    }
                }

                view.hideProgress();
                view.showReadReceipts(itemUpdates);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        };

        // The result arrives through the callback; the view is checked again there because it may
        // detach before the fetch returns.
        interactor.fetchFeedStatus(e, callback);

    }

    @Override
    public void onSyncFinished() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        Log.d(TAG, "onBinderLoadSuccess");
    }

    @Override
    public void onItemsUpdated(List<BoardUser> members) {
        Log.d(TAG, "onBinderMembersDeleted");
    }

    @Override
    public void initialize(BinderEntity binder) {
        this.binder = binder;
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void onRequestFailed(int code, String errorMessage) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void cleanup() {
        // Removes all listeners from the interactor, so no more item changes reach this presenter.
        if (interactor != null) {
            interactor.clearListeners();
            interactor = null;
        }
    }

    @Override
    public void onItemProgress(BoardUser member, long progress) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onRequestWarning(int warningCode, String warningMessage) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onStatusChanged(int status) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    /**
     * Changes are dropped while no view is attached.
     */
    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate member) {
        if (view != null) {
            view.updateReadReceipt(member);

        }
    }

    @Override
    public void onRequestCanceled(int errorCode, String errorMessage) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onItemsDeleted(List<BoardUser> members) {
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onCompleted2() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    /**
     * initialize must be called first: the binder is dereferenced here, and a second attach
     * creates a new interactor without clearing the old one.
     */
    @Override
    public void attachView(ReadReceiptsView view) {
        this.view = view;

        interactor = new BinderInteractor2(binder);
        interactor.addBinderListener(this);
        interactor.loadAccount(binder.getObjectId(), null);

    }
}
