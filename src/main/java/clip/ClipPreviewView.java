/*
 * Presenter callbacks that close the screen, show upload errors and open the created clip.
 */
package clip;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Document2;

public interface ClipPreviewView extends BaseView {
    void dismiss();
    void showError(int errorCode, String errorMessage);
    void shareToBinder(Document2 clip);
}
