/*
 * First step of a binder query chain: on success fetches the binder with the returned id and
 * continues in UserBinderCallback, which then creates the binder. Failure is logged and reported
 * to the view.
 */
package app.pager;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;

class BinderQueryCallback implements Callback<String> {
    final PagerPresenterImpl presenter;
    final String binderId;
    final Folder folder;
    final Document2 binder;

    BinderQueryCallback(PagerPresenterImpl pres, String bid, Folder fol, Document2 bnd) {
        presenter = pres;
        binderId = bid;
        folder = fol;
        binder = bnd;
    }

    @Override
    public void onSuccess(String binderId) {
        // The parameter hides the field, so the id returned by the query is fetched, not the one
        // this callback was built with.
        InteractorFactory.getInstance().getBinderInteractor().fetchBinderById(binderId, new UserBinderCallback(this, binderId));
    }

    @Override
    public void onError3(int errorCode, String message) {
        Log.e("PagerPresenter", "errorCode=" + errorCode + ", message==" + message);
        if (presenter.view != null)
            presenter.view.onBinderLoadFailed(binderId, folder, binder, errorCode == 3000);
    }
}
