/*
 * An interface only: it adds ten operations to the generic Presenter typed on SignatureBinderView
 * and BinderEntity, and holds no state or call order of its own; the implementing presenter
 * decides what each does.
 */
package app.signature;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

/**
 * What SelectSignersFragment asks of its presenter (SignatureBinderPresenter) while the signee
 * list of a signature file is edited.
 */
public interface SignatureBinderActions extends Presenter<SignatureBinderView, BinderEntity> {
    void dismissView();

    void startSigning();

    void showSignatureList(List<User2> contacts);

    void hideProgress();

    void setSignNowEnabled(boolean enabled);

    void setPendingBinders(List<Signature> pendingBinders);

    /**
     * The callback is handed over together with the confirmation flag; how the two are used is up
     * to the implementation.
     */
    void confirmSignatureDeletion(boolean isConfirmDelete, Callback<Void> callback);

    void onSignatureFileLoaded(SignatureFile file);

    void onSignatureFileUpdated(SignatureFile file);

    void setUseUserBinder(boolean useUserBinder);
}
