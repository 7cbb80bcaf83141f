/*
 * Declares the callbacks a signature-list screen receives: progress and loading state, the signee
 * list and signature history, signature-file load and update events, deletion confirmation handed
 * a Callback, and starting or enabling signing. It extends Presenter typed on SignatureBinderView
 * and BinderEntity.
 */
package app.signature;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

/**
 * Management of the SignatureList View
 */
public interface SignatureListView extends Presenter<SignatureBinderView, BinderEntity> {

    void hideProgress();

    void onSignatureFileUpdated(SignatureFile file);

    void confirmSignatureDeletion(boolean confirmed, Callback<Void> callback);

    void showSignatureList(List<User2> signees);

    void setLoadingState(boolean loadingState);

    void dismissView();

    void showSignatureHistory(List<Signature> signatureHistory);

    void onSignatureFileLoaded(SignatureFile file);

    void startSigning();

    void setSignNowEnabled(final boolean val);
}
