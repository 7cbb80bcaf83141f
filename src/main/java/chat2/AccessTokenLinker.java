/*
 * Links the session using an access token, and on success clears cached organization branding,
 * records the current time as the last active time and removes the session timeout for the current
 * account's email. If the profile has a binder description, it builds a group object for it and
 * waits for that group to subscribe or fail before reporting success. Otherwise it reports success
 * at once. Link errors pass through two mapping steps before reaching resultCallback, which may be
 * null.
 */
package chat2;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.binder.support.ErrorMapper;
import app.binder.support.InteractorFactory;
import app.branding.OrgBranding;
import app.resources.ClientInternal;

import app.callback.ResultCallback;


/**
 * Links the session with an access token and reports the result through resultCallback. The inherited
 * callback stays null.
 */
public class AccessTokenLinker extends ChatTask<String, Void> {
    /**
     * Receives the outcome; it is null-checked before each call, so constructing with null simply
     * discards results.
     */
    private ResultCallback<Void> resultCallback;

    public AccessTokenLinker(ResultCallback<Void> callback) {
        super(null);
        this.resultCallback = callback;
    }

    @Override
    public void execute(String accessToken) {
        InteractorFactory.getInstance().getTermsInteractor().linkWithAccessToken(accessToken, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                OrgBranding.getInstance().clearCache();
                Log.i("LinkWithAccessToken", "linkWithAccessToken: success");
                ClientInternal.saveLastActiveTime(System.currentTimeMillis());
                // Two classes share the simple name AccountManager: the imported one removes the
                // timeout, and the email comes from the fully qualified account2 singleton.
                AccountManager.removeSessionTimeout(account2.AccountManager.getInstance().getEmail());
                // The description is read here and again on the next line; a null or empty
                // description skips the group step and reports success directly.
                if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getBinderDescription())) {
                    GroupObject group = new GroupObject(SdkManager.getSdk(), MyProfileInteractorImpl.getInstance().getBinderDescription());
                    // onError and onGroupSubscribed both release the group and then report
                    // success, so a group failure never becomes a link failure; group updates do
                    // nothing.
                    group.addListener(new GroupObject.GroupListener() {
                        @Override
                        public void onError(int errCode, String errMsg) {
                            group.release();
                            if (resultCallback != null) {
                                resultCallback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onGroupUpdated() {
                        }

                        @Override
                        public void onGroupSubscribed() {
                            group.release();
                            if (resultCallback != null) {
                                resultCallback.onSuccess(null);
                            }
                        }
                    });
                } else {
                    if (resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e("LinkWithAccessToken", "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                if (resultCallback != null) {
                    // The raw code is mapped by ErrorMapper and then again by ClientInternal into
                    // the code the caller sees; the message passes through unchanged.
                    resultCallback.onError(ClientInternal.mapErrorCode(ErrorMapper.mapErrorCode(errorCode)), message);
                }
            }
        });
    }
}
