/*
 * Contract for a signature or initials presenter: set the image from a file, or delete it through
 * a callback.
 */
package norbetor;

import app.ui.Presenter;

import com.belrazo.binder.model.interactor.Callback;

public interface NorbeTorPresenter extends Presenter<SignatureView, Boolean> {

    void updateInitials(String filePath);

    void deleteSignature(Callback<Void> callback);

    void deleteInitials(Callback<Void> callback);

    void updateSignature(String filePath, int fontID);

}
