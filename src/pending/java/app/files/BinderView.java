package app.files;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

import app.ui.BaseView;

import java.io.File;
import java.util.List;

/**
 * View side of the files screen, driven by a BinderActionView.
 */
public interface BinderView extends BaseView {

    void onBinderLoaded(UserBinder binder);

    void showTemplates(List<BoardUser> users);

    void onFilesPicked(List<File> files);

    /**
     * Folders and files arrive separately, in the same split that BinderListAdapter.setItems
     * takes.
     */
    void onItemsLoaded(List<Folder> folders, List<Document2> files);

    void showError(int errorCode, String errorMessage);

    void showAttachments(List<Bot> attachments);

    void showPageInfo(String title, String subtitle, Document2 entity);

    void setLoading(boolean loading);

    void onEntitiesSelected(List< ? extends Document2> selected);

    void refreshList();

    <T> void showDetail(T data, String title, String message, String date);

    void onFilesAdded(List< ? extends Document2> added);

    void onFilesRemoved(List<? extends Document2> deleted);

    void onBinderAdded(Folder addedBinder);

    void onFoldersRemoved(List<? extends Folder> deletedBinders);

    void finishView();

    void onBinderOpened(UserBinder binder);

    <T> void showResult(T token, int fileSize, String fileName);

    void dismissDialog();

    void showEmptyState();

    void showNetworkError();

    void setRefreshing(boolean refreshing);

    void onFoldersAdded(List<? extends Folder> addedFolders);

    void onFolderMoved(Folder from, Folder to);

    void onFolderChanged(Folder updated);

    void showDeleteConfirm();

    /**
     * Receives the folders that changed, as a list.
     */
    void onBindersChanged(List<? extends Folder> binders);

    void showSearchBar();

    void showLoading();

    void hideLoading();


}
