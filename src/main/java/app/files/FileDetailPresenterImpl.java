/*
 * Keeps the file given to initialize and pushes it to each view passed to attachView. initialize
 * must therefore come before attachView, or showFile receives null.
 */
package app.files;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Document2;

public class FileDetailPresenterImpl implements FileDetailPresenter {

    private FileDetailView view;
    private Document2 file;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(@NonNull FileDetailView view) {
        this.view = view;
        view.showFile(file);
    }

    @Override
    public void initialize(@NonNull Document2 file) {
        this.file = file;
    }

    @Override
    public void cleanup() {

    }
}
