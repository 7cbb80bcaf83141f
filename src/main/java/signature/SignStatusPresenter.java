/*
 * Declares the presenter for the signature-status screen. It holds the binder the view works on
 * and sends the request that changes a signer. signDocument takes the binder and step item ids,
 * the signee, the signer and new signee user and group ids, and reports through a Void callback.
 */
package signature;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.BinderFileVO;

import app.ui.Presenter;

public interface SignStatusPresenter extends Presenter<SignatureView, BinderFileVO> {
    BinderEntity getBinder();

    void signDocument(String binderId,
                      String stepItemId,
                      Signature signatureEntity,
                      String signerUserId,
                      String signeeUserId,
                      String signerGroupId,
                      String signeeGroupId,
                      Callback<Void> callback);

    void setBinder(BinderEntity binderEntity);
}
