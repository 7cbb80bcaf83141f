/*
 * Presenter contract for the clip preview, which adds uploading a recorded clip into a target
 * folder to the base lifecycle.
 */
package clip;

import app.pdf.form.MediaInfo;
import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Folder;

public interface ClipPreviewPresenter extends Presenter<ClipPreviewView, BinderEntity> {
    void createClip(MediaInfo recordInfo, Folder targetFolder);
}
