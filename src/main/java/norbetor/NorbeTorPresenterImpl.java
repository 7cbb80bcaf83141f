/*
 * Presents a stored signature or initials image and sends edits and deletions to the profile
 * interactor. initialize picks the interactor and the initials-or-signature mode; attachView then
 * chooses a path from AppContext and pushes it to the view through showSignature. Update calls are
 * fire-and-forget: errors are only logged, and success starts a listener-based reload. Delete
 * calls show progress, hide it on either outcome, and hand the result to the caller's callback;
 * errors also reach the view through showError.
 */
package norbetor;

import app.ui.BasePresenter;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import core.AppContext;

/**
 * interactor is set only in initialize, so that must run before attachView or any update or
 * delete call.
 */
public class NorbeTorPresenterImpl extends BasePresenter<SignatureView, Boolean> implements NorbeTorPresenter {
    private static final String TAG = "b";
    BinderSettingsInteractor interactor;
    /**
     * Fixed in initialize; true makes attachView read the initials path, false the signature path.
     */
    private boolean isInitials;

    @Override
    public void updateInitials(String filePath) {
        // The interactor gets the path with an empty second argument; this method has no callback,
        // so a failure is only logged and never reaches the caller.
        interactor.updateNote(filePath, "", new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateUserInitials - onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
            }

            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "updateUserInitials - onCompleted() called with: response = {}", response);
                NorbeTorPresenterImpl.this.reloadUserProfile();
            }
        });
    }

    /**
     * Each call registers another new listener on the profile singleton; its callbacks only log,
     * and progress reports are ignored.
     */
    public void reloadUserProfile() {
        MyProfileInteractorImpl.getInstance().addEntityListener(new EntityBase.PropertyListener() {
            @Override
            public void onStringProperty(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, Integer.valueOf(errorCode), errorMessage);
            }

            @Override
            public void onLongProperty(String requestId, long progress, long total) {
            }
        });
    }

    /**
     * Hands removeEntityListener a newly built listener whose callbacks only log; that instance
     * shares nothing with any listener added by reloadUserProfile.
     */
    public void reloadUserSignature() {
        MyProfileInteractorImpl.getInstance().removeEntityListener(new EntityBase.PropertyListener() {
            @Override
            public void onStringProperty(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, Integer.valueOf(errorCode), errorMessage);
            }

            @Override
            public void onLongProperty(String requestId, long progress, long total) {
            }
        });
    }

    /**
     * Returns the profile interactor singleton typed as BinderSettingsInteractor; initialize is
     * the only place that stores it.
     */
    BinderSettingsInteractor getInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void initialize(Boolean bool) {
        this.interactor = getInteractor();
        // bool is unboxed here, so a null argument throws NullPointerException.
        this.isInitials = bool.booleanValue();
    }

    @Override
    public void attachView(SignatureView signatureView) {
        String signaturePath;
        // The base call runs first so that this.view already holds the new view when showSignature
        // is called below.
        super.attachView(signatureView);
        if (this.isInitials) {
            // Initials are shown once the interactor reports isLoaded, or at once in anonymous
            // mode; otherwise the view gets null.
            if (this.interactor.isLoaded() || AppContext.getInstance().isAnonymous()) {
                if (this.view != null) {
                    ((SignatureView) this.view).showSignature(AppContext.getInstance().getInitialsPath());
                }
            } else if (this.view != null) {
                ((SignatureView) this.view).showSignature(null);
            }
        } else if (this.interactor.isDirty() || AppContext.getInstance().isAnonymous()) {
            // An empty stored signature path falls back to the interactor's getUpgradeMessage
            // value, which is then passed to the view as the path.
            if (TextUtils.isEmpty(AppContext.getInstance().getSignaturePath())) {
                signaturePath = this.interactor.getUpgradeMessage();
            } else {
                signaturePath = AppContext.getInstance().getSignaturePath();
            }
            if (this.view != null) {
                ((SignatureView) this.view).showSignature(signaturePath);
            }
        } else if (this.view != null) {
            ((SignatureView) this.view).showSignature(null);
        }
    }

    @Override
    public void deleteSignature(final Callback<Void> callback) {
        Log.i(TAG, "deleteSignature() called with: callback = {}", callback);
        // The request made for this delete is interactor.loadSettings; progress stays visible
        // until one of the two callback branches hides it.
        showProgress();
        this.interactor.loadSettings(new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignature - onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
                // On failure the progress is hidden, the message is shown on the view, and the
                // same code and message are forwarded to the caller.
                NorbeTorPresenterImpl.this.hideProgress();
                NorbeTorPresenterImpl.this.showError(message);
                callback.onError(errorCode, message);
            }

            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "deleteSignature - onCompleted() called with: response = {}", response);
                NorbeTorPresenterImpl.this.hideProgress();
                // On success only the progress is hidden; the Void response goes to the caller
                // unchanged.
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public void deleteInitials(final Callback<Void> callback) {
        Log.i(TAG, "deleteInitials() called with: callback = {}", callback);
        showProgress();
        // Same progress and forwarding pattern as deleteSignature, but the request here is
        // interactor.refreshTags.
        this.interactor.refreshTags(new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteInitials - onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
                NorbeTorPresenterImpl.this.hideProgress();
                NorbeTorPresenterImpl.this.showError(message);
                callback.onError(errorCode, message);
            }

            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "deleteInitials - onCompleted() called with: response = {}", response);
                NorbeTorPresenterImpl.this.hideProgress();
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public void updateSignature(String filePath, int fontID) {
        // fontID comes from SignatureDialog as 10 when a font preview was selected and 20 for a
        // drawn signature; it goes to setMemberRole along with the path.
        this.interactor.setMemberRole(filePath, fontID, new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateUserSignature - onError() called with: errorCode = {}, message = {}", Integer.valueOf(errorCode), message);
            }

            @Override
            public void onSuccess(Void response) {
                Log.i(TAG, "updateUserSignature - onCompleted() called with: response = {}", response);
                // Only success triggers a reload; an error is logged and the caller is not told.
                NorbeTorPresenterImpl.this.reloadUserSignature();
            }
        });
    }
}
