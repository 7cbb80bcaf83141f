/*
 * Loads a binder's folders and documents through FolderManager and pushes them to the picker view.
 * It reloads the current folder on every folder or entity callback and on offline changes.
 * initialize must run before attachView, because attachView uses the data source it creates to
 * register a listener and call loadAccount with the binder id. submitItems posts the picked items
 * as an ActionResult on the default EventBus.
 */
package filepicker;

import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;

import app.feed.model.ActionResult;
import app.files.FileItem;
import app.ui.BasePresenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.mepsdk.alerts.BinderEntityListener;
import com.belrazo.mepsdk.alerts.FolderManager;
import com.belrazo.mepsdk.alerts.NotificationItemListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FilePickerPresenterImpl extends BasePresenter<FilePickerView, BinderEntity>
        implements FilePickerPresenter, BinderEntityListener, NotificationItemListener
{

    private static final String TAG = "d";
    private String binderId;
    private Folder currentFolder;

    private BinderInteractor dataSource;

    private FolderManager folderManager;

    public FilePickerPresenterImpl() {
        this.currentFolder = null;
    }

    /**
     * Does nothing without a view. The folder's folders and files are read straight after
     * openFolder. An empty type 30 folder switches to the root through setCurrentFolder(null),
     * which reloads once more; the root has no folder type, so it ends there.
     */
    private void reloadItems() {
        Log.d(TAG, "getFoldersAndFiles");
        if (view != null) {
            ((FilePickerView) view).showProgress();
            folderManager.openFolder(this.currentFolder);
            view.hideProgress();
            if (currentFolder != null && currentFolder.getFolderType() == 30 && folderManager.getFiles().isEmpty()) {
                setCurrentFolder(null);
            } else {
                ((FilePickerView) view).showContents(new ArrayList<Folder>(folderManager.getFolders().values()),
                        filterVisibleEntities(folderManager.getFiles().values()));
            }
        }
    }

    /**
     * In type 20 folders, documents with an original signature are left out; everywhere else all
     * documents are copied into a new list.
     */
    private List<Document2> filterVisibleEntities(Collection<Document2> entities) {
        if (currentFolder != null &&
                currentFolder.getFolderType() == 20) {
            List<Document2> filteredEntities = new ArrayList<>();
            for (Document2 entity : entities) {
                if (!entity.hasOriginalSignature()) {
                    filteredEntities.add(entity);
                }
            }
            return filteredEntities;
        }
        return new ArrayList<Document2>(entities);
    }

    /**
     * The binder must not be null. The presenter registers itself as both listeners of the
     * FolderManager.
     */
    @Override
    public void initialize(BinderEntity binder, boolean enableLegacyFolders,
                           boolean showSignFolders) {
        Log.d(TAG, "initialize: enableLegacyFolders={}, showSignFolders={}", enableLegacyFolders, showSignFolders);
        dataSource = new BinderInteractor2();
        binderId = binder.getObjectId();
        folderManager = new FolderManager(binder, this, this, enableLegacyFolders, showSignFolders);
    }

    /**
     * Every entity and folder callback reloads the whole current folder, whatever changed.
     */
    @Override
    public void onEntitiesAdded(List<? extends Document2> entities) {
        reloadItems();
    }

    @Override
    public void onEntitiesRemoved(List<? extends Document2> entities) {
        reloadItems();
    }

    @Override
    public void onEntitiesUpdated(List<? extends Document2> entities) {
        reloadItems();
    }

    @Override
    public void onItemsLoaded(List<? extends Folder> items) {
        reloadItems();
    }

    @Override
    public void onItemRemoved(Folder item) {
        reloadItems();
    }

    @Override
    public void onItemsRemoved(List<? extends Folder> items) {
        reloadItems();
    }

    @Override
    public void onItemUpdated(Folder item) {
        reloadItems();
    }

    @Override
    public void onItemsUpdated(List<? extends Folder> items) {
        reloadItems();
    }

    /**
     * A new offline listener is added each time a view attaches, and each one triggers a reload.
     */
    @Override
    public void attachView(FilePickerView view) {
        super.attachView(view);
        Log.d(TAG, "attachView: ");
        dataSource.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onOfflineChanged(boolean offline) {
                reloadItems();
            }
        });
        dataSource.loadAccount(this.binderId, null);
    }

    @Override
    public void setCurrentFolder(Folder folder) {
        this.currentFolder = folder;
        reloadItems();
    }

    @Override
    public void submitItems(List<FileItem> items, Bundle data) {
        ActionResult actionResult = new ActionResult(items, data.getInt("action_id"));
        actionResult.setTag(data);
        actionResult.setExtras(data);
        EventBus.getDefault().post(actionResult);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        Log.d(TAG, "cleanup: ");
        if (folderManager != null) {
            folderManager.cleanup();
            folderManager = null;
        }
        if (dataSource != null) {
            dataSource.clearListeners();
            dataSource = null;
        }
        currentFolder = null;
        binderId = null;
    }
}
