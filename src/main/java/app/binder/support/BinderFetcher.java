package app.binder.support;

import app.callback.ResultCallback;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBinderInteractor;

public class BinderFetcher {

    /**
     * The callback is passed straight to setExpiry, so its errors carry raw codes, unlike
     * fetchBinder.
     */
    public static void updateBinder(UserBinder binder, long expiredAt, Callback<Void> callback) {
        UserBinderInteractor binderInteractor = InteractorFactory.getInstance().getBinderInteractor();
        binderInteractor.setExpiry(binder, expiredAt, callback);
    }

    /**
     * A new interactor is made on every call. Errors pass through ErrorMapper so the callback gets
     * a public code and its message.
     */
    public static void fetchBinder(String binderId, ResultCallback<UserBinder> callback) {
        UserBinderInteractor binderInteractor= InteractorFactory.getInstance().getBinderInteractor();
        binderInteractor.fetchBinderDetail(binderId, new Callback<UserBinder>() {
            @Override
            public void onError2(int errorCode, String errorMessage) {
                int internalCode = ErrorMapper.mapErrorCode(errorCode);
                String internalMessage = ErrorMapper.getErrorMessage(internalCode);
                callback.onError(internalCode, internalMessage);
            }

            @Override
            public void onSuccess(UserBinder binder) {
                callback.onSuccess(binder);
            }
        });
    }
}
