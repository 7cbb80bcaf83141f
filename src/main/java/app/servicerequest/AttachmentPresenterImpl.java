/*
 * Connects one binder to a list view. initialize builds a BinderEntity that carries only the
 * binder's board id, then creates a binder interactor and a file interactor, with this object as
 * the file listener. attachView stores the view, registers as a binder listener and loads the
 * binder, so initialize has to run first. Most callbacks only log. Three of them reach the view:
 * files added are appended, files loaded replace the list, and an offline change fetches the files
 * again and shows them as suggestions. Every call into the view checks for null, so results that
 * arrive after detachView are dropped.
 */
package app.servicerequest;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.List;

public class AttachmentPresenterImpl implements SrListPresenter,
        BinderInteractor.BinderListener, BinderContentInteractor2.BinderFilesListener {

    private UserBinder binder;
    private BinderEntity binderModel;
    private BinderInteractor interactor;
    private SrListView view;
    private BinderContentInteractor2 fileListInteractor;

    /**
     * Without an interactor (before initialize or after cleanup), the view gets null suggestions
     * instead of a fetch.
     */
    private void loadFiles() {
        if (null == fileListInteractor) {
            if (null != view) {
                view.showSuggestions(null);
            }
            return;
        }
        // Success and failure both end in showSuggestions. On failure the list is replaced with
        // null instead of keeping its old items.
        fileListInteractor.subscribeFiles(null, new Callback<List<Document2>>() {
            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (null != view) {
                    view.showSuggestions(null);
                }
            }

            @Override
            public void onSuccess(List<Document2> list) {
                if (null != view) {
                    view.showSuggestions(list);
                }
            }
        });
    }

    @Override
    public void detachView() {
        // Only drops the view; listeners and interactors stay registered until cleanup.
        view = null;
    }


    @Override
    public void onItemsLoaded(List<BoardUser> list) {
        // Like the other callbacks that only log a fixed message, this one leaves the view
        // untouched.
        Log.d("SRAttachmentPresenterImpl","onBinderMembersUpdated");
    }

    @Override
    public void onFilesUpdated(List<Document2> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderFilesUpdated");
    }

    @Override
    public void onBinderOpened() {
        Log.d("SRAttachmentPresenterImpl","onBinderUpdated");
    }

    @Override
    public void onBinderClosed() {
        Log.d("SRAttachmentPresenterImpl","onBinderRSVPUpdated");
    }

    @Override
    public void onPageOrderUpdated() {
        Log.d("SRAttachmentPresenterImpl","onBinderPageOrderUpdated");
    }

    @Override
    public void onSyncStarted() {
        Log.d("SRAttachmentPresenterImpl","onBinderUpToDate");
    }

    @Override
    public void onSyncFinished() {
        Log.d("SRAttachmentPresenterImpl","onBinderThumbnailUpdated");
    }

    @Override
    public void onOfflineChanged(boolean b) {
        // Any change in offline state, either way, starts a new file subscription whose result
        // replaces the shown list.
        loadFiles();
    }

    @Override
    public void onFilesAdded(List<Document2> list) {
        if (null != view) {
            // New files go to showBinderList, which appends them to the adapter instead of
            // replacing its items.
            view.showBinderList(list);
        }
    }

    @Override
    public void onItemsUpdated(List<BoardUser> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderMembersDeleted");
    }

    /**
     * Loaded files go through showSearchResults, which replaces the whole list.
     */
    public void onFilesLoaded(List<Document2> list) {
        if (null != view) {
            view.showSearchResults(list);
        }
    }

    @Override
    public void onFoldersAdded(List<Folder> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderFoldersCreated");
    }

    @Override
    public void onFoldersDeleted(List<Folder> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderFoldersDeleted");
    }

    @Override
    public void onConnected() {
        Log.d("SRAttachmentPresenterImpl","onBinderDeleted");
    }

    @Override
    public void onFoldersUpdated(List<Folder> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderFoldersUpdated");
    }

    @Override
    public void onRequestFailed(int i, String s) {
        Log.d("SRAttachmentPresenterImpl","onBinderLoadFailed");
    }

    @Override
    public void cleanup() {
        // Each interactor is nulled after cleanup, so a second cleanup does nothing and later
        // loadFiles calls take the empty path.
        if (null != interactor) {
            interactor.clearListeners();
            interactor = null;
        }
        if (null != fileListInteractor) {
            fileListInteractor.cleanup();
            fileListInteractor = null;
        }
    }

    @Override
    public void onPagesDeleted(List<Page> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderPagesDeleted");
    }

    @Override
    public void onItemProgress(BoardUser user2, long l) {
        Log.d("SRAttachmentPresenterImpl","onBinderMemberTyping");
    }

    @Override
    public void onRefresh() {
        Log.d("SRAttachmentPresenterImpl","onBinderSessionsUpdated");
    }

    @Override
    public void onRequestWarning(int i, String s) {
        Log.d("SRAttachmentPresenterImpl","onBinderLoadError");
    }

    @Override
    public void onStatusChanged(int i) {
        Log.d("SRAttachmentPresenterImpl","onBaseObjectContentEdited");
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate itemUpdate) {
        Log.d("SRAttachmentPresenterImpl","onUserEnterBinder");
    }

    @Override
    public void onRequestCanceled(int i, String s) {
        Log.d("SRAttachmentPresenterImpl","onBinderUpToDateFailed");
    }

    @Override
    public void onItemsDeleted(List<BoardUser> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderMembersCreated");
    }

    @Override
    public void onPagesUpdated(List<Page> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderPagesUpdated");
    }

    @Override
    public void initialize(UserBinder model) {
        // model must not be null, since its board id is read at once; BinderEntity here carries only
        // that id.
        this.binder = model;
        binderModel = new BinderEntity();
        binderModel.setId(binder.getBoardId());
        interactor = new BinderInteractor2();

        fileListInteractor = new BinderFileFolderInteractor();
        // Passing this makes the presenter receive the file callbacks, such as onFilesAdded and
        // onFilesLoaded.
        fileListInteractor.initializeWithDefaults(binderModel, this, null);
    }

    @Override
    public void onCompleted2() {
        Log.d("SRAttachmentPresenterImpl","onBinderRoutingStatusUpdated");
    }

    @Override
    public void onFileOrderUpdated(Folder folder) {
        Log.d("SRAttachmentPresenterImpl","onBinderFileOrderUpdated");
    }

    @Override
    public void onPagesAdded(List<Page> list) {
        Log.d("SRAttachmentPresenterImpl","onBinderPagesCreated");
    }

    @Override
    public void attachView(SrListView view) {
        this.view = view;
        // Uses the interactor that initialize created, so this must not be called before
        // initialize or after cleanup.
        interactor.addBinderListener(this);
        // Starts the binder load. Its callbacks come back through the binder listener registered
        // on the line above.
        interactor.loadUserBinder(binder, null);
    }
}
