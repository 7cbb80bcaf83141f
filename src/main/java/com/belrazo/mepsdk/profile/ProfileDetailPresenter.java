/*
 * Feeds a BinderItemView from the user's profile settings and presence. initialize subscribes to
 * profile loads. attachView pushes the current member and, when the profile feature is on, queries
 * presence once and subscribes to status changes. detachView only clears the view, and cleanup
 * removes both listeners.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.mepsdk.clientgroup.BinderItemPresenter;
import com.belrazo.mepsdk.clientgroup.BinderItemView;
import com.belrazo.util.Log;

import app.feed.CoreManager;
import app.feed.PresenceManager;
import app.resources.FeatureFlags;

final class ProfileDetailPresenter implements BinderItemPresenter {

    private final BinderSettingsInteractor profileInteractor;
    private final PresenceManager presenceInteractor;

    private BinderItemView view;
    /**
     * Pushes the latest settings again each time a profile load starts, and does nothing while no
     * view is attached.
     */
    private final BinderSettingsInteractor.EmptyStateListener profileListener =
            new BinderSettingsInteractor.EmptyStateListener() {
                @Override
                public void onLoadStarted() {
                    if (view != null) {
                        view.showItemDetail(profileInteractor.getSettings());
                    }
                }
            };
    private final PresenceManager.StatusListener presenceListener =
            new PresenceManager.StatusListener() {
                @Override
                public void onStatusChanged(PresenceInteractor.PresenceData presenceData) {
                    if (view != null) {
                        // Pairs each status change with the settings as read at that moment, not
                        // with the member captured in attachView.
                        view.showItemResult(presenceData, profileInteractor.getSettings());
                    }
                }
            };

    ProfileDetailPresenter() {
        profileInteractor = MyProfileInteractorImpl.getInstance();
        presenceInteractor = CoreManager.getInstance().getTeamManager();
    }

    @Override
    public void initialize(Void value) {
        profileInteractor.addStateListener(profileListener);
    }

    @Override
    public void attachView(BinderItemView view) {
        this.view = view;
        Member member = profileInteractor.getSettings();
        if (this.view != null) {
            this.view.showItemDetail(member);
        }
        if (FeatureFlags.isProfileFeatureEnabled()) {
            // The one-time query result is paired with the member captured here; the null check
            // drops results that arrive after detachView.
            presenceInteractor.queryPresence(member, new Callback<PresenceInteractor.PresenceData>() {

                @Override
                public void onSuccess(PresenceInteractor.PresenceData presenceData) {
                    if (ProfileDetailPresenter.this.view != null) {
                        ProfileDetailPresenter.this.view.showItemResult(presenceData, member);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("MyInternalProfileDetailPresenter",
                            "query errorCode={},message={}", errorCode, errorMsg);
                }
            });

            // Added on every attach while the flag is on; only cleanup removes it.
            presenceInteractor.addStatusListener(presenceListener);
        }
    }

    @Override
    public void cleanup() {
        profileInteractor.removeStateListener(profileListener);
        presenceInteractor.removeStatusListener(presenceListener);
    }

    @Override
    public void detachView() {
        // Listeners stay registered until cleanup, so this is what mutes them between views.
        this.view = null;
    }
}
