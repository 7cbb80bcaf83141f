/*
 * View contract through which the presenter hands over the file to display.
 */
package app.files;

import androidx.annotation.NonNull;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Document2;

public interface FileDetailView extends BaseView {

    void showFile(@NonNull Document2 file);

}
