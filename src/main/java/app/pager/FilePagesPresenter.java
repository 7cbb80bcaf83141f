/*
 * Presenter contract for a file's page list, initialized with that file.
 */
package app.pager;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Document2;

public interface FilePagesPresenter extends Presenter<FilePagesView, Document2> {
}
