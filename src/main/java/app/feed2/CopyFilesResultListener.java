/*
 * Receives the result of a file copy. It cleans up the copy's file interactor on both outcomes,
 * and cleans the binder interactor only when that one loaded the source binder. On success it
 * sends the copied files to the presenter's onFilesReady.
 */
package app.feed2;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.List;

class CopyFilesResultListener implements Callback<List<Document2>> {

    final CopyFilesCallback copyFilesCallback;
    final BinderContentInteractor2 contentInteractor;
    /**
     * True only when CopyFilesCallback loaded the source binder. It decides whether
     * binderInteractor is cleaned up.
     */
    final boolean clearOnDone;
    final BinderInteractor binderInteractor;

    CopyFilesResultListener(CopyFilesCallback copyFilesCallback,
                            BinderContentInteractor2 contentInteractor,
                            boolean clearOnDone,
                            BinderInteractor binderInteractor) {
        this.copyFilesCallback = copyFilesCallback;
        this.contentInteractor = contentInteractor;
        this.clearOnDone = clearOnDone;
        this.binderInteractor = binderInteractor;
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(BinderPresenter.TAG, "copyFiles onError(), errorCode={}, message={}", errorCode, message);
        // Cleanup runs before any result is used, so the per-copy interactors do not outlive the
        // request.
        contentInteractor.cleanup();
        if (clearOnDone) {
            binderInteractor.cleanup();
        }
    }

    @Override
    public void onSuccess(List<Document2> requestFiles) {
        contentInteractor.cleanup();
        if (clearOnDone) {
            binderInteractor.cleanup();
        }

        // A null result list only releases the interactors and reports nothing.
        if (requestFiles != null) {
            copyFilesCallback.presenter.onFilesReady(requestFiles, null);
        }
    }
}
