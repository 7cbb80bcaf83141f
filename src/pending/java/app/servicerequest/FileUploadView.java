package app.servicerequest;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;

import java.util.List;

public interface FileUploadView extends BaseView {

    /**
     * View callbacks for binder feeds and files, plus upload progress, counts, empty states and
     * errors.
     */
    void onFinished();

    void showProgress();

    void onItemsUpdated(List<BinderFeed> data);

    void onLoadStarted();

    void onItemsLoaded(List<BinderFeed> data);

    void onError(int errorCode, String errorMessage);

    void hideProgress();

    void onEmpty();

    void onFilesLoaded(List<Document2> data);

    void onItemsDeleted(List<BinderFeed> data);

    void onCountChanged(int count);

    void onItemsCreated(List<BinderFeed> data);

    void onNoData();
}
