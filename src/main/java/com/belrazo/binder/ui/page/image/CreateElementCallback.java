/*
 * Handles the server's reply to creating a signature element and chooses the next step from
 * AppContext's signing mode. It carries the presenter, the view's temporary id, the assignee, the
 * resource lists, the svg content and the caller callback. Later callbacks reach all of these
 * through their parent field. In mode 1, an element with no recorded assignee is assigned through
 * AssignSignatureCallback. In mode 4, edit permission is checked, then the element is assigned and
 * signed through SignatureAssignCallback and SelfSignCallback. In other modes only the id swap
 * happens and the caller callback is never invoked.
 */
package com.belrazo.binder.ui.page.image;

import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import app.util2.StringUtils;
import core.AppContext;

import java.util.List;

class CreateElementCallback implements Callback<Element2>{

    final PageImagePresenter presenter;
    /**
     * Temporary id the view used before the server assigned a real one.
     */
    final String id;
    final Signature signee;
    final List names;
    final String svgTag;
    final List paths;
    final Callback callback;

    CreateElementCallback(final PageImagePresenter presenter, final String id, final Signature signee,
                          final List names, final String svgTag, final List paths, final Callback callback) {
        this.presenter = presenter;
        this.id = id;
        this.signee = signee;
        this.names = names;
        this.svgTag = svgTag;
        this.paths = paths;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Element2 element2) {
        Log.i(PageImagePresenter.TAG, "createSignatureElement() - onCompleted called with: response = {}", element2);
        // The temporary id is swapped here unless the mode is 4 and the tag type is 60, 70 or 120.
        // For those, SelfSignCallback does the swap after signing succeeds.
        if ((AppContext.getInstance().getSigningMode() != 4) || (element2.getSvgTagType() != 60 && element2.getSvgTagType() != 70 && element2.getSvgTagType() != 120)) {
            if (presenter.view != null) {
                presenter.view.replaceElementId(id, element2.getId());
            }
        }

        final String binderSignatureElementId = element2.getId();
        // Converted once here and handed to AssignSignatureCallback for the mode-1 upload.
        final SignatureElement signatureElement = element2.toSignatureElement();
        // Mode 1 applies only when AppContext has no assignee for the new server id, so an element
        // that is already assigned skips this step.
        if (AppContext.getInstance().getSigningMode() == 1 && AppContext.getInstance().getElementAssignee(binderSignatureElementId) == null) {
            // 1. assign the signature element to assignee
            AppContext.getInstance().setSignatureChanged(true);
            // A missing signee or signee id is only logged. The chain stops and the caller
            // callback gets neither success nor error.
            if (signee == null || StringUtils.isNullOrEmpty(signee.getId())) {
                Log.e(PageImagePresenter.TAG, "Assignee should not be null");
            } else {
                presenter.interactor.assignSignatureElementTo(element2, signee, new AssignSignatureCallback(this,element2,signatureElement));
            }
        }else if (AppContext.getInstance().getSigningMode() == 4) {
            if(presenter.view != null && !presenter.view.canEdit()){
                // 3000 is the code handleError turns into the view's edit-not-allowed message.
                presenter.handleError(3000,null,callback);
                return;
            }
            final String firstName;
            // A null or empty list yields a null name, and the same rule applies to paths below.
            // SelfSignCallback later uses these nulls to skip marking the element signed.
            if (names == null || names.isEmpty()) {
                firstName = null;
            } else {
                firstName = (String) names.get(0);
            }
            final String firstPath;
            if (paths == null || paths.isEmpty()) {
                firstPath = null;
            } else {
                firstPath = (String) paths.get(0);
            }
            // A separate conversion whose signed flag comes from AppContext, looked up by the
            // temporary id rather than the server id.
            final SignatureElement signatureElement1 = element2.toSignatureElement();
            signatureElement1.setSignedFlag(AppContext.getInstance().isSigned(id));
            presenter.interactor.assignSignatureElementTo(signatureElement1, signee, new SignatureAssignCallback(this,signatureElement1,firstName,firstPath,element2,binderSignatureElementId));
        }

    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.e(PageImagePresenter.TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
        // Creation failures skip all later steps and go straight to the shared error handling.
        presenter.handleError(errorCode,errorMessage,callback);
    }
}
