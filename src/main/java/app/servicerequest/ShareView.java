/*
 * Presenter contract for a BinderListView, adding a callback for a chosen file's path.
 */
package app.servicerequest;

import app.ui.Presenter;

public interface ShareView extends Presenter<BinderListView, Void> {
    void onFileChosen(String path);
}
