/*
 * View callbacks for a binder's file list: load start and completion, feed items that were added,
 * changed or removed, loaded documents, the item count, the empty state, progress and errors. Only
 * the signatures are declared; implementers decide how each is shown.
 */
package app.servicerequest;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;

import java.util.List;

public interface FileUploadView extends BaseView {

    void onFinished();

    void showProgress();

    void onItemsChanged(List<BinderFeed> data);

    void onLoadStarted();

    void onItemsLoaded(List<BinderFeed> data);

    void showError(int errorCode, String errorMessage);

    void onRequestSolved();

    void showNotSupportedError();

    void onFilesLoaded(List<Document2> data);

    void onItemsRemoved(List<BinderFeed> data);

    void onCountChanged(int count);

    void onItemsAdded(List<BinderFeed> data);

    void onNoData();
}
