/*
 * Screen operations ESignPresenter drives on top of FeedView: errors, a missing item, and showing
 * or refreshing the signature file.
 */
package app.esign;

import app.feed2.FeedView;

import com.belrazo.binder.model.entity.SignatureFile;

public interface ESignView extends FeedView {
    void showError();
    void showItemNotFound();
    void showESignFile(SignatureFile eSignObject);
    void showSignatureFile(SignatureFile object);
    void refreshSignatureFile();
}
