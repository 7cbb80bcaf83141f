/*
 * Lets a member picker receive a callback that gets the chosen users, chosen contacts, a receiver
 * type and extra Bundle arguments.
 */
package com.belrazo.mepsdk.workflow;

import android.os.Bundle;

import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.List;

public interface MemberSelectionListener {
    void setCallback(SelectionCallback callback);

    interface SelectionCallback {
        void onSelected(List<ContactInfo> selectedUsers, List<Object> selectedContacts, int receiverType, Bundle args);
    }
}
