/*
 * Produces a JWT for a quick link by passing the link's extraOne string, which
 * QuickLinkClickHandler fills through addLinkParams for JWT links, to
 * MyProfileInteractorImpl.createJwt together with the fixed value 900000.
 */
package app.quicklink;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.util.Log;

import app.callback.ResultCallback;

/**
 * Handler for the Jwt quicklink.
 */
public class JwtQuickLinkHandler implements QuickLinkHandler {

    @Override
    public void generateLink(WebApp resource, ResultCallback<String> callback) {
        String params = resource.getExtraOne();
        Log.i("JwtServiceProvider", "generateLink: {}", params);
        // On success the token itself, not a URL, goes to onCompleted; errors pass through
        // unchanged; a null callback drops both.
        MyProfileInteractorImpl.createJwt(900000L, params, new Callback<String>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onSuccess(String jwt) {
                if (callback != null) {
                    callback.onCompleted(jwt);
                }
            }
        });
    }

}
