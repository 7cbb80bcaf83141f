/*
 * Presenter over a BinderListView that shows messages and toggles a button.
 */
package app.binderlist;

import app.ui.Presenter;

public interface BinderActionView extends Presenter<BinderListView, Void> {

    void showMessage(String msg);

    void setButtonEnabled(boolean enabled);

}
