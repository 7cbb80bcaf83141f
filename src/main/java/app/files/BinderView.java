/*
 * View-side contract for one binder's file screen. The presenter, typed on this view through
 * BinderActionView, drives it. It fills the screen (files, members, attachments, page info),
 * reports changes to files and folders (added, deleted, moved, updated, copied), shows loading,
 * error and empty states, and controls dialogs, the search bar and selection mode.
 */
package app.files;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

import app.ui.BaseView;

import java.io.File;
import java.util.List;

public interface BinderView extends BaseView {

    void onFilesCopied(UserBinder binder);

    void setMembers(List<BoardUser> users);

    void emailFiles(List<File> files);

    /**
     * Folders and documents arrive as two lists, the same pair that BinderListAdapter.setItems
     * takes.
     */
    void setFiles(List<Folder> folders, List<Document2> files);

    /**
     * Takes both a numeric code and a message; showError takes neither.
     */
    void onError(int errorCode, String errorMessage);

    void showAttachments(List<Bot> attachments);

    void showPageInfo(String title, String subtitle, Document2 entity);

    void setLoading(boolean loading);

    void onEntitiesUpdated(List< ? extends Document2> selected);

    void showError();

    <T> void onShareRequested(T data, String title, String message, String date);

    void onFilesAdded(List< ? extends Document2> added);

    void onFilesDeleted(List<? extends Document2> deleted);

    void onBinderAdded(Folder addedBinder);

    void onItemsDeleted(List<? extends Folder> deletedBinders);

    void onPermissionsChanged();

    void onFilesMoved(UserBinder binder);

    <T> void onShareFailed(T token, int fileSize, String fileName);

    void dismissDialog();

    void showEmptyState();

    void leaveSelectionMode();

    void showResultSnackbar(boolean refreshing);

    void onFoldersAdded(List<? extends Folder> addedFolders);

    void onFolderMoved(Folder from, Folder to);

    void onBinderUpdated(Folder updated);

    void showDeleteConfirm();

    void onItemsMoved(List<? extends Folder> binders);

    void showSearchBar();

    void showLoading();

    void hideLoading();


}
