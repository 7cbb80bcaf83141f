/*
 * Presenter for an ESignView showing one signature file, baseObject, from the base class.
 * Signature-file events reach the SignatureFilesListener methods through objectInteractor.
 * initialize creates that interactor when binderObject is set, and onOfflineChanged creates it if
 * it is still missing and then subscribes. Signing, reply references, counter updates and
 * attachment deletion use signatureInteractor; declining and deleting the file use the inherited
 * binderInteractor. cleanup releases and nulls both own interactors, after which the guarded
 * methods do nothing.
 */
package app.esign;

import app.feed2.BinderPresenter;
import app.util2.StringUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.SignatureInteractorImpl;
import com.belrazo.binder.model.interactor.ViewTokenInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ESignPresenter extends BinderPresenter<ESignView, SignatureFile> implements BinderContentInteractor2.SignatureFilesListener {
    private static final String TAG = "b";

    /**
     * Assigned only by the second step of findESignObject.
     */
    private SignatureFile signatureFile;
    /**
     * Assigned only by the first step of findESignObject: the binder read with the token.
     */
    private BinderEntity eSignObject;
    /**
     * Created with the presenter and nulled by cleanup, hence the null checks around it.
     */
    private SignatureInteractorImpl signatureInteractor = new SignatureInteractorImpl();
    private BinderContentInteractor2 objectInteractor;

    /**
     * Creates one reply reference on baseObject for each passed document and for each page's file.
     * Pages without a file are skipped. Each reference is its own request, and a failure is only
     * logged, so some may succeed while others fail. After destroy, signatureInteractor is null
     * and this does nothing.
     */
    @Override
    protected void onFilesReady(List<Document2> documents, List<Page> pages) {
        Log.d(TAG, "createAttachments()");
        if (signatureInteractor != null) {
            List<Document2> refs = new ArrayList<>();
            if (documents != null && !documents.isEmpty()) {
                refs.addAll(documents);
            }
            if (pages != null && !pages.isEmpty()) {
                for (Page page : pages) {
                    Document2 doc = page.getFile();
                    if (doc != null) {
                        refs.add(doc);
                    }
                }
            }
            if (refs.isEmpty()) {
                Log.e(TAG, "E-Sign createAttachments refs can not be null");
                return;
            }
            for (Document2 binder2 : refs) {
                signatureInteractor.createReplyReferences(baseObject, binder2, new Callback<Void>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createReplyReference onError errorCode = {}, message = {}", errorCode, message);
                    }

                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "E-Sign createReplyReference onCompleted called with: response = {}", response);
                    }
                });
            }
        }
    }

    @Override
    public void onSignatureFilesRetrieved(List<SignatureFile> signatureFiles) {

    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
        if (signatureFiles != null && !signatureFiles.isEmpty()) {
            SignatureFile signatureFile = signatureFiles.get(0);
            // Only the event's first file is compared with baseObject; a match refreshes the view,
            // and anything else is ignored.
            if (baseObject != null && baseObject.equals(signatureFile)) {
                Log.i(TAG, "onSignatureFilesUpdated: the signature file is updated. {}", this);
                if (view != null) {
                    view.refreshSignatureFile();
                }
            }
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {
        if (signatureFiles != null && !signatureFiles.isEmpty()) {
            SignatureFile signatureFile = signatureFiles.get(0);
            if (view != null) {
                // Same first-element match as the update handler; a match dismisses the view,
                // whose file no longer exists.
                if (baseObject != null && baseObject.equals(signatureFile)) {
                    Log.w(TAG, "onSignatureFilesDeleted: the signature file is deleted!");
                    view.dismiss();
                }
            }
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onCounterChanged(long counter) {
        if (null != signatureInteractor) {
            // Sends the new counter for baseObject; progress is hidden on success, and an error is
            // only logged.
            signatureInteractor.updateSignatureFile(baseObject, counter, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errorCode, message);
                }

                @Override
                public void onCompleted(Void param) {
                    hideProgress();
                }
            });
        }
    }


    /**
     * signatureInteractor is not checked here, so this must not be called after destroy has
     * cleared it.
     */
    public void signDocument(String signerId, String role, Signature signature, String name, String signCode, String companyName, String title, Callback<Void> callback) {
        signatureInteractor.setSigner2(signerId, role, signature, name, signCode, companyName, title, false, callback);
    }

    @Override
    public void cleanup() {
        // Base cleanup runs first; each interactor is then released and nulled so the null checks
        // elsewhere treat it as gone, and a later onOfflineChanged would create a new
        // objectInteractor.
        super.cleanup();
        if (null != objectInteractor) {
            objectInteractor.cleanup();
            objectInteractor = null;
        }
        if (null != signatureInteractor) {
            signatureInteractor.cancel();
            signatureInteractor = null;
        }
    }


    @Override
    public void onOfflineChanged(boolean offline) {
        super.onOfflineChanged(offline);
        // initialize creates the interactor only when binderObject was set, so it may still be
        // missing here.
        if (objectInteractor == null) {
            objectInteractor = createInteractor();
            objectInteractor.initializeWithDefaults(binderObject, null, this);
        }
        if (objectInteractor != null) {
            // The subscription is requested again on every offline change, not only the first.
            objectInteractor.subscribeSignatureFiles(null);
        }
        if (view != null) {
            view.showSignatureFile(baseObject);
        }
    }

    /**
     * Factory used by both initialize and onOfflineChanged; a subclass can return another
     * interactor.
     */
    BinderContentInteractor2 createInteractor() {
        return new BinderFileFolderInteractor();
    }

    void declineSign(String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", baseObject, reason);
        // Progress is shown before the request and hidden on either result.
        showProgress();
        if (binderInteractor != null) {
            binderInteractor.declineSignatureFile(baseObject, reason, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                    if (view != null) {
                        // Only error 400 with exactly this message counts as a missing item; every
                        // other error shows the generic error.
                        if (errorCode == 400 && "item object not found".equals(message)) {
                            view.showItemNotFound();
                        } else {
                            view.showError();
                        }
                    }
                }

                @Override
                public void onCompleted(Void callback) {
                    Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", callback);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Two steps: read the binder for the token, store it, then look up the signature file by
     * baseObject's sequence. An empty id returns silently. Errors are only logged, so eSignObject can be
     * set while signatureFile stays unchanged.
     */
    public void findESignObject(String eSignTransId) {
        if (StringUtils.isNullOrEmpty(eSignTransId)) {
            return;
        }
        ViewTokenInteractor viewTokenInteractor = new ViewTokenInteractor();
        viewTokenInteractor.init(eSignTransId);
        viewTokenInteractor.readBinder(null, new Callback<BinderEntity>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "findESignObject errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onCompleted(BinderEntity binder) {
                eSignObject = binder;
                // baseObject is read when the first request completes, not when findESignObject
                // was called.
                viewTokenInteractor.findESignObject(baseObject.getSequence(), new Callback<SignatureFile>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "findESignObject errorCode={}, message={}", errorCode, message);
                    }

                    @Override
                    public void onCompleted(SignatureFile eSignObject) {
                        // eSignObject here is the callback's SignatureFile parameter, which hides
                        // the BinderEntity field of that name; the field keeps the first step's
                        // binder.
                        signatureFile = eSignObject;
                        if (view != null) {
                            view.showESignFile(signatureFile);
                        }
                    }
                });
            }
        });
    }

    public void deleteESignAttachment(BinderEntity binder) {
        Log.i(TAG, "deleteESignAttachment: attachment={}", binder);
        // Progress is shown on the view present now, but hidden on whichever view is attached when
        // the result arrives, after success or error alike.
        final ESignView baseView = view;
        if (baseView != null) {
            baseView.showProgress();
        }
        if (signatureInteractor != null) {
            // Removes only the one given binder from baseObject's references.
            signatureInteractor.deleteReferences(baseObject, Arrays.asList(binder), new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteESignAttachment errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void attachView(ESignView view) {
        super.attachView(view);
    }

    public void deleteSignatureFile(SignatureFile signatureFile) {
        // Returns silently for a null file or a missing binderInteractor; success changes nothing
        // here and an error is only logged.
        if (signatureFile == null || null == binderInteractor) {
            return;
        }
        binderInteractor.deleteSignatureFile(signatureFile, new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onCompleted(Void callback) {
            }
        });
    }

    @Override
    public void initialize(BoardItem flow) {
        super.initialize(flow);

        // Checked after the base initialization; if binderObject is still null, onOfflineChanged
        // creates the interactor later.
        if (binderObject != null) {
            objectInteractor = createInteractor();
            objectInteractor.initializeWithDefaults(binderObject, null, this);
        }
    }

    /**
     * Null until the first step of findESignObject succeeds.
     */
    public BinderEntity getESignObject() {
        return eSignObject;
    }

    /**
     * Null until the second step of findESignObject succeeds.
     */
    public SignatureFile getSignatureFile() {
        return signatureFile;
    }
}
