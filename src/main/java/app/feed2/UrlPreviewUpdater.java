/*
 * Completion callback for BinderPresenter.updateComment. After the update succeeds, it parses the
 * given preview JSON with Gson. When the preview has neither a title nor a subtitle, it fetches
 * one for its url, and UrlPreviewParseListener stores the result on the comment.
 */
package app.feed2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.util.Log;

class UrlPreviewUpdater implements Callback<Void> {

    final BinderPresenter presenter;
    /**
     * The preview JSON that went along with the comment update, which may be empty.
     */
    final String previewJson;
    final BinderFeed comment;

    UrlPreviewUpdater(BinderPresenter presenter, String json, BinderFeed comment) {
        this.presenter = presenter;
        this.previewJson = json;
        this.comment = comment;
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(BinderPresenter.TAG, "updateCommentOffline errorCode = {}, message = {}",
                errorCode, message);
    }

    @Override
    public void onSuccess(Void result) {
        // An empty or null JSON means there is no preview to complete.
        if (TextUtils.isEmpty(previewJson)) {
            return;
        }

        //fill missed url preview info into the comment
        try {
            LinkPreviewUtil.LinkPreview preview = new Gson().fromJson(previewJson,
                    LinkPreviewUtil.LinkPreview.class);
            // A fetch happens only when both title and subtitle are empty. For example, JSON with
            // a url and an empty title and subtitle triggers a fetch, while any non-empty title
            // skips it.
            if (preview != null
                    && TextUtils.isEmpty(preview.getTitle())
                    && TextUtils.isEmpty(preview.getSubtitle())) {
                // The listener receives this updater so it can reach the presenter and the
                // comment.
                LinkPreviewUtil.fetchLinkPreview(preview.getUrl(), new UrlPreviewParseListener(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
