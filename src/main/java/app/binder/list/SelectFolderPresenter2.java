/*
 * Lets a user browse the folders of one binder and pick a destination, posting the choice as an
 * ActionResult on the default EventBus. initialize must run before attachView: it creates the
 * folder and board interactors, stores the binder id and registers with the bus, and attachView
 * then uses the board interactor to load the account. Selecting a folder resets two shared lists
 * and subscribes for its sub-folders and files; the view gets the contents only once both lists
 * are non-null. State is dropped in cleanup, or, when the board is unloaded lazily, when a
 * code-204 result for this binder arrives on the bus.
 */
package app.binder.list;

import android.os.Bundle;
import android.text.TextUtils;

import app.feed.model.ActionResult;
import app.ui.BasePresenter;
import app.util.CollectionUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

public class SelectFolderPresenter2 extends BasePresenter<SelectFolderView, BinderEntity>
        implements SelectFolderPresenter, BinderContentInteractor2.BinderFilesListener {
    /**
     * When true, cleanup keeps the interactors, state and bus registration, and unloading waits
     * for onSubscribeActionEvent.
     */
    private final boolean lazyUnloadBoard;
    /**
     * Passed to the folder interactor in initialize to choose whether attachments are listed.
     */
    private final boolean showAttachments;
    private BinderContentInteractor2 folderInteractor;
    private BinderInteractor boardInteractor;

    private String binderId;
    private Folder currentFolder;

    /**
     * Null means the list for the current folder has not been delivered yet; both are reset to
     * null on every folder selection.
     */
    private AtomicReference<List<Folder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<Document2>> subFiles = new AtomicReference<>();

    public SelectFolderPresenter2(boolean lazyUnloadBoard, boolean showAttachments) {
        Log.d("SelectFolderPresenter", "SelectFolderPresenterImpl: lazyUnloadBoard={}, showAttachments={}", lazyUnloadBoard, showAttachments);
        this.lazyUnloadBoard = lazyUnloadBoard;
        this.showAttachments = showAttachments;
    }

    /**
     * Clearing the interactors stops their callbacks from reaching this presenter. Afterwards
     * initialize must run again before attachView or onFolderSelected, which use the interactors
     * without a null check.
     */
    private void unloadBoard() {
        Log.i("SelectFolderPresenter", "unloadBoard: ");
        //clear the current interactor callbacks.
        if (folderInteractor != null) {
            folderInteractor.clearState();
            folderInteractor = null;
        }
        if (boardInteractor != null) {
            boardInteractor.clearListeners();
            boardInteractor = null;
        }
        binderId = null;
        currentFolder = null;
        subFolders.set(null);
        subFiles.set(null);
    }

    /**
     * A null parent and a null current folder both stand for the root. For example, a top-level
     * folder matches while browsing the root but not while inside another folder. Identity is
     * tested before equals.
     */
    private boolean isChildOfCurrentFolder(Folder folder) {
        if (folder == null) return false;
        Folder parent = folder.getParent();
        Folder current = currentFolder;
        if (null == parent && null == current) return true;
        if (null == parent || null == current) return false;
        return current == parent || parent.equals(current);
    }

    /**
     * Acts as a join for the two subscriptions: whichever list arrives second triggers the
     * display, and hideLoading is called only here.
     */
    private void showContentsIfReady() {
        List<Folder> folders = subFolders.get();
        List<Document2> files = subFiles.get();
        if (view != null && folders != null && files != null) {
            view.hideLoading();
            view.showFolderContents(folders, files);
        }
    }

    /**
     * Called when a folder is selected
     */
    @Override
    public void onFolderSelected(Folder folder) {
        // The previous folder is captured before it is overwritten so the view can be told what
        // changed.
        Folder oldFolder = this.currentFolder;
        this.currentFolder = folder;
        if (view != null) {
            view.showCurrentFolder(folder);
            view.onCurrentFolderChanged(oldFolder, folder);
        }
        // Clearing both lists prevents files from the previous folder being shown together with
        // sub-folders of the new one.
        this.subFolders.set(null);
        this.subFiles.set(null);
        folderInteractor.subscribeFolders(currentFolder, new Callback<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> folders) {
                subFolders.set(folders);
                showContentsIfReady();
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                // Errors are only logged, so if either subscription fails the loading state stays
                // on screen.
                Log.e("SelectFolderPresenter", "subscribeSubFolders(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        folderInteractor.subscribeFiles(currentFolder, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> binderFiles) {
                subFiles.set(binderFiles);
                showContentsIfReady();
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("SelectFolderPresenter", "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        // Shows the contents if both callbacks have already delivered their lists.
        showContentsIfReady();
    }

    @Override
    public void filterSubFolders(List<Folder> folders) {
        // An empty or null list leaves the view as it is.
        if (folders == null || folders.isEmpty()) {
            return;
        }
        // The iterator removes entries in place from the caller's list, which avoids a
        // ConcurrentModificationException, and the same trimmed list is then shown.
        Iterator<Folder> iterator = folders.iterator();
        while (iterator.hasNext()) {
            Folder f = iterator.next();
            if (!isChildOfCurrentFolder(f)) {
                iterator.remove();
            }
        }
        if (view != null) {
            view.showSubFolders(folders);
        }
    }

    /**
     * The change notifications from the folder interactor do nothing here; contents refresh only
     * through the subscriptions in onFolderSelected.
     */
    @Override
    public void onFileOrderUpdated(Folder folder) {

    }

    @Override
    public void onFoldersAdded(List<Folder> folders) {

    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {

    }

    @Override
    public void onFilesAdded(List<Document2> documents) {

    }

    @Override
    public void onFilesUpdated(List<Document2> documents) {

    }

    @Override
    public void onFilesRemoved(List<Document2> documents) {

    }

    @Override
    public void onFilesCleared() {

    }

    @Override
    public void onPagesAdded(List<Page> binderPages) {

    }

    @Override
    public void onPagesUpdated(List<Page> binderPages) {

    }

    @Override
    public void onPagesRemoved(List<Page> binderPages) {

    }

    /**
     * Called when exiting from the presenter.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        Log.i("SelectFolderPresenter", "cleanup: mLazyUnloadBoard={}", lazyUnloadBoard);
        // With lazy unloading, the board stays loaded after the view is gone, and the interactors
        // and registration are released later by a matching 204 event.
        if (!lazyUnloadBoard) {
            unloadBoard();
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void attachView(SelectFolderView view) {
        super.attachView(view);
        // Loading stays visible until both lists for a folder have arrived.
        view.showLoading();

        // A sync start, or a switch to offline, re-subscribes the current folder, which is null at
        // first; coming back online does not.
        boardInteractor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onSyncStarted() {
                SelectFolderPresenter2.this.onFolderSelected(currentFolder);
            }

            @Override
            public void onOfflineChanged(boolean offline) {
                if (offline) {
                    SelectFolderPresenter2.this.onFolderSelected(currentFolder);
                }
            }
        });
        // Uses the binder id stored by initialize.
        boardInteractor.loadAccount(binderId, null);
    }

    /**
     * Initialize the presenter.
     */
    @Override
    public void initialize(BinderEntity binder) {
        // The folder interactor reports changes to this presenter, and registering with the bus
        // here is what lets onSubscribeActionEvent receive results.
        folderInteractor = new BinderFileFolderInteractor();
        folderInteractor.initialize(binder, showAttachments, this, null);
        EventBus.getDefault().register(this);
        boardInteractor = new BinderInteractor2();
        this.binderId = binder.getObjectId();
    }

    @Override
    public void finishSelection(UserBinder userBinder, Bundle extras) {
        // extras must not be null; a missing "action_id" reads as 0 from the Bundle.
        ActionResult result = new ActionResult(userBinder, extras.getInt("action_id"));
        if (currentFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            // The current folder is copied into a value object and wrapped with Parcels so it can
            // travel inside the Bundle.
            folderVO.copyFrom(currentFolder);
            extras.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
        }
        List<Document2> files = subFiles.get();
        // The names of the current folder's files are added only when that list has been delivered
        // and is non-empty.
        if (!CollectionUtils.isEmpty(files)) {
            ArrayList<String> list = new ArrayList<>(files.size());
            for (Document2 file : files) {
                list.add(file.getName());
            }
            extras.putStringArrayList("arg_file_list", list);
        }
        result.setExtras(extras);
        EventBus.getDefault().post(result);
    }

    @Override
    public void createFolder(String folderName) {
        // Does nothing before initialize or after unloadBoard. The new folder is created under the
        // current folder.
        if (folderInteractor != null) {
            if (null != view) {
                this.view.showLoading();
            }
            folderInteractor.createFolder(folderName, this.currentFolder, new Callback<Folder>() {
                @Override
                public void onSuccess(Folder folder) {
                    if (null != view) {
                        view.hideLoading();
                        view.showCreatedFolder(folder);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e("SelectFolderPresenter", "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (null != view) {
                        // On failure only the loading state is cleared; the view is not told about
                        // the error.
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeActionEvent(ActionResult result) {
        // A 204 result unloads the board only when its tag equals this binder's id, but the
        // presenter unregisters from the bus for a 204 from any binder, so it stops hearing later
        // events.
        if (result.getCode() == 204) {
            if (TextUtils.equals(binderId, (String) result.getTag())) {
                unloadBoard();
            }
            EventBus.getDefault().unregister(this);
        }
    }
}
