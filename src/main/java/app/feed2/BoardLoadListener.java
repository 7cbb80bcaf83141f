package app.feed2;

import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.util.Log;

/**
 * Runs the copy on the first onOfflineChanged call. If the load fails, the copy never runs and the
 * failure is only logged.
 */
class BoardLoadListener extends BinderInteractor.BinderListenerAdapter {

    final CopyFilesCallback callback;
    final Runnable copyAction;
    private boolean copyStarted;

    BoardLoadListener(CopyFilesCallback cb, Runnable r) {
        callback = cb;
        copyAction = r;
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        if (copyStarted) {
            return;
        }
        copyStarted = true;
        copyAction.run();
    }

    @Override
    public void onRequestFailed(int errCode, String errMsg) {
        Log.w(BinderPresenter.TAG, "copyBinderFiles: board loaded failed!");
    }

    @Override
    public void onRequestWarning(int errCode, String errMsg) {
        Log.w(BinderPresenter.TAG, "copyBinderFiles: board loaded error!");
    }
}
