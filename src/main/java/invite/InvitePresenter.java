/*
 * Loads the invite link shown by the fragment and refreshes its token. init picks the mode and the
 * interactors, and attachView stores the view and starts loadInviteLink. Every path ends in
 * loadWebAppConfig, which turns a token into a URL and calls showLink, or calls showError on
 * failure. Internal mode reads the invitation token from the sync manager, creates one when it is
 * absent, and listens for group updates. Client mode uses the profile's QR token, fetching one
 * when it is absent.
 */
package invite;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.AppConfigInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.ProfileInteractor;
import com.belrazo.mepsdk.helpers.InviteLinks;
import com.belrazo.util.Log;

import app.feed.CoreManager;

import app.util2.StringUtils;

public class InvitePresenter implements InviteContract, GroupObject.GroupListener {

    private static final String TAG = "d";
    /**
     * Both interactors are set in init. loadInviteLink and loadWebAppConfig use them without a
     * null check, so init must run first.
     */
    private BinderSettingsInteractor tokenInteractor;
    private ProfileInteractor configInteractor;

    private InviteView view;
    private boolean internal;

    @Override
    public void onReady() {

    }

    /**
     * Registered only by an internal load. When a sync brings a non-empty token, it rebuilds the
     * URL and redraws the description time without a snackbar.
     */
    @Override
    public void onGroupUpdated() {
        String inviteToken = CoreManager.getInstance().getUserManager().getSyncManager().getInvitationToken();
        if (!StringUtils.isNullOrEmpty(inviteToken)) {
            loadWebAppConfig(inviteToken, false);
            if (view != null) {
                view.onInviteSent(false);
            }
        }
    }

    @Override
    public void onGroupSubscribed() {

    }

    /**
     * userRequested is true only for a user-requested refresh. It selects the refresh snackbar and
     * is passed to showError so a retry creates the token again. Nothing happens before init sets
     * tokenInteractor.
     */
    private void createInviteToken(boolean userRequested) {
        if (tokenInteractor != null) {
            // The token from onSuccess becomes the URL. The loading state set by
            // refreshInviteToken ends only when loadWebAppConfig reaches showLink.
            tokenInteractor.loadBinderId(new Callback<String>() {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.d(TAG, "createUpdateInviteToken token failed: code={}, msg={}", errorCode, message);
                    if (view != null) {
                        view.showError(errorCode, userRequested);
                    }
                }

                @Override
                public void onSuccess(String token) {
                    loadWebAppConfig(token, userRequested);
                    if (userRequested && view != null) {
                        view.onInviteSent(true);
                    }
                }
            });
        }
    }

    /**
     * Asks whether the web app applies for the configured web app id, then builds an internal
     * invite URL or a client QR invite URL from the token and that flag. When sharing is disabled
     * no link is shown, so the view stays in whatever loading state it has. Errors pass
     * userRequested on, so the retry dialog repeats the step that failed.
     */
    private void loadWebAppConfig(String token, boolean userRequested) {
        configInteractor.isM0App2(configInteractor.getWebAppId2(), new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean useWebApp) {
                if (isShareEnabled()) {
                    if (view != null) {
                        if (internal) {
                            view.showLink(InviteLinks.getInviteUrl(token, useWebApp));
                        } else {
                            view.showLink(InviteLinks.getQrInviteUrl(token, useWebApp));
                        }
                    }
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, userRequested);
                }
            }
        });
    }

    @Override
    public String getUserName() {
        return CoreManager.getInstance().getUserManager().getSyncManager().getGroupName();
    }

    @Override
    public void refreshInviteToken() {
        if (view != null) {
            view.showLoading();
        }
        createInviteToken(true);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(TAG, "errorCode={}, message={}", errorCode, message);
    }

    @Override
    public String getAccountName() {
        return MyProfileInteractorImpl.getInstance().getSettings().getDisplayName();
    }

    @Override
    public void attachView(InviteView view) {
        this.view = view;
        loadInviteLink();
    }

    /**
     * Clearing the view makes late callbacks do nothing. It also removes the group listener that
     * an internal load adds.
     */
    @Override
    public void detachView() {
        this.view = null;
        CoreManager.getInstance().getUserManager().getSyncManager().removeListener(this);
    }

    @Override
    public String getCompanyName() {
        return CoreManager.getInstance().getUserManager().getSyncManager().getOrgConfigBrandName();
    }

    /**
     * Returns the QR-code feature flag from the sync manager.
     */
    @Override
    public boolean isAdminUser() {
        return CoreManager.getInstance().getUserManager().getSyncManager().isQrCodeEnabled();
    }

    @Override
    public void init(Boolean isInternal) {
        this.internal = isInternal;
        tokenInteractor = MyProfileInteractorImpl.getInstance();
        configInteractor = new AppConfigInteractorImpl();
    }

    /**
     * Internal mode adds the group listener on every load, including retries from the error
     * dialog.
     */
    @Override
    public void loadInviteLink() {
        if (internal) {
            CoreManager.getInstance().getUserManager().getSyncManager().addListener(this);

            // Internal
            String inviteToken = CoreManager.getInstance().getUserManager().getSyncManager().getInvitationToken();
            if (view != null) {
                view.showLoading();
            }
            if (!StringUtils.isNullOrEmpty(inviteToken)) {
                loadWebAppConfig(inviteToken, false);
            } else {
                createInviteToken(false);
            }
        } else {
            // External
            String vendorToken = tokenInteractor.getSettings().getQrToken();
            if (StringUtils.isNullOrEmpty(vendorToken)) {
                tokenInteractor.loadDescription(new Callback<String>() {
                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.d(TAG, "retrieve token failed: code={}, msg={}", errorCode, message);
                        if (view != null) {
                            view.showError(errorCode, false);
                        }
                    }

                    @Override
                    public void onSuccess(String token) {
                        loadWebAppConfig(token, false);
                    }
                });
            } else {
                loadWebAppConfig(vendorToken, false);
            }
        }
    }

    /**
     * Checks the sync manager's invitation token whatever the mode.
     */
    @Override
    public boolean hasInviteLink() {
        return !StringUtils.isNullOrEmpty(CoreManager.getInstance().getUserManager().getSyncManager().getInvitationToken());
    }

    @Override
    public boolean isShareEnabled() {
        return CoreManager.getInstance().getUserManager().getSyncManager().isSecureTokenUrlEnabled();
    }
}
