/*
 * Handles the binder list fetched when a meet ends. A fetch error or a non-empty list leads to
 * stopSharing2 on the fragment. A null or empty list ends the session.
 */
package app.meet;

import app.binder.list2.BinderListPresenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.List;

class BinderListCallback implements Callback<List<UserBinder>> {

    final AbsMeetFragment fragment;

    BinderListCallback(AbsMeetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        Log.e("AbsMeetFragment", "retrieveBinders: errorCode={}, message={}", errorCode, errorMessage);
        fragment.stopSharing2();
    }

    @Override
    public void onSuccess(List<UserBinder> binderList) {
        // The emptiness test below sees the list as removeReadOnlyBinders leaves it, so only the
        // binders that call keeps select stopSharing2.
        BinderListPresenter.removeReadOnlyBinders(binderList, 0);
        if (binderList != null && !binderList.isEmpty()) {
            Log.i("AbsMeetFragment", "buildEndOptions: save files");
            fragment.stopSharing2();
        } else {
            fragment.endSession();
        }
    }
}
