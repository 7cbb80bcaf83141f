package binder.file;

import app.feed2.FeedView;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;

/**
 * View contract for BinderFilePresenter. Presenter errors from opening a file arrive through
 * showError2.
 */
public interface BinderFileView extends FeedView {

    /**
     * strStart and strEnd are passed through unchanged from the recording URL request.
     */
    void showFileUrl(Document2 file, String uri, String strStart, String strEnd);

    void showPublicFileUrl(String uri, String url, Document2 entity);

    void showPublicPageUrl(Page page, String uri, String url, String qr);

    void showError2(int errorCode, String message);

    void showCopyError(int iError, String strMsg);

    void showDownloadError(int iError, String strMsg);
}
