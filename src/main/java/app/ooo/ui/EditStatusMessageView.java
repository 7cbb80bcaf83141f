package app.ooo.ui;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.clientgroup.PresenceView;

/**
 * Edits presence message.
 */
public interface EditStatusMessageView extends PresenceView {
    /**
     * Called when saving succeeded.
     */
    void onSaveSuccess();

    /**
     * Called when the user status is loaded.
     * @param user user information.
     */
    void onStatusLoaded(User2 user);

    /**
     * Closes this view.
     */
    void close();

    /**
     * Displays the error.
     * @param code the error code.
     */
    void showError(int code);

}
