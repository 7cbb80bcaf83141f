package app.ooo.ui;

import app.ui.Presenter;

/**
 * Edit-page presenter. updateMessage saves the entered fields as a custom template.
 */
public interface OohMessagePresenter extends Presenter<OohMessageEditView, Void> {
    /**
     * Creates or updates the custom presence message.
     *
     * @param type
     *         the presence message type.
     * @param title
     *         the presence message title.
     * @param description
     *         the presence message description.
     */
    void updateMessage(int type, String title, String description);
}
