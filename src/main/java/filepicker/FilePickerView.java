/*
 * View contract the presenter fills with one folder's subfolders and documents.
 */
package filepicker;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;

import java.util.List;

public interface FilePickerView extends BaseView {
    void showContents(List<Folder> folders, List<Document2> entities);
}
