/*
 * Presence view that can also show an error by message id and hide loading.
 */
package app.ooo.ui;

import com.belrazo.mepsdk.clientgroup.PresenceView;

public interface StatusView extends PresenceView {
    void showError(int messageId);
    void hideLoading();
}
