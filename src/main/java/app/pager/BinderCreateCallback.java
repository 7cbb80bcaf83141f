/*
 * First step of a file copy: once a name is resolved, copies the file into the target binder and
 * folder, then continues in BinderListCallback. Both steps report failure to the view as a binder
 * load failure, with error code 3000 flagged as forbidden.
 */
package app.pager;

import android.text.TextUtils;

import app.livechat.MEPClientDelegate;
import app.flags.FlagManager;
import app.resources.ChatFeature;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Callback;

import java.util.Collections;

class BinderCreateCallback implements Callback<String> {
    final PagerPresenterImpl presenter;
    final String binderId;
    final Document2 binder;
    final Folder folder;

    BinderCreateCallback(PagerPresenterImpl pres, Document2 bnd, String bid, Folder fol) {
        presenter = pres;
        binder = bnd;
        binderId = bid;
        folder = fol;
    }

    @Override
    public void onSuccess(String name) {
        boolean chatEnabled = FlagManager.getInstance()
                .isEnabled(ChatFeature.CHAT_ENABLED);
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        // The interactor is bound to the presenter's own binder, not to the file being copied.
        interactor.initializeWithDefaults(presenter.binder, null, null);
        interactor.setCopier(MEPClientDelegate.getChatContentHandler());
        // A null or empty resolved name falls back to the file's current name.
        if(TextUtils.isEmpty(name))
            name = binder.getName();
        interactor.copyFiles(Collections.singletonList(binder), binderId, folder, Collections.singletonList(name), chatEnabled, false, null, new BinderListCallback(this));
    }

    @Override
    public void onError3(int errorCode, String message) {
        // Skipped while no view is attached.
        if (presenter.view != null)
            presenter.view.onBinderLoadFailed(binderId, folder, binder, errorCode == 3000);
    }
}
