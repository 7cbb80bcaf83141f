/*
 * Contract for a contact list: toggling multi-select, reading the selected contacts and search
 * text, and a listener for enabled-state changes.
 */
package app.contacts.ui;

import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.List;

public interface ContactListView {

    void setMultiSelect(boolean multiSelect);

    List<ContactInfo> getSelectedContacts();

    void setListener(ContactListListener listener);

    String getSearchText();

    interface ContactListListener {
        void onEnabledChanged(boolean enabled);
    }

}
