/*
 * Copies files from another binder into the presenter's binder once resolveFileNames has produced
 * the new names. onSuccess builds a file interactor and a binder interactor for the source binder.
 * If a chat content handler exists, it first loads that binder and runs the copy on its first
 * onOfflineChanged through BoardLoadListener; otherwise it copies at once. CopyFilesResultListener
 * then releases the interactors and sends the copied files to the presenter's onFilesReady.
 */
package app.feed2;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import app.flags.FlagManager;
import app.resources.ChatFeature;

import java.util.List;

import app.livechat.MEPClientDelegate;

class CopyFilesCallback implements Callback<List<String>> {

    final BinderPresenter presenter;
    final String binderId;
    /**
     * Raw list, expected to hold Document2 entries because copyFiles casts its first element.
     */
    final List files;

    CopyFilesCallback(BinderPresenter presenter, String binderId, List files) {
        this.presenter = presenter;
        this.binderId = binderId;
        this.files = files;
    }

    /**
     * The parent of the first file decides which folder is subscribed. An empty list gives a null
     * parent. The destination is the presenter's current binder.
     */
    private void copyFiles(BinderContentInteractor2 fileInteractor,
                           BinderEntity binderObject,
                           List files,
                           boolean subscribed,
                           List<String> newNames,
                           BinderInteractor binderInteractor) {
        fileInteractor.initializeWithDefaults(binderObject, null, null);
        // Only the first file's parent is used, so all the files are taken to come from the same
        // folder.
        Folder parent = !files.isEmpty()
                ? ((Document2) files.get(0)).getParent()
                : null;
        // The source folder is subscribed only when the source binder was loaded through the
        // listener path.
        if (subscribed) {
            fileInteractor.subscribeFiles(parent, null);
        }

        fileInteractor.setCopier(MEPClientDelegate.getChatContentHandler());
        // newNames may be null when the name lookup failed, and it is passed on as it is. The
        // copy-files feature flag is read at the moment of copying.
        fileInteractor.copyFiles(files,
                presenter.binderObject.getObjectId(),
                null,
                newNames,
                FlagManager.getInstance().isEnabled(ChatFeature.COPY_FILES),
                true,
                null,
                new CopyFilesResultListener(this, fileInteractor, subscribed, binderInteractor));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(BinderPresenter.TAG, "copyFiles onError(), errorCode={}, message={}", errorCode, message);
    }

    /**
     * Runs for each successful name lookup. A failed lookup also arrives here, with null names,
     * because resolveFileNames reports it as success.
     */
    @Override
    public void onSuccess(List<String> nextNames) {
        BinderContentInteractor2 fileInteractor = new BinderFileFolderInteractor();
        BinderEntity binderObject = new BinderEntity();
        binderObject.setObjectId(binderId);
        BinderInteractor binderInteractor = new BinderInteractorImpl(binderObject);

        // The same flag later tells CopyFilesResultListener whether to clean the binder
        // interactor.
        boolean subscribed = MEPClientDelegate.getChatContentHandler() != null;
        Log.d(BinderPresenter.TAG, "copyBinderFiles: hasListener={}", subscribed);

        final boolean listening = subscribed;
        final CopyFilesCallback self = this;
        // The copy is wrapped in a Runnable so it can either run at once or wait for the source
        // binder to load.
        final Runnable copyAction = () -> self.copyFiles(
                fileInteractor,
                binderObject,
                files,
                listening,
                nextNames,
                binderInteractor);
        // BoardLoadListener ensures the copy runs only once, even if the offline state changes
        // again.
        if (subscribed) {
            //subscribe the board and then copy files
            binderInteractor.addBinderListener(new BoardLoadListener(this, copyAction));
            binderInteractor.loadAccount(binderId, null);
        } else {
            // Without a chat content handler the source binder is not loaded, and clearOnDone is
            // false, so the result listener leaves this binder interactor alone.
            copyAction.run();
        }
    }
}
