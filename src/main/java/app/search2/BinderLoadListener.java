/*
 * Presenter contract for the binder search view, adding an up-to-date check result.
 */
package app.search2;

import app.ui.Presenter;

public interface BinderLoadListener extends Presenter<BinderSearchView, Void> {
    void onUpToDateChecked(boolean upToDate);
}
