package contacts.picker;

import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contactlist.MemberItem;

import java.util.List;

/**
 * What a contact-list fragment offers the screen that hosts it (the host casts the child fragment
 * to this type), and what it tells that screen back through its SelectionListener.
 */
public interface ContactSelectionContract {

    /**
     * The hosts name these callbacks in several ways; each name hands on to the next, so a host
     * gets the call under whichever of them it overrides.
     */
    interface SelectionListener {
        /** A contact in the list was tapped. */
        default void onContactItemClick(ContactInfo contactInfo) {
            onContactSelected(contactInfo);
        }

        default void onContactSelected(ContactInfo contactInfo) {
        }

        /** Whether the list offers this member at all; every member unless the host says no. */
        default boolean shouldAccept(MemberItem item) {
            return canSelectMember(item);
        }

        default boolean canSelectMember(MemberItem item) {
            return filterContact(item);
        }

        default boolean filterContact(MemberItem item) {
            return onFilterChanged(item);
        }

        default boolean onFilterChanged(MemberItem item) {
            return true;
        }

        /** The list entered or left search mode. */
        default void onSearchModeChanged(boolean searchMode) {
            onSearchStateChanged(searchMode);
        }

        default void onSearchStateChanged(boolean searching) {
            onSelectionModeChanged(searching);
        }

        default void onSelectionModeChanged(boolean selectionMode) {
        }

        /** The list started or finished loading. */
        default void onLoadingChanged(boolean loading) {
            setLoading(loading);
        }

        default void setLoading(boolean loading) {
        }

        /** Whether the host's Done action may be used now. */
        default void setDoneEnabled(boolean enabled) {
        }
    }

    void setSelectionListener(SelectionListener listener);

    /** The hosts' name for setSelectionListener. */
    default void setListener(SelectionListener listener) {
        setSelectionListener(listener);
    }

    List<ContactInfo> getSelectedContacts();

    /** The hosts' name for getSelectedContacts. */
    default List<ContactInfo> getSelectedItems() {
        return getSelectedContacts();
    }

    /** A contact was removed from the selection outside the list (the add-member strip). */
    void onContactRemoved(ContactInfo contactInfo);

    void onEnabledChanged(boolean enabled);

    void onQueryTextSubmitted(String query);

    void onQueryTextChanged(String query);

    /** Shows or hides the list's own submit action. */
    void setSubmitVisible(boolean visible);

    /** Adds an email address (or a phone number) as an invitee. */
    void inviteEmail(String email);

    void invitePhone(String phone);
}
