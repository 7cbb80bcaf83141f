package app.ooo.ui;

import app.ui.BaseView;

/**
 * Save outcome: showFailure on error, close on success.
 */
public interface OohMessageEditView extends BaseView {
    /**
     * Shows the failure state.
     */
    void showFailure();

    /**
     * Closes current page.
     */
    void close();
}
