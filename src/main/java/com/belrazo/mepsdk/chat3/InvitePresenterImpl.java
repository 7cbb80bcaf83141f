/*
 * Drives the pending invite screen for one binder, sitting between an ItemListView and a
 * BinderFeedsInteractor. initialize must run first: it builds the interactor, registers this
 * object as the interactor's item listener for the binder, and registers with the default
 * EventBus. attachView then subscribes to pending invites and pushes the result into the view.
 * Approve and deny calls send one status change per feed through the interactor, and their
 * outcomes are only logged. The view field is shared by all callbacks and is nulled by detachView,
 * so every view update checks it first; cleanup releases the interactor and unregisters from
 * EventBus.
 */
package com.belrazo.mepsdk.chat3;

import app.feed.model.ActionResult;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InvitePresenterImpl implements InvitePresenter, BinderItemInteractor.BinderItemListener {
    private static final String TAG = "s";
    /**
     * Holds only the board id, set in initialize; null until then.
     */
    private BinderEntity binderEntity;
    /**
     * Null before attachView and after detachView, so any result delivered while detached is
     * dropped.
     */
    private ItemListView view;
    /**
     * Created in initialize and nulled by cleanup; approve, deny and attachView do nothing while
     * it is null.
     */
    private BinderItemInteractor interactor;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onLoaded(List<BinderFeed> itemList) {
        if (view != null) {
            view.appendItems(itemList);
        }
    }

    @Override
    public BinderEntity getBinderEntity() {
        return binderEntity;
    }

    @Override
    public void onRemoved(List<BinderFeed> itemRemoved) {
        if (view != null) {
            view.addItems(itemRemoved);
        }
    }

    @Override
    public void onChanged(List<BinderFeed> itemUpdated) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void denyAll(List<BinderFeed> invites) {
        Log.i(TAG, "denyAllRequests()");
        // A null list is ignored; each entry goes through denyInvite on its own, so null entries
        // are skipped there and every feed gets a separate status request.
        if (invites != null) {
            for (BinderFeed request : invites) {
                denyInvite(request);
            }
        }
    }

    @Override
    public void attachView(ItemListView view) {
        this.view = view;
        if (interactor != null) {
            // Skipped when initialize never ran, leaving the view attached but never filled.
            interactor.subscribePendingInvites(new Callback<Collection<BinderFeed>>() {
                @Override
                public void onSuccess(final Collection<BinderFeed> result) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    // Reads the outer field at delivery time rather than the attachView parameter,
                    // so a result arriving after detachView is dropped; the collection is copied
                    // because the view takes a List.
                    if (InvitePresenterImpl.this.view != null && result != null) {
                        InvitePresenterImpl.this.view.setListItems(new ArrayList<>(result));
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void approveInvite(BinderFeed request) {
        if (interactor != null && request != null) {
            // Status 20 marks the feed approved; no view update happens here, only logging.
            interactor.setFeedStatus(request, 20, new Callback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void initialize(UserBinderVO binderVO) {
        // A new BinderEntity holding only the board id is what the listener is registered for and what
        // getBinderEntity returns.
        this.interactor = new BinderFeedsInteractor();
        UserBinder binder = binderVO.toUserBinder();
        binderEntity = new BinderEntity();
        binderEntity.setBoardId(binder.getBoardId());
        interactor.addItemsListener(binderEntity, this);
        // Paired with the unregister call in cleanup; keep the two together.
        EventBus.getDefault().register(this);
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup()");
        // Nulling the interactor turns later approve, deny and attachView calls into no-ops.
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void approveAll(List<BinderFeed> invites) {
        Log.i(TAG, "approveAllRequests()");
        // Same pattern as denyAll: a null list is ignored, with one approveInvite per entry.
        if (invites != null) {
            for (BinderFeed request : invites) {
                approveInvite(request);
            }
        }
    }

    @Subscribe
    public void subscribeEvents(ActionResult result) {
        // Closes only for code 153 with a BoardUser tag that is neither owner delegate nor limited
        // access. A tag of any other type throws here.
        if (result.getCode() == 153) {
            BoardUser omo = (BoardUser) result.getTag();
            if (omo != null && !omo.isOwnerDelegate() && !omo.isLimitedAccess()) {
                if (view != null) {
                    view.close();
                }
            }
        }
    }

    @Override
    public void denyInvite(BinderFeed request) {
        if (interactor != null && request != null) {
            // Status 30 marks the feed denied; as in approveInvite, the outcome is only logged.
            interactor.setFeedStatus(request, 30, new Callback<Void>() {
                @Override
                public void onSuccess(final Void result) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }
}
