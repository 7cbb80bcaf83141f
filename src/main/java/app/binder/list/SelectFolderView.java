/*
 * Receives folder browsing updates: the folder now selected, filtered sub-folders, a newly created
 * folder, and a folder's sub-folders and files together once both have loaded.
 */
package app.binder.list;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;

import java.util.List;

public interface SelectFolderView extends BaseView {

    void onCurrentFolderChanged(Folder oldFolder, Folder currentFolder);

    void showSubFolders(List<Folder> subFolders);

    void showCurrentFolder(Folder currentFolder);

    void showCreatedFolder(Folder folder);

    void showFolderContents(List<Folder> folders, List<Document2> files);
}
