/*
 * Presenter contract that binds a FileDetailView to one Document2.
 */
package app.files;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Document2;

public interface FileDetailPresenter extends Presenter<FileDetailView, Document2> {

}
