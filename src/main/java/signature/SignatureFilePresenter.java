/*
 * Presents one signature file inside a binder and keeps its view in step with changes to that
 * file. The caller sets the binder, calls initialize with the file (which creates the loader) and
 * then attaches the view; when a binder id is present, attaching before initialize would reach a
 * null loader. Attaching loads the binder's account. On a failed request or an offline change, it
 * builds a fresh file-folder interactor subscribed to signature files, with this presenter as the
 * listener. Update and delete callbacks touch the view only when they include this presenter's
 * file, and cleanup releases the interactor and the loader's listeners.
 */
package signature;

import app.ui.BasePresenter;
import app.util2.StringUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.SignatureInteractorImpl;
import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

public class SignatureFilePresenter extends BasePresenter<SignatureView, BinderFileVO> implements SignStatusPresenter, BinderContentInteractor2.SignatureFilesListener {
    private BinderInteractor2 signatureLoader;
    private BinderContentInteractor2 signatureInteractor;

    /**
     * Created along with the presenter and used only to upload signatures in signDocument.
     */
    private SignatureInteractorImpl signatureUploader = new SignatureInteractorImpl();

    private SignatureFile signatureFile;

    private BinderEntity binderFile;

    @Override
    public void cleanup() {
        if (signatureInteractor != null) signatureInteractor.cleanup();
        if (signatureLoader != null) signatureLoader.clearListeners();
        super.cleanup();
    }

    @Override
    public void setBinder(BinderEntity binderFile) {
        this.binderFile = binderFile;
    }

    @Override
    public void attachView(SignatureView view) {
        super.attachView(view);
        // Without a binder or its object id nothing can be loaded, so the view only refreshes and
        // no listener is registered.
        if (binderFile == null || StringUtils.isNullOrEmpty(binderFile.getObjectId())) {
            if (this.view != null) this.view.refresh();
            return;
        }
        signatureLoader.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onRequestFailed(int errCode, String errMsg) {
                // The previous interactor is cleaned up before being replaced, so the field always
                // holds just the newest one.
                if (signatureInteractor != null) signatureInteractor.cleanup();
                signatureInteractor = new BinderFileFolderInteractor();
                // The presenter is passed as the listener, so file changes arrive in
                // onSignatureFilesUpdated and onSignatureFilesDeleted.
                signatureInteractor.initializeWithDefaults(binderFile, null, SignatureFilePresenter.this);
                signatureInteractor.subscribeSignatureFiles(null);

                if (SignatureFilePresenter.this.view != null) SignatureFilePresenter.this.view.refresh();
            }

            @Override
            public void onOfflineChanged(boolean offline) {
                // Same rebuild as after a failed request, run whenever the offline state changes
                // in either direction.
                if (signatureInteractor != null) signatureInteractor.cleanup();
                signatureInteractor = new BinderFileFolderInteractor();
                signatureInteractor.initializeWithDefaults(binderFile, null, SignatureFilePresenter.this);
                signatureInteractor.subscribeSignatureFiles(null);
                if (SignatureFilePresenter.this.view != null) SignatureFilePresenter.this.view.refresh();
            }
        });
        signatureLoader.loadAccount(binderFile.getObjectId(), null);
    }

    @Override
    public BinderEntity getBinder() {
        return binderFile;
    }

    @Override
    public void onSignatureFilesRetrieved(List<SignatureFile> files) {
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> files) {
        // Matching uses List.contains, so equals on SignatureFile decides; files must not be null.
        if (files.contains(signatureFile)) {
            // The view field is read once, so the null check and the call act on the same
            // reference.
            SignatureView view = this.view;
            if (view != null) {
                view.updateUi();
            }
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> files) {
        // Deleting this file triggers a full refresh instead of a UI update.
        if (files.contains(signatureFile)) {
            SignatureView view = this.view;
            if (view != null) {
                view.refresh();
            }
        }
    }

    @Override
    public void initialize(BinderFileVO file) {
        this.signatureFile = file.toSignatureFile();
        signatureLoader = new BinderInteractor2();
    }

    @Override
    public void signDocument(String binderId, String fileId, Signature signature, String tagId, String target, String message, String pinCode, Callback<Void> callback) {
        // Passes every argument straight to the uploader with a fixed false flag; the outcome
        // arrives through callback.
        signatureUploader.setSigner2(binderId, fileId, signature, tagId, target, message, pinCode, false, callback);
    }
}
