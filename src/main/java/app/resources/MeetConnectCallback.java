/*
 * Second step of querying a meeting while not linked. It receives the owner name loaded by
 * MyProfileInteractorImpl and uses it as the user name when asking the interactor to update the
 * binder for the stored meet id and password. It then relays the resulting UserBinder, or any
 * error, to the wrapped callback, and skips the relay when that callback is null.
 */
package app.resources;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBinderInteractor;

class MeetConnectCallback implements Callback<String> {
    final Callback callback;
    final UserBinderInteractor interactor;
    final String meetId;
    final String password;

    MeetConnectCallback(UserBinderInteractor interactor, String meetId, String password, Callback callback) {
        this.interactor = interactor;
        this.meetId = meetId;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String userName) {
        this.interactor.updateBinder(this.meetId, userName, this.password, new Callback<UserBinder>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (MeetConnectCallback.this.callback != null) {
                    MeetConnectCallback.this.callback.onError(errorCode, errorMessage);
                }
            }

            @Override
            public void onSuccess(UserBinder userBinder) {
                if (MeetConnectCallback.this.callback != null) {
                    MeetConnectCallback.this.callback.onSuccess(userBinder);
                }
            }
        });
    }

    /**
     * A failure to load the owner name ends the chain here, and updateBinder is not called.
     */
    @Override
    public void onError(int errorCode, String errorMessage) {
        if (this.callback != null) {
            this.callback.onError(errorCode, errorMessage);
        }
    }
}
