/*
 * Contract the picker fragment uses to drive its presenter: set up a binder and folder options,
 * switch folders, and submit the chosen items along with the fragment's arguments.
 */
package filepicker;

import android.os.Bundle;

import app.files.FileItem;
import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Folder;

import java.util.List;

public interface FilePickerPresenter extends Presenter<FilePickerView, BinderEntity> {
    void initialize(BinderEntity binder, boolean enableLegacyFolders, boolean showSignFolders);
    void setCurrentFolder(Folder folder);
    void submitItems(List<FileItem> items, Bundle data);
}
