/*
 * Presenter contract for creating a group chat from a name and contact list.
 */
package app.landing;

import app.ui.Presenter;

import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.List;

public interface CreateChatPresenter extends Presenter<CreateChatView, Void> {
    void createGroupChat(String name, List<ContactInfo> invitees);
}
