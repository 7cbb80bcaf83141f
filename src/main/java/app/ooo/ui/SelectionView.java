/*
 * Presenter contract, bound to a StatusView, that lists, selects and opens presence messages.
 */
package app.ooo.ui;

import app.ui.Presenter;

import java.util.List;

public interface SelectionView extends Presenter<StatusView, Void> {
    List<PresenceMessage> getItems();
    void openPage(PresenceMessage message);
    void selectItem(PresenceMessage item);
}
