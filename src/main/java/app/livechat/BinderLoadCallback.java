/*
 * Turns the result of an asynchronous user-binder query into a single Runnable call. On success
 * the binder is stored in the shared AtomicReference first, then the runnable runs; on error the
 * runnable runs alone.
 */
package app.livechat;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;

import java.util.concurrent.atomic.AtomicReference;

class BinderLoadCallback implements Callback<UserBinder> {

    private final MEPClientDelegate delegate;
    private final AtomicReference binderHolder;
    private final Runnable onLoaded;

    BinderLoadCallback(MEPClientDelegate delegate, AtomicReference binderHolder, Runnable onLoaded) {
        this.delegate = delegate;
        this.binderHolder = binderHolder;
        this.onLoaded = onLoaded;
    }


    @Override
    public void onError(int i, String s) {
        // The error code and message are dropped and the holder is left as it was, so the runnable
        // reads its initial value.
        this.onLoaded.run();
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        this.binderHolder.set(userBinder);
        this.onLoaded.run();
    }
}
