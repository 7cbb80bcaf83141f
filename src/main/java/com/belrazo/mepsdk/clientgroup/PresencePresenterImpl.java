/*
 * Feeds one user's presence status to a PresenceView. attachView stores the view, sends a one-off
 * query whose result arrives in presenceCallback, and registers presenceListener for batch
 * updates. detachView and cleanup unregister the listener and clear the view. Both callbacks check
 * the view for null, so results that arrive after detaching are dropped.
 */
package com.belrazo.mepsdk.clientgroup;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.util.Log;

import java.util.Collection;

import app.feed.CoreManager;
import app.feed.PresenceManager;

public class PresencePresenterImpl implements PresencePresenter {

    private static final String TAG = "s";

    private final PresenceManager presenceService;
    /**
     * The user whose presence is queried, matched against batch entries by user id.
     */
    private final User2 binder;

    private PresenceView view;

    /**
     * Errors are only logged, so the view keeps whatever presence it last showed.
     */
    private final Callback<PresenceInteractor.PresenceData> presenceCallback = new Callback<PresenceInteractor.PresenceData>() {

        @Override
        public void onSuccess(PresenceInteractor.PresenceData presenceStatus) {
            if(view != null)
            view.showPresence(presenceStatus);
        }

        @Override
        public void onError3(int errorCode, String errorMsg) {
            Log.d(TAG,"query user(id={}) presence status failed, code={}, msg={}",binder,errorCode,errorMsg);
        }

    };

    /**
     * Finds the first batch entry whose userId equals this user's id. For example, in a batch of
     * three statuses where only the second matches, the second is shown. With no match, the view
     * is not called.
     */
    private final PresenceManager.BatchStatusListener presenceListener = new PresenceManager.BatchStatusListener() {
        @Override
        public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> presenceStatuses) {
            if (view == null) return;
            PresenceInteractor.PresenceData matched = null;

            for (PresenceInteractor.PresenceData presence : presenceStatuses) {
                if (binder.getUserId().equals(presence.userId)) {
                    matched = presence;
                    break;
                }
            }

            if (matched != null) {
                view.showPresence(matched);
            }
        }
    };

    public PresencePresenterImpl(final User2 binder) {
        this.binder = binder;
        this.presenceService = CoreManager.getInstance().getTeamManager();
    }

    @Override
    public void detachView() {
        presenceService.removeBatchStatusListener(presenceListener);
        view = null;
    }

    @Override
    public void cleanup() {
        presenceService.removeBatchStatusListener(presenceListener);
        view = null;
    }

    @Override
    public void subscribePresence() {
        // Sends only the one-off query and does not register the batch listener.
        presenceService.queryPresence(binder, presenceCallback);
    }

    @Override
    public void attachView(PresenceView presenceView) {
        view = presenceView;
        presenceService.queryPresence(binder, presenceCallback);
        // The listener is registered after the query is sent.
        presenceService.addBatchStatusListener(presenceListener);

    }

    public void onResult(Void result) {
    }
}
