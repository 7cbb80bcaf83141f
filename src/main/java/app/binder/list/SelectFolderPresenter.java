package app.binder.list;

import app.ui.Presenter;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.BinderEntity;

import java.util.List;

/**
 * The presenter interface for the select folder list.
 */
public interface SelectFolderPresenter extends Presenter<SelectFolderView, BinderEntity> {

    /**
     * Callback when a folder is selected from the list.
     *
     * @param folder the selected folder
     */
    void onFolderSelected(Folder folder);

    /**
     * Finish the selection
     *
     * @param binder the selected binder
     * @param args   the fragment arguments
     */
    void finishSelection(UserBinder binder, Bundle args);

    /**
     * Create a new folder with the specified name
     *
     * @param name the folder name to be created
     */
    void createFolder(String name);

    void filterSubFolders(List<Folder> folders);

}
