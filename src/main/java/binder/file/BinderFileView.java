/*
 * Display calls for a binder file screen, on top of the feed view. Presenters use them to show
 * file or page public urls and copy, download or fetch errors.
 */
package binder.file;

import app.feed2.FeedView;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;

public interface BinderFileView extends FeedView {

    /**
     * start and end are passed through unchanged from the recording URL request.
     */
    void showFileUrl(Document2 file, String uri, String start, String end);

    void showPublicFileUrl(String uri, String url, Document2 entity);

    void showPublicPageUrl(Page page, String uri, String url, String qr);

    /**
     * BinderFilePresenter calls this when fetching the public view url fails.
     */
    void showError2(int errorCode, String message);

    void showCopyError(int errorCode, String message);

    void showDownloadError(int errorCode, String message);
}
