package app.link;

import android.app.Application;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.callback.ResultCallback;

/**
 * Whether a user is linked to the SDK (signed in with an access token), and the unlinking of that
 * user: unlink signs the user out of the server session, localUnlink only drops what this device
 * holds.
 */
public final class LinkManager {
    private static final String TAG = "LinkManager";

    private static Application application;

    private LinkManager() {
    }

    public static void initialize(Application app) {
        application = app;
    }

    public static boolean isLinked() {
        Member me = MyProfileInteractorImpl.getInstance().getSettings();
        return me != null && !TextUtils.isEmpty(me.getUserId());
    }

    public static void unlink(ResultCallback<Void> callback) {
        Log.i(TAG, "unlink");
        SdkManager.getSdk().logout();
        ApplicationDelegate.getInstance().cleanup(true);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    public static void localUnlink(ResultCallback<Void> callback) {
        Log.i(TAG, "localUnlink");
        SdkManager.getSdk().reset();
        ApplicationDelegate.getInstance().cleanup(false);
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
