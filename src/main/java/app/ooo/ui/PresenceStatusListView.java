package app.ooo.ui;

import app.ui.Presenter;

import java.util.List;

/**
 * Presenter contract for an EditStatusMessageView, covering the status list and actions on single
 * messages.
 */
public interface PresenceStatusListView extends Presenter<EditStatusMessageView, Void> {

    /**
     * Gets the list of status messages.
     * @return the list.
     */
    List<PresenceMessage> getStatuses();

    /**
     * Refreshes the list.
     */
    void refreshList();

    void onDeleteRequested(PresenceMessage message);


    void updateStatus(long id, long expiration, PresenceMessage message, String content);

    /**
     * Shows the specific message.
     * @param id the message id.
     */
    void showMessage(String id);
}
