/*
 * Once a link preview has been fetched, serializes it to JSON with Gson and stores it on the
 * comment through the presenter's message interactor. Any exception, including one caused by a
 * message interactor that cleanup() has set to null, is only logged.
 */
package app.feed2;

import com.google.gson.Gson;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.util.Log;

class UrlPreviewParseListener implements LinkPreviewUtil.LinkPreviewCallback {
    final UrlPreviewUpdater updater;

    UrlPreviewParseListener(UrlPreviewUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onLoaded(LinkPreviewUtil.LinkPreview preview) {
        // The comment and the presenter come from the UrlPreviewUpdater that started the fetch.
        try {
            updater.presenter.messageInteractor.updateURLPreview(updater.comment,
                    new Gson().toJson(preview),
                    null,
                    null);
        } catch (Exception e) {
            Log.e(BinderPresenter.TAG, "parse url preview error");
        }
    }

    /**
     * A failed fetch leaves the comment without preview details.
     */
    @Override
    public void onFailed() {
    }
}
