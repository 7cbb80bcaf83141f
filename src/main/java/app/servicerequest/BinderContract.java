/*
 * Defines the contract between a screen that saves a binder template together with files and the
 * presenter that does the work. The presenter receives the template, a filter key and value, and
 * file infos. The view reports rejections, upload and save progress back to the user. A shared
 * comparator orders templates by their sequence.
 */
package app.servicerequest;

import files.FileInfo;
import app.ui.BaseView;
import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderTemplate;

import java.util.Comparator;
import java.util.List;

public interface BinderContract {
    /**
     * Sorts in ascending order of sequence. For example, sequence 3 comes before sequence 7.
     */
    Comparator<BinderTemplate> timeComparator = EntityComparator::compareByTime;

    interface BinderListener extends BaseView {
        void onEntitiesLoaded(List<BinderTemplate> binders);
        void onContentSizeRejected();
        void onContentTypeRejected();
        void onUploadFinished();
        void showError(int errorCode, String errorMessage);
        void onFilesTooLarge();

        void onSaveStarted();

        /** The request was saved: the loading indicator goes. */
        default void onSaveSuccess() {
            hideLoading();
        }

        /** Saving failed: the loading indicator goes and the error, when there is one, shows. */
        default void onSaveError(String error) {
            hideLoading();
            if (error != null) {
                showToast(error);
            }
        }
    }

    interface EntityActionListener extends Presenter<BinderListener, Void> {

        /**
         * filter and filterValue are passed on together with the template and the list of files to
         * act on.
         */
        void onEntityAction(BinderTemplate binderTemplate, String filter, String filterValue, List<FileInfo> files);
    }

}
