/*
 * Adapts a list of ContactInfo entries into rows of a member list. One shared placeholder entry
 * becomes a header row with a button, and every other entry becomes a member, team or contact row.
 * newView picks the layout by whether the row is the placeholder and caches the found views in a
 * ViewHolder set as the view's tag. bindView reads that holder back and fills it from the entry's
 * wrapped object, whose runtime type decides avatar, name, subtitle, role and checkmark, with the
 * flags selectMode, showRoleLabel and showExtraLabel read on every bind. Header clicks reach the
 * registered ItemActionListener through onClick, and the lookup, removal, collection and sort
 * helpers all skip or special-case the placeholder.
 */
package com.belrazo.mepsdk.schedule;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.CoverViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ApplicationDelegate;
import app.resources.ColorRes;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class MemberListAdapter extends ObjectListAdapter<ContactInfo> implements View.OnClickListener {

    public static interface ItemActionListener {
        /**
         * Called when the header action view or the header container is clicked.
         *
         * @param v the clicked view.
         */
        void onItemAction(View v);
    }

    /**
     * Identity marker for the header row: code compares entries to it with == rather than by
     * content, so only this exact instance renders as the header. Its wrapped object is null, and
     * bindView and comparePriority test for it before touching the wrapped object.
     */
    public static final ContactInfo<String> placeholderItem = new ContactInfo<>(null);
    private boolean selectMode = false;
    private boolean showRoleLabel = false;
    private boolean showExtraLabel = true;
    private boolean showCheckmark = true;
    /**
     * Rewritten each time the header row is bound with a count label, recording whether every
     * non-placeholder row was selected at that moment.
     */
    private boolean allSelected = true;
    private Comparator<ContactInfo> sortComparator = (ms1, ms2) -> comparePriority(ms1, ms2);

    private int layoutMode;
    private ItemActionListener clickListener;

    /**
     * Ranks the placeholder first and, when both entries wrap BoardUser objects, owners before
     * non-owners; every other pair compares equal (0). Because Collections.sort is stable, equal
     * pairs keep their current order, e.g. BoardUsers [Ann, owner Bob, Cy] sort to [owner Bob,
     * Ann, Cy].
     */
    private static int comparePriority(ContactInfo ms1, ContactInfo ms2) {
        // put placeholder at top
        if (ms1 == placeholderItem)
            return -1;
        if (ms2 == placeholderItem)
            return 1;
        final Object obj1 = ms1.getObject();
        final Object obj2 = ms2.getObject();
        // then owners
        if (obj1 instanceof BoardUser && obj2 instanceof BoardUser) {
            if (((BoardUser)obj1).isOwner() && !((BoardUser)obj2).isOwner())
                return -1;
            if (!((BoardUser)obj1).isOwner() && ((BoardUser)obj2).isOwner())
                return 1;
        }
        return 0;
    }

    /**
     * Views found once in newView and read back from the row's tag in bindView. Header rows fill
     * only container and divider; member rows fill the avatar, text, checkmark, check box, status
     * icon and divider fields, and item is refreshed on every bind.
     */
    public static class ViewHolder {
        public MXCoverView avatar;
        public TextView nameText;
        public TextView subtitleText;
        public TextView roleText;
        public ImageView checkmark;
        public CheckBox checkBox;
        public ImageView statusIcon;

        public ViewGroup container;
        public TextView countLabel;
        public ContactInfo item;
        public View divider;
    }

    public MemberListAdapter(Context context) {
        super(context);
    }

    /**
     * Matches either by the user's own self flag or by comparing its user id with the signed-in
     * profile's user id; objects that are not User2 never match.
     */
    private boolean isCurrentUser(ContactInfo item) {
        if (item.getObject() instanceof User2) {
            final User2 user = (User2) item.getObject();
            if (user.isMyself2() || TextUtils.equals(user.getUserId(), MyProfileInteractorImpl.getInstance().getSettings().getUserId()))
                return true;
        }
        return false;
    }

    /**
     * True only for a User2 for which MepUiUtil.isExternalRestricted holds. This sets the
     * status icon on non-team rows.
     */
    private boolean isPresent(ContactInfo item) {
        if (item.getObject() instanceof User2) {
            final User2 user = (User2) item.getObject();
            return MepUiUtil.isExternalRestricted(user);
        }
        return false;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {

        final MemberListAdapter.ViewHolder holder = new MemberListAdapter.ViewHolder();

        View itemView;
        // The layout depends on whether this position holds the placeholder, and bindView relies
        // on the matching holder fields, e.g. a member row dereferences roleText, which only the
        // member layout sets.
        if (getItem(position) == placeholderItem) {
            itemView = View.inflate(context, LayoutRes.member_list_header, null);
            holder.container = (ViewGroup)itemView.findViewById(ViewIds.header_container);
            Button button = itemView.findViewById(ViewIds.header_button);
            // The button here and, during bind, the container both route clicks to this adapter's
            // onClick, which forwards them to clickListener.
            button.setOnClickListener(this);
            button.setText(StringRes.header_button_text);
            holder.divider = itemView.findViewById(ViewIds.header_content);
        } else {
            itemView = View.inflate(context, LayoutRes.member_list_item, null);

            holder.avatar = (MXCoverView) itemView.findViewById(ViewIds.avatar);
            holder.nameText = (TextView) itemView.findViewById(ViewIds.name);
            holder.nameText.setVisibility(View.VISIBLE);

            holder.roleText = (TextView) itemView.findViewById(ViewIds.role);
            holder.checkmark = (ImageView) itemView.findViewById(ViewIds.checkmark);
            holder.subtitleText = (TextView) itemView.findViewById(ViewIds.subtitle);
            holder.checkBox = (CheckBox) itemView.findViewById(ViewIds.check_box);
            holder.statusIcon = (ImageView) itemView.findViewById(ViewIds.status_icon);
            holder.divider = itemView.findViewById(ViewIds.item_content);
        }
        // bindView reads the holder back from this tag instead of searching the view tree again.
        itemView.setTag(holder);
        return itemView;
    }

    @Override
    protected void bindView(View itemView, Context context, int position) {

        final ContactInfo item = (ContactInfo) getItem(position);
        final MemberListAdapter.ViewHolder holder = (MemberListAdapter.ViewHolder) itemView.getTag();
        // Keeps the entry this row currently shows alongside its views.
        holder.item = item;

        // Reset first because BoardUser rows may dim the divider to half alpha; without this a
        // reused view would keep the dim from the entry it showed before.
        if (holder.divider != null)
            holder.divider.setAlpha(1f);

        if (item == placeholderItem) {
            // With a count label, a header over no members (count 1, just the placeholder) makes
            // its container clickable, while a header over members shows the label and clears the
            // container's listener.
            if (holder.countLabel != null) {
                if (getCount() <= 1) {
                    holder.countLabel.setVisibility(View.GONE);
                    if (holder.container != null)
                        holder.container.setOnClickListener(this);
                } else {
                    holder.countLabel.setVisibility(View.VISIBLE);
                    if (holder.container != null)
                        holder.container.setOnClickListener(null);
                }
                // All rows count as selected when the selected count equals the count minus the
                // placeholder, e.g. 4 rows with 3 selected members gives all_selected.
                // getSelectedItems keeps disabled entries, and outside selectMode it returns every
                // member.
                if (getSelectedItems().size() == getCount() - 1) {
                    allSelected = true;
                    holder.countLabel.setText(ApplicationDelegate.getStringById(StringRes.all_selected));
                } else {
                    allSelected = false;
                    holder.countLabel.setText(ApplicationDelegate.getStringById(StringRes.not_all_selected));
                }
                holder.countLabel.setOnClickListener(this);
            } else {
                if (holder.container != null)
                    holder.container.setOnClickListener(this);
            }
            // Header rows stop here; everything below assumes the member views.
            return;
        }

        holder.roleText.setVisibility(showRoleLabel ? View.VISIBLE : View.GONE);

        String groupName = null;

        boolean isGroup = false;
        boolean isDeleted = false;
        int userCount = 0;

        final Object obj = item.getObject();
        // Presence starts from the feature flag and is switched off below for pending board users.
        boolean showPresence = FeatureFlags.isPresenceEnabled();
        final boolean isExternalRestricted = FeatureFlags.isExternalRestricted();
        // ResourceEntry, BizGroupMember and the User2 branch set no flags here, so those entries
        // take the non-group path with the defaults above.
        if (obj instanceof ResourceEntry) {

        } else if (obj instanceof BoardUser) {
            final BoardUser bu = (BoardUser) obj;
            // A team board user becomes a group row with the team's name and member count;
            // otherwise a pending one is treated as deleted, which later leaves its checkmark
            // invisible and its avatar without presence.
            if (bu.isTeam()) {
                isGroup = true;
                groupName = bu.getTeamName();
                userCount = bu.getUserGroupCount();
            } else if (bu.isPending()) {
                isDeleted = true;
                showPresence = false;
            }
            // Deactivated, inactive and pending members are dimmed to half alpha.
            if (bu.isDeactivated() || bu.isInactive() || bu.isPending()) {
                if (holder.divider != null)
                    holder.divider.setAlpha(0.5f);
            } else {
                if (holder.divider != null)
                    holder.divider.setAlpha(1.0f);
            }

            // Owner wins over any role; team rows that are not owners get no role text assigned
            // here. Role 10, or role 0 with sub-role 0, maps to role_primary, 20 to role_secondary
            // and any other value to role_other; each label gets a trailing space.
            if (bu.isOwner()) {
                holder.roleText.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.owner)));
            } else if (!isGroup) {
                if (bu.getRole() == 10 || (bu.getRole() == 0 && bu.getSubRole() == 0)) {
                    holder.roleText.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.role_primary)));
                } else if (bu.getRole() == 20) {
                    holder.roleText.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.role_secondary)));
                } else {
                    holder.roleText.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.role_other)));
                }
            }

        } else if (obj instanceof User2) {

        } else if (obj instanceof UserTeam) {
            isGroup = true;
            groupName = ((UserTeam) obj).getGroupName();
            userCount = ((UserTeam) obj).getMembersCount();
        } else if (obj instanceof BizGroupMember) {
        }

        if (isGroup) {
            if (obj instanceof UserTeam) {
                CoverViews.showEntityCover(holder.avatar, (UserTeam) obj);
            } else if (obj instanceof BoardUser) {
                CoverViews.showItemCover(holder.avatar, (BoardUser) obj);
            }
        } else {
            if (obj instanceof User2) {
                User2 user = (User2) obj;
                // Presence is drawn only when showPresence survived the checks above and the
                // external-restriction flag is off.
                CoverViews.showMemberAvatarOrSelf(holder.avatar, user, showPresence && !isExternalRestricted);
            } else {
                // Entries without a User2 object get a colour-only default avatar with no image
                // URI.
                final int[] colorId = new int[]{ColorRes.default_avatar};
                CoverViews.showUriWithColor(holder.avatar, null, colorId[0]);
            }
        }

        if (isGroup) {
            // A BoardUser group row takes its team from getTeam; team may stay null, in which case
            // isExtTeam is false and the plain team_members plural is used.
            UserTeam team = null;
            if (obj instanceof UserTeam)
                team = (UserTeam) obj;
            else if (obj instanceof BoardUser)
                team = ((BoardUser) obj).getTeam();

            holder.nameText.setText(groupName);
            holder.subtitleText.setVisibility(showExtraLabel ? View.VISIBLE : View.GONE);
            boolean isExtTeam = team != null && team.getType() == 20;
            // The count is passed both to choose the plural form and as the format argument, e.g.
            // in English 1 selects the "one" form and 5 the "other" form.
            holder.subtitleText.setText(ApplicationDelegate.getContext().getResources().getQuantityString(isExtTeam ? PluralRes.external_team_members : PluralRes.team_members, userCount, userCount));
            if (holder.statusIcon != null) {
                holder.statusIcon.setVisibility(MepUiUtil.isRestrictedItem(team) ? View.VISIBLE : View.GONE);
            }

        } else {
            // The current user's name goes through the current_user_name format and never shows
            // the status icon.
            if (isCurrentUser(item)) {
                holder.nameText.setText(ApplicationDelegate.getStringWithArgs(StringRes.current_user_name, item.getName()));
                if (holder.statusIcon != null) {
                    holder.statusIcon.setVisibility(View.GONE);
                }
            } else {
                // Falls back from name to email to formatted phone number, then to empty text;
                // e.g. an entry with no name and no email but a phone set shows the formatted
                // phone.
                String name = item.getName();
                if (!TextUtils.isEmpty(name)) {
                    holder.nameText.setText(name);
                } else {
                    if (!TextUtils.isEmpty(item.getEmail2())) {
                        holder.nameText.setText(item.getEmail2());
                    } else if (!TextUtils.isEmpty(item.getPhoneNumber())) {
                        holder.nameText.setText(PhoneNumberFormatter.formatPhoneNumber(item.getPhoneNumber()));
                    } else {
                        holder.nameText.setText("");
                    }
                }
                if (holder.statusIcon != null) {
                    holder.statusIcon.setVisibility(isPresent(item) ? View.VISIBLE : View.GONE);
                }
            }

            // Pending is checked before deactivated, so a board user that is both shows pending.
            // Only User2 objects get a display-name subtitle; anything else hides it.
            if (showExtraLabel) {
                holder.subtitleText.setVisibility(View.VISIBLE);
                boolean deactivated = false;
                boolean pending = false;
                if (obj instanceof BoardUser) {
                    final BoardUser bu = (BoardUser) obj;
                    deactivated = bu.isDeactivated();
                    pending = bu.isPending();
                }
                if (pending) {
                    holder.subtitleText.setText(StringRes.pending);
                } else if (deactivated) {
                    holder.subtitleText.setText(StringRes.deactivated);
                } else {
                    if (obj instanceof User2) {
                        User2 user = (User2) obj;
                        holder.subtitleText.setText(MepUiUtil.getFullDisplayName(user));
                    } else {
                        holder.subtitleText.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }
        }

        // In selectMode the check box mirrors item.isSelected and the checkmark is hidden.
        if (selectMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkmark.setVisibility(View.GONE);
            holder.checkBox.setChecked(item.isSelected());
        } else {
            holder.checkBox.setVisibility(View.GONE);
            if (!showCheckmark) {
                holder.checkmark.setVisibility(View.GONE);
            } else if (isGroup) {
                holder.checkmark.setVisibility(View.VISIBLE);
            } else {
                // A checkmark shows only for a non-pending User2 with a non-empty user id;
                // otherwise INVISIBLE rather than GONE keeps its layout space.
                if (!isDeleted && obj instanceof User2 && !TextUtils.isEmpty(((User2) obj).getUserId())) {
                    holder.checkmark.setVisibility(View.VISIBLE);
                } else {
                    holder.checkmark.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    public void setClickListener(ItemActionListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the header button and header container forward to the listener; clicks from any
        // other view id do nothing here.
        if (id == ViewIds.header_button || id == ViewIds.header_container) {
            if (clickListener != null)
                clickListener.onItemAction(v);
        }
    }

    /*
    * Add items to the list adapter, marking each of them as selected.
    *
    * param items
    * 			a list of collaborator objects.
    */
    public void addItems(List<ContactInfo> items) {
        // Each incoming entry is marked selected before it is added; a null list skips the marking
        // but is still passed to addAll.
        if (items != null) {
            for (ContactInfo item : items) {
                item.setSelected(true);
            }
        }
        super.addAll(items);
    }

    /*
    * Returns true if the items contains contact.
    *
    * param contact
    * 			the contact to find
    * return true if item is found, false otherwise
    */
    public boolean containsItem(ContactInfo contact) {

        if (contact == null) {
            return false;
        }

        int length = super.getCount();
        String phone1 = contact.getPhoneNumber();
        String email1 = contact.getEmail2();
        String id1 = contact.getUniqueId();
        String oid1 = null;
        // Entries wrapping an EntityBase also carry an object id, used as the last key compared.
        if (contact.getObject() instanceof EntityBase) {
            oid1 = ((EntityBase) contact.getObject()).getId();
        }
        for (int i = 0; i < length; i++) {
            ContactInfo item = (ContactInfo) getItem(i);
            if (item == null || item == placeholderItem) {
                continue;
            }

            if (contact == item)
                return true;

            // compare by phone, then email, then id, then object id
            String phone2 = item.getPhoneNumber();
            String email2 = item.getEmail2();
            String id2 = item.getUniqueId();
            String oid2 = null;
            if (item.getObject() instanceof EntityBase) {
                oid2 = ((EntityBase) item.getObject()).getId();
            }

            // Only the first key that both entries have decides the match: when both have phones
            // that differ, their emails are not compared, e.g. different phones with the same
            // email is no match for that row. Entries sharing no key match only by identity.
            if (!TextUtils.isEmpty(phone1) && !TextUtils.isEmpty(phone2)) {
                if (TextUtils.equals(phone1, phone2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(email1) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email1, email2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(id1) && !TextUtils.isEmpty(id2)) {
                if (TextUtils.equals(id1, id2)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(oid1) && !TextUtils.isEmpty(oid2)) {
                if (TextUtils.equals(oid1, oid2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
    * Collects the collaborator objects from the list adapter into a list.
    *
    * return a list of collaborator objects
    */
    public List<ContactInfo> collectItems(boolean excludeDisabled) {
        List<ContactInfo> list = new ArrayList<ContactInfo>();
        int length = super.getCount();
        for (int i = 0; i < length; i++) {
            ContactInfo item = (ContactInfo) getItem(i);
            // Disabled entries are skipped only when excludeDisabled is false; with true, as
            // getSelectedItems passes, they are kept.
            if (!excludeDisabled && item.isDisabled()) {
                continue;
            }
            if (selectMode) {// add on selected items
                if (item != placeholderItem && item.isSelected()) {
                    list.add(item);
                }
            } else { // add on all items except for the place holder item
                if (item != placeholderItem) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /*
    * Collects the collaborator objects from the list adapter into a list.
    *
    * return a list of collaborator objects
    */
    public List<ContactInfo> getSelectedItems() {
        // Passes true, so disabled entries stay in; outside selectMode the result is every member,
        // not just the selected ones.
        return collectItems(true);
    }

    /*
    * Remove the item match the contact.
    *
    * param contact
    * 			the item to be removed.
    */
    public void removeItem(ContactInfo contact) {

        if (contact == null) {
            return;
        }

        // Removes at most one entry, the first matched by identity, then email, then unique id;
        // returning right after super.remove keeps the loop from reading positions shifted by the
        // removal.
        int length = super.getCount();
        String email1 = contact.getEmail2();
        String id1 = contact.getUniqueId();
        for (int i = 0; i < length; i++) {
            ContactInfo item = (ContactInfo) getItem(i);
            if (item == null || item == placeholderItem) {
                continue;
            }

            if (contact == item) {
                super.remove(item);
                return;
            }

            // compare by email, then id
            String email2 = item.getEmail2();
            String id2 = item.getUniqueId();

            // As in containsItem, when both have emails the unique id is never consulted, even if
            // the emails differ.
            if (!TextUtils.isEmpty(email1) && !TextUtils.isEmpty(email2)) {
                if (TextUtils.equals(email1, email2)) {
                    super.remove(item);
                    return;
                }
            } else if (!TextUtils.isEmpty(id1) && !TextUtils.isEmpty(id2)) {
                if (TextUtils.equals(id1, id2)) {
                    super.remove(item);
                    return;
                }
            }
        }
    }

    /**
     * Read on every bind and by collectItems; rows already bound keep their look until they are
     * bound again.
     */
    protected void setSelectMode(boolean selectmode) {
        this.selectMode = selectmode;
    }

    public void sortItems() {
        // Sorts the inherited items list in place with comparePriority, putting the placeholder
        // first and owners next.
        java.util.Collections.sort(items, sortComparator);
    }

    public void setShowExtraLabel(boolean show) {
        this.showExtraLabel = show;
    }

    public void setShowRoleLabel(boolean show) {
        this.showRoleLabel = show;
    }

}
