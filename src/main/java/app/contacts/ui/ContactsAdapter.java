/*
 * Holds the contacts chosen so far and shows each as a row with an avatar, a name, an optional
 * detail line and a remove button. Rows are added with addContact and removed either by code or by
 * a row's remove button. The button first tells the selection controller, then drops the row and
 * clears the contact's selected flag. Each change calls notifyDataSetChanged, so the whole list
 * binds again. getTotalCount adds up each contact's member count instead of counting rows.
 */
package app.contacts.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.feature.MeetFeatureConfig;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import contacts.picker.ContactSelectionContract;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    /**
     * Backing list, which starts empty; rows appear in the order they were added.
     */
    private List<ContactInfo> contacts;
    private Context context;
    /**
     * Optional; when it is null, remove clicks only update this adapter.
     */
    private ContactSelectionContract contactListController;

    public ContactsAdapter(Context context) {
        contacts = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Adds up getMemberCount over all rows; for example, two rows reporting 1 and 5 give 6 while
     * getItemCount gives 2, and an empty list gives 0.
     */
    public int getTotalCount() {
        int result = 0;
        for (ContactInfo contact : contacts) {
            result += contact.getMemberCount();
        }
        return result;
    }

    public void addContact(ContactInfo contact) {
        contacts.add(contact);
        notifyDataSetChanged();
    }

    public void setController(ContactSelectionContract contactListController) {
        this.contactListController = contactListController;
    }

    /**
     * Removes by equals first. If nothing matched, it scans for the first row that holds the same
     * target object or, when the given contact has a user id, the same user id, and removes only
     * that row.
     */
    public void removeContact(ContactInfo contact) {
        if (!contacts.remove(contact)) {
            Iterator<ContactInfo> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                ContactInfo item = iterator.next();
                Object target = item.getTarget();
                if (target == contact.getTarget() || (contact.getUserId() != null && TextUtils.equals(contact.getUserId(), item.getUserId()))) {
                    iterator.remove();
                    break;
                }
            }
        }
        // The list is refreshed even when no row was removed.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        holder.bind(contacts.get(position));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_selected_member, parent, false);
        ContactViewHolder viewHolder = new ContactViewHolder(rootView);
        return viewHolder;
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;
        private TextView detailView;
        private ImageView removeButton;
        private ContactInfo contact;
        private MXCoverView coverView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(ViewIds.cover_view);
            nameView = itemView.findViewById(ViewIds.name_text);
            detailView = itemView.findViewById(ViewIds.detail_text);
            removeButton = itemView.findViewById(ViewIds.remove_button);
            removeButton.setOnClickListener(this);
        }

        /**
         * Holders are reused, so the detail visibility and the name drawables are reset at the
         * start of each bind; otherwise a previous row's badge or detail line could remain.
         */
        public void bind(ContactInfo contact) {
            this.contact = contact;
            detailView.setVisibility(View.GONE);

            User2 user = contact.getUser();
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // A contact with a user shows its display name, a restricted badge for external
            // restricted users, and the full display name as the detail line.
            if (user != null) {
                nameView.setText(contact.getDisplayName());
                if (MepUiUtil.isExternalRestricted(user)) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(ResourceIdsMain.ic_restricted_badge, 0, 0, 0);
                } else {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                boolean addBadge = false;
                // The avatar gets a badge only for a pending user when VOIP is available.
                if(user.isPending() && MeetFeatureConfig.hasVOIP()){
                    addBadge=true;
                }
                CoverViews.showMemberAvatarOrSelf(coverView, user, addBadge);
                detailView.setText(MepUiUtil.getFullDisplayName(user));
                detailView.setVisibility(View.VISIBLE);
            } else {
                // Without a user, the row depends on the target type: the email for a
                // GoogleContact, a formatted phone number for a LocalContact, or the group name
                // and member count for a UserTeam.
                Object target = contact.getTarget();
                if (target instanceof GoogleContact) {
                    nameView.setText(contact.getEmail());
                    CoverViews.showUri(coverView, null);
                } else if (target instanceof LocalContact) {
                    nameView.setText(PhoneNumberFormatter.formatContactPhone(contact));
                    CoverViews.showUri(coverView, null);
                } else if (target instanceof UserTeam) {
                    UserTeam team = (UserTeam) target;
                    nameView.setText(team.getGroupName());
                    CoverViews.showEntityCover(coverView, team);
                    // Type 20 picks the meta-group plural and any other type the team plural. The
                    // member count both selects the plural form and fills it in; for example, 3
                    // gives the form for three members.
                    detailView.setText(context.getResources().getQuantityString(team.getType() == 20 ? PluralRes.meta_group_members : PluralRes.team_members, team.getMembersCount(), team.getMembersCount()));
                    detailView.setVisibility(View.VISIBLE);
                    if (MepUiUtil.isRestrictedItem(team)) {
                        nameView.setCompoundDrawablesWithIntrinsicBounds(ResourceIdsMain.ic_restricted_badge, 0, 0, 0);
                    } else {
                        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }

            }
        }

        @Override
        public void onClick(View v) {
            // The controller hears of the removal before the row is dropped, and the contact's
            // selected flag is cleared last.
            if (contactListController != null) {
                contactListController.onContactRemoved(contact);
            }
            removeContact(contact);
            contact.setSelected(false);
        }
    }

}
