/*
 * Keeps an ordered list of chosen contacts and shows each one as a one-line text chip in a
 * horizontal RecyclerView. The list changes in two ways. onContactClicked mirrors a contact's
 * selected flag from the outer list. Tapping a chip goes through removeAt, which clears the flag
 * and reports the removal to the controller. Each change is announced to the adapter by an item
 * notification, and changeObserver turns each notification into an onContactsChanged call.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import contacts.picker.ContactSelectionContract;

/**
 * The strip of chosen members above a contact list: a contact clicked selected joins it, one
 * clicked unselected leaves it. Tapping a member in the strip removes it and tells the list's
 * controller (onContactRemoved). The listener hears every change of the strip.
 */
public class MXAddMemberLayout extends RecyclerView {

    public interface OnContactsListener {
        void onContactsChanged();
    }

    /**
     * Backing list that the adapter reads by position. Each add or remove is followed at once by
     * the matching notifyItemInserted or notifyItemRemoved, which keeps adapter positions in step
     * with the list.
     */
    private final List<ContactInfo> contacts = new ArrayList<>();
    private final MemberAdapter memberAdapter = new MemberAdapter();
    private OnContactsListener contactsListener;
    /**
     * Hears about members removed from the strip itself, so the outer list can unselect them.
     * While it is null, those removals are not reported.
     */
    private ContactSelectionContract contactListController;

    /**
     * Bridges adapter notifications to the listener. onContactClicked and removeAt only produce
     * insert and remove notifications, and onChanged covers a full refresh.
     */
    private final AdapterDataObserver changeObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyContactsChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyContactsChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyContactsChanged();
        }
    };

    public MXAddMemberLayout(@NonNull Context context) {
        this(context, null);
    }

    public MXAddMemberLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(memberAdapter);
        // Stays registered until unregisterObserver, so until then every insert or remove reaches
        // notifyContactsChanged.
        memberAdapter.registerAdapterDataObserver(changeObserver);
    }

    public void setOnContactsListener(OnContactsListener listener) {
        this.contactsListener = listener;
    }

    public void setContactListController(ContactSelectionContract controller) {
        this.contactListController = controller;
    }

    /**
     * A selected contact is added once; an unselected one is taken out.
     */
    public void onContactClicked(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return;
        }
        // Looked up before the branch, so a selected contact already in the strip is not added
        // twice, and an unselected contact that is not present is ignored.
        int index = indexOf(contactInfo);
        if (contactInfo.isSelected()) {
            if (index < 0) {
                contacts.add(contactInfo);
                // The new member is appended, so its position is the last index, and scrolling
                // there keeps it in view.
                memberAdapter.notifyItemInserted(contacts.size() - 1);
                scrollToPosition(contacts.size() - 1);
            }
        } else if (index >= 0) {
            // Example: with the strip [A, B, C] and B clicked while unselected, index 1 is removed
            // and notifyItemRemoved(1) moves C to position 1.
            contacts.remove(index);
            memberAdapter.notifyItemRemoved(index);
        }
    }

    public int getItemCount() {
        return contacts.size();
    }

    public List<ContactInfo> getContacts() {
        // Returns a copy, so callers cannot change the strip's list behind the adapter's back.
        return new ArrayList<>(contacts);
    }

    /**
     * After this call the listener hears no more changes, though the strip itself still updates.
     */
    public void unregisterObserver() {
        memberAdapter.unregisterAdapterDataObserver(changeObserver);
    }

    private void notifyContactsChanged() {
        if (contactsListener != null) {
            contactsListener.onContactsChanged();
        }
    }

    /**
     * The bound check also rejects RecyclerView.NO_POSITION (-1), which a chip reports when it is
     * no longer bound.
     */
    private void removeAt(int index) {
        if (index < 0 || index >= contacts.size()) {
            return;
        }
        ContactInfo removed = contacts.remove(index);
        // The flag is cleared before the controller call, so the outer list already sees the
        // contact as unselected inside onContactRemoved.
        removed.setSelected(false);
        memberAdapter.notifyItemRemoved(index);
        if (contactListController != null) {
            contactListController.onContactRemoved(removed);
        }
    }

    /**
     * Users match by key; other contacts (an invited address, a team) by their display name.
     */
    private int indexOf(ContactInfo contactInfo) {
        String id = identity(contactInfo);
        for (int i = 0; i < contacts.size(); i++) {
            ContactInfo c = contacts.get(i);
            // The same instance matches at once. Otherwise identities are compared with
            // TextUtils.equals, so two contacts whose key and name are both null also match.
            if (c == contactInfo || TextUtils.equals(identity(c), id)) {
                return i;
            }
        }
        return -1;
    }

    private static String identity(ContactInfo contactInfo) {
        String key = contactInfo.getKey();
        return key != null ? key : contactInfo.getDisplayName();
    }

    private class MemberAdapter extends Adapter<MemberHolder> {
        @NonNull
        @Override
        public MemberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Converts 8dp to pixels for this screen, and the vertical padding is half of that,
            // e.g. 24px and 12px at density 3.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    parent.getResources().getDisplayMetrics());
            view.setPadding(pad, pad / 2, pad, pad / 2);
            view.setSingleLine(true);
            return new MemberHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MemberHolder holder, int position) {
            ((TextView) holder.itemView).setText(contacts.get(position).getDisplayName());
            // The position is read at tap time rather than captured at bind time, because earlier
            // removals shift later chips without rebinding them.
            holder.itemView.setOnClickListener(v -> removeAt(holder.getBindingAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }
    }

    private static class MemberHolder extends ViewHolder {
        MemberHolder(@NonNull TextView itemView) {
            super(itemView);
        }
    }
}
