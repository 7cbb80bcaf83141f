/*
 * Runs a contact picker on top of ContactsFragment: onCreate reads the host's arguments
 * (already-invited people, invite type, filters and cap settings), onItemsUpdated filters and
 * pre-checks each loaded list, and taps, checks, typed emails or phone numbers and removals update
 * local selection lists. Each change is reported to the SelectionListener as a ContactInfo through
 * onContactItemClick. Additions and removals are also pushed into an activity-scoped
 * MembersCountViewModel, whose running total feeds the cap checks run when done or next is
 * pressed. onCreate must run before list updates and counting, because it fills the invited id
 * lists and assigns the view model.
 */
package contacts.picker;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.contactlist.ContactsFragment;
import com.belrazo.mepsdk.contactlist.MemberItem;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.StringRes;
import app.resources.ViewIds;

import dialog.AlertDialogBuilder;

import org.parceler.Parcels;


public class ContactPickerFragment extends ContactsFragment implements ContactSelectionContract {
    public static final String TAG = "b";
    /**
     * Every use is null-checked, so with no listener set, selections are still tracked but nothing
     * is reported; a listener set after onCreate misses the notifications onCreate sends for
     * invite type 21.
     */
    private ContactSelectionContract.SelectionListener listener;
    /**
     * Assigned in onCreate; checkUsersNumLimitation and isSelectionLimitReached use it without a
     * null check, so those calls need onCreate to have run.
     */
    private MembersCountViewModel userCountViewModel;
    /**
     * Current selection of list entities, changed by updateSelection, onMemberClicked (type 28),
     * onContactRemoved and onCreate (type 21); onItemsUpdated reads it to re-check items after the
     * list reloads.
     */
    private List<User2> selectedUsers = new ArrayList<>();
    private List<UserTeam> selectedTeams = new ArrayList<>();
    /**
     * Contacts created from typed text by inviteEmail and invitePhone; they exist only here and in
     * the listener, not as list items.
     */
    private List<GoogleContact> addedGoogleContacts = new ArrayList<>();
    private List<LocalContact> addedLocalContacts = new ArrayList<>();
    /**
     * Stays null unless the arguments carry invited members or teams; it holds both kinds as raw
     * objects, and updateEmptyView tells null or empty apart from non-empty.
     */
    private List<Object> invitedMembers = null;
    /**
     * Already-invited emails and phone numbers: inviteEmail and invitePhone reject an address
     * found here, and isMaxParticipantsReached adds their sizes to its count.
     */
    private List<GoogleContact> invitedEmails = null;
    private List<LocalContact> invitedPhoneNumbers = null;
    /**
     * Filled from invitedMembers at the end of onCreate; onItemsUpdated removes list items whose
     * id appears in these lists.
     */
    private List<String> invitedUserIds = new ArrayList<>();
    private List<String> invitedTeamIds = new ArrayList<>();
    /**
     * Read from "session_users_limitation_enabled" (default true) and also gated by the invite
     * type in isUsersLimitationEnabled.
     */
    private boolean usersLimitationEnabled = true;
    /**
     * Only consulted by canSelectMember for invite types 25 and 26.
     */
    private List<EntityVO> invitedRolesViewers = new ArrayList<>();
    private boolean excludeNoEmail = false;
    private boolean excludePending = false;
    private boolean excludeBots = true;
    /**
     * Defaults to 0 and is overwritten from "invite_type" in onCreate; most branches below switch
     * on its value.
     */
    int inviteType = 0;

    /**
     * Called only from the success callback in checkUsersNumLimitation, which ignores the result.
     * For a board the cap comes from getBoardUsersMax, where 0 means no cap, and only a count
     * strictly above it shows the dialog: with a cap of 50, 51 users returns true and 50 returns
     * false. A direct conversation passes one less than the count to the session check.
     */
    private boolean checkUsersNumExceedMaximum(int usersNum) {
        Log.d(TAG, "checkUsersNumExceedMaximum(), usersNum={}", Integer.valueOf(usersNum));
        if (this.isFromDirectConversation()) {
            return UserCapUtil.checkSessionUsersLimit(true, usersNum - 1);
        } else if (this.isBoardInvite()) {
            long l = UserCapUtil.getBoardUsersMax();
            Log.v(TAG, "boardUsersMax={}", l);
            if (l != 0L && (long) usersNum > l) {
                UserCapUtil.showUserLimitDialog(this.getContext(), usersNum, l, 0);
                return true;
            }
        }

        return false;
    }

    /**
     * choiceMode is read back by getSupportType; the same three keys are written each time, so a
     * host cannot pass other arguments through this factory.
     */
    public static Fragment newInstance(int choiceMode,int contactType, boolean isFromDirectConversation) {
        Bundle bundle = new Bundle();
        bundle.putInt("choiceMode", choiceMode);
        bundle.putInt("contact_type",contactType);
        bundle.putBoolean("is_from_direct_conversation",isFromDirectConversation);
        Fragment fragment = new ContactPickerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Writes into the caller's bundle rather than a copy, overwriting any choiceMode or
     * contact_type already there; a null bundle gets a fresh one. Unlike newInstance it does not
     * set is_from_direct_conversation.
     */
    public static Fragment newInstanceWithArgs(Bundle bundle, int choiceMode,int contactType) {
        Bundle args = bundle == null?new Bundle():bundle;
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type",contactType);
        Fragment fragment = new ContactPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void handleItemChecked(MemberItem item) {
        updateSelection(item);
    }

    /**
     * Message reads like "Participants (10/10)": the participants label, the current count and the
     * cap.
     */
    private void showMaxParticipantsDialog(int count, int max) {
        (new AlertDialogBuilder(this.requireContext())).withTitle(StringRes.max_participants_title).withMessage(String.format(Locale.getDefault(), "%s (%d/%d)", new Object[]{
                ApplicationDelegate.getStringById(StringRes.participants), Integer.valueOf(count), Integer.valueOf(max)})).setNegativeButton
                (StringRes.ok, null).showDialog();
    }

    /**
     * By the time this runs the item's selected flag already holds its new state, so it decides
     * between adding and removing. Does nothing when the adapter or the item is null, so the
     * selection lists are only kept while the list is attached.
     */
    private void updateSelection(MemberItem item) {
        if (this.mMemberListAdapter != null && item != null) {
            boolean bool = item.isSelected();
            EntityBase entityVo = item.getEntity();
            if (bool) {
                if (entityVo instanceof User2) {
                    this.selectedUsers.add((User2) entityVo);
                } else if (entityVo instanceof UserTeam) {
                    this.selectedTeams.add((UserTeam) entityVo);
                }
            } else if (entityVo instanceof User2) {
                // A reloaded list can hold a different instance of the same entity, so when
                // removal by equality fails, every entry with the same object id and id is
                // removed.
                if (!this.selectedUsers.remove(entityVo)) {
                    Iterator<User2> iterator = this.selectedUsers.iterator();
                    while (iterator.hasNext()) {
                        User2 user = iterator.next();
                        if (TextUtils.equals(user.getObjectId(), entityVo.getObjectId()) && TextUtils.equals(
                                user.getId
                                        (), entityVo.getId())) {
                            iterator.remove();
                        }
                    }
                }
            } else if (entityVo instanceof UserTeam && !this.selectedTeams.remove(entityVo)) {
                Iterator<UserTeam> iterator = this.selectedTeams.iterator();
                while (iterator.hasNext()) {
                    UserTeam selectedTeam = iterator.next();
                    if (TextUtils.equals(selectedTeam.getObjectId(), entityVo.getObjectId()) && TextUtils.equals(
                            selectedTeam.getId(), entityVo.getId
                                    ())) {
                        iterator.remove();
                    }
                }
            }
            // Redraws the rows so check marks follow the updated lists.
            this.mMemberListAdapter.notifyDataSetChanged();
        }
    }

    /** Every invite outside a direct conversation goes to a board, so the board's user cap applies. */
    private boolean isBoardInvite() {
        return !this.isFromDirectConversation();
    }

    /** Set by a host that offers only people already in the contact cache. */
    private boolean isExistingContactsOnly() {
        // False when there are no arguments or the flag is absent; when true, onItemsUpdated drops
        // every user for whom the sync manager returns no member.
        return this.getArguments() != null && this.getArguments().getBoolean("arg_existing_contacts_only", false);
    }

    /**
     * Counting and cap checks run only for these eleven invite types; any other type, such as 21
     * or 28, skips the view model updates and never hits a cap.
     */
    private boolean isUsersLimitationEnabled() {
        return this.usersLimitationEnabled && (this.inviteType == 0 || this.inviteType == 7 || this.inviteType == 22 || this.inviteType == 23 || this.inviteType ==
                5 || this.inviteType == 1 || this.inviteType == 27 || this.inviteType == 29 || this.inviteType == 24 || this.inviteType == 26 || this.inviteType == 25);
    }

    /**
     * Both format arguments are 40, the same limit isSelectionLimitReached applies for invite type
     * 29.
     */
    private void showMemberLimitDialog() {
        (new AlertDialogBuilder(this.requireContext())).withTitle(StringRes.member_limit_title).withMessage(this.getString(StringRes.member_limit_message,
                new Object[]{Integer.valueOf(40), Integer.valueOf(40)})).setNegativeButton(StringRes.ok, null).showDialog();
    }

    /**
     * The listener's veto runs first. For invite types 25 and 26, the candidate is matched against
     * invitedRolesViewers, users by user id and teams by team id; the first match shows a dialog
     * and returns false. A matched team of type 20 gets the group wording, any other type the team
     * wording. Every other invite type accepts anything the listener accepts.
     */
    @Override
    public boolean canSelectMember(MemberItem item) {
        if (this.listener != null && !this.listener.shouldAccept(item)) {
            return false;
        }
        // Invite types 25 and 26 reject entities that already hold a role or viewer slot
        if (this.inviteType == 25 || this.inviteType == 26) {
            for (EntityVO entityVo : this.invitedRolesViewers) {
                EntityBase entity = item.getEntity();
                String message = "";
                if (entityVo instanceof UserObjectVO && entity instanceof User2
                        && TextUtils.equals(((UserObjectVO) entityVo).toUserObject().getUserId(), ((User2) entity).getUserId())) {
                    if (this.inviteType == 25) {
                        message = this.getString(StringRes.user_already_assignee);
                    } else if (this.inviteType == 26) {
                        message = this.getString(StringRes.user_already_viewer);
                    }

                    (new AlertDialogBuilder(this.requireContext())).withTitle(StringRes.already_added_title).withMessage(message).setNegativeButton(StringRes.ok,
                            null).showDialog();
                    return false;
                }
                if (entityVo instanceof UserTeamVO && entity instanceof UserTeam) {
                    String teamId = ((UserTeamVO) entityVo).toUserTeam().getTeamId();
                    UserTeam team = (UserTeam) entity;
                    if (TextUtils.equals(teamId, team.getTeamId())) {
                        boolean isGroup = team.getType() == 20;
                        if (this.inviteType == 25) {
                            if (isGroup) {
                                message = this.getString(StringRes.group_already_assignee);
                            } else {
                                message = this.getString(StringRes.team_already_assignee);
                            }
                        } else if (this.inviteType == 26) {
                            if (isGroup) {
                                message = this.getString(StringRes.group_already_viewer);
                            } else {
                                message = this.getString(StringRes.team_already_viewer);
                            }
                        }

                        (new AlertDialogBuilder(this.requireContext())).withTitle(StringRes.already_added_title).withMessage(message).setNegativeButton(StringRes.ok,
                                null).showDialog();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds a new list on each call, ordered users, teams, typed emails, then typed phone
     * numbers; returns an empty list when nothing is selected.
     */
    @Override
    public List<ContactInfo> getSelectedContacts() {
        List<ContactInfo> arrayList = new ArrayList<>();
        if (this.selectedUsers != null && !this.selectedUsers.isEmpty()) {
            Iterator<User2> userIterator = this.selectedUsers.iterator();

            while (userIterator.hasNext()) {
                User2 user = userIterator.next();
                arrayList.add(ContactInfo.fromUser(user));
            }
        }

        if (this.selectedTeams != null && !this.selectedTeams.isEmpty()) {
            Iterator<UserTeam> teamIterator = this.selectedTeams.iterator();

            while (teamIterator.hasNext()) {
                UserTeam team = teamIterator.next();
                arrayList.add(ContactInfo.fromUserTeam(team));
            }
        }

        if (this.addedGoogleContacts != null && !this.addedGoogleContacts.isEmpty()) {
            Iterator<GoogleContact> googleIterator = this.addedGoogleContacts.iterator();

            while (googleIterator.hasNext()) {
                GoogleContact googleContact = googleIterator.next();
                arrayList.add(ContactInfo.fromGoogleContact(googleContact));
            }
        }

        if (this.addedLocalContacts != null && !this.addedLocalContacts.isEmpty()) {
            Iterator<LocalContact> localIterator = this.addedLocalContacts.iterator();

            while (localIterator.hasNext()) {
                LocalContact localContact = localIterator.next();
                arrayList.add(ContactInfo.fromLocalContact(localContact));
            }
        }

        return arrayList;
    }

    /**
     * Text that LinkUtil does not accept as an email is dropped with no callback. An address
     * already invited or already added is not added again; the listener instead gets
     * onContactItemClick(null). A new address becomes a selected GoogleContact that is stored,
     * reported and then counted.
     */
    @Override
    public void inviteEmail(String email) {
        if (LinkUtil.isEmail(email)) {
            if (this.invitedEmails != null) {
                for (GoogleContact invited : this.invitedEmails) {
                    if (TextUtils.equals(invited.getEmail()
                            , email)) {
                        if (this.listener != null) {
                            this.listener.onContactItemClick(null);
                        }

                        return;
                    }
                }

            }

            Iterator<GoogleContact> iterator = this.addedGoogleContacts.iterator();

            GoogleContact contact;
            while (iterator
                    .hasNext()) {
                contact = iterator.next();
                if (TextUtils.equals(contact.getEmail
                        (), email)) {
                    if (this.listener != null) {
                        this.listener.onContactItemClick(null);
                    }

                    return;
                }
            }

            contact = new GoogleContact();
            contact.setEmail(email);
            ContactInfo<GoogleContact> contactInfo = ContactInfo.fromGoogleContact(contact
            );
            contactInfo.setSelected(true);
            this.addedGoogleContacts.add(contact);
            if (this.listener != null) {
                this.listener.onContactItemClick(contactInfo);
            }

            this.checkUsersNumLimitation(contactInfo, true);
        }

    }

    /**
     * Adds the invited members, invited emails, invited phone numbers and the view model's total.
     * The cap is 10 when the session maximum is 0, otherwise the smaller of 10 and that maximum.
     * For example, with a maximum of 8 and counts 3, 0, 0 and 5, the sum 8 reaches the cap, so the
     * dialog shows "(8/8)" and true is returned.
     */
    public boolean isMaxParticipantsReached() {
        int size;
        if (this.invitedMembers != null) {
            size = this.invitedMembers.size();
        } else {
            size = 0;
        }

        if (this.invitedEmails != null) {
            size += this.invitedEmails.size();
        }

        if (this.invitedPhoneNumbers != null) {
            size += this.invitedPhoneNumbers.size();
        }

        if (this.userCountViewModel != null) {
            size += this.userCountViewModel.getTotalUsers();
        }

        long maxParticipants = UserCapUtil.getSessionUsersMax();
        int max = maxParticipants == 0L ? 10 : Math
                .min(10, (int) UserCapUtil.getSessionUsersMax());
        if (size >= max) {
            this.showMaxParticipantsDialog(size, max);
            return true;
        }

        return false;
    }

    /**
     * Disabled items are ignored completely. Invite type 28 makes this a single choice: both
     * selection lists are cleared before the clicked entity is stored, and the adapter is used
     * without a null check on that path.
     */
    @Override
    public void onMemberClicked(MemberItem item) {
        if (item.isEnabled()) {
            if (this.inviteType == 28) {
                this.selectedUsers.clear();
                this.selectedTeams.clear();
                EntityBase entityVo = item.getEntity();
                if (entityVo instanceof User2) {
                    this.selectedUsers.add((User2) entityVo);
                } else if (entityVo instanceof UserTeam) {
                    this.selectedTeams.add((UserTeam) entityVo);
                }

                this.mMemberListAdapter.notifyDataSetChanged();
            }

            if (this.listener != null) {
                // The reported flag is the item's own selected state, so the listener sees a check
                // or an uncheck.
                ContactInfo e = ContactInfo.fromEntity(item.getEntity());
                e.setSelected(item.isSelected());
                this.listener.onContactItemClick(e);
            }
        }

    }

    /**
     * Removes items from the list it is given, in place. Selection is restored by id rather than
     * by instance, so checks survive when the list is rebuilt with new objects.
     */
    @Override
    public void onItemsUpdated(List<MemberItem> items) {
        ArrayList selectedUserIds = new ArrayList();
        Iterator<User2> iterator = this.selectedUsers.iterator();


        while (iterator.hasNext()) {
            User2 selectedUser = iterator.next();
            selectedUserIds.add(selectedUser.getUserId());
        }

        ArrayList selectedTeamIds = new ArrayList();
        Iterator<UserTeam> teamIterator = this.selectedTeams.iterator();

        while (teamIterator.hasNext()) {
            UserTeam team = teamIterator.next();
            selectedTeamIds.add(team.getTeamId());
        }

        Iterator<MemberItem> itemIterator = items.iterator();

        while (itemIterator.hasNext()) {
            MemberItem item = itemIterator.next();
            EntityBase entity = item.getEntity();
            if (entity instanceof User2) {
                User2 user = (User2) entity;
                String email = user.getEmail();
                // User filters apply in this order: not in the sync manager's members
                // (existing-only mode), no email when excludeNoEmail is set, and a BizGroupMember
                // whose status is not 40 when excludePending is set; each removes the item and
                // moves on to the next.
                if (this.isExistingContactsOnly() && CoreManager.getInstance().getSyncManager().getMember(user.getUserId()) == null) {
                    itemIterator.remove();
                    continue;
                }

                if (this.excludeNoEmail && TextUtils.isEmpty(email)) {
                    itemIterator.remove();
                    continue;
                }

                if (this.excludePending && user instanceof BizGroupMember && ((BizGroupMember) user).getStatus() != 40) {
                    itemIterator.remove();
                    continue;
                }

                String userId = user.getUserId();
                // An already-invited user is marked selected and disabled, then removed; the
                // checks below still run on the removed item but do not affect the list.
                if (this.invitedUserIds.contains(userId)) {
                    item.setSelected(true);
                    item.setEnabled(false);
                    itemIterator.remove();
                }

                if (selectedUserIds.contains(userId)) {
                    item.setSelected(true);
                }

                // Disabled users stay in the list but cannot be toggled.
                if (user.isDisabled()) {
                    item.setEnabled(false);
                }
            } else if (entity instanceof UserTeam) {
                String teamId = ((UserTeam) entity).getTeamId();
                if (this.invitedTeamIds.contains(teamId)) {
                    item.setSelected(true);
                    item.setEnabled(false);
                    itemIterator.remove();
                }

                if (selectedTeamIds.contains(teamId)) {
                    item.setSelected(true);
                }
            }
        }

    }

    /**
     * With an empty adapter, search mode shows the empty-state view in a direct conversation and
     * otherwise the no-results title. Outside search, invite type 28 gets a blank title, a
     * non-empty invitedMembers means every contact was filtered out as already invited, and
     * anything else shows no contacts. A null adapter shows the list branch.
     */
    @Override
    protected void updateEmptyView() {
        if (this.mMemberListAdapter != null && this.mMemberListAdapter.getItemCount() == 0) {
            if (this.mIsSearchModel) {
                if (this.isFromDirectConversation()) {
                    this.mNoDataView.setVisibility(View.GONE);
                    this.mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    this.mNoDataView.setVisibility(View.VISIBLE);
                    this.mNoDataView.setTitle(this.getString(StringRes.no_search_results));
                    this.mEmptyStateView.setVisibility(View.GONE);
                }
            } else {
                this.mNoDataView.setVisibility(View.VISIBLE);
                if (this.inviteType == 28) {
                    this.mNoDataView.setTitle("");
                } else if (this.invitedMembers != null && !this.invitedMembers.isEmpty()) {
                    this.mNoDataView.setTitle(this.getString(StringRes.all_contacts_invited));
                } else {
                    this.mNoDataView.setTitle(this.getString(StringRes.no_contacts));
                }

                this.mEmptyStateView.setVisibility(View.GONE);
            }

            this.mRecyclerView.setVisibility(View.GONE);
        } else {
            this.mNoDataView.setVisibility(View.GONE);
            this.mEmptyStateView.setVisibility(View.GONE);
            this.mRecyclerView.setVisibility(View.VISIBLE);
        }

        // Done is enabled exactly when the adapter reports a selection, and disabled when the
        // adapter is null.
        if (this.mMemberListAdapter != null && this.mMemberListAdapter.hasSelection()) {
            if (this.listener != null) {
                this.listener.setDoneEnabled(true);
            }
        } else if (this.listener != null) {
            this.listener.setDoneEnabled(false);
        }

    }

    @Override
    public int getSupportType() {
        // Returns -1 when there are no arguments or no choiceMode; notifyNewInviteContactsAdded
        // acts only on 1 and 0.
        return this.getArguments() == null ? -1 : this.getArguments().getInt("choiceMode", -1);
    }

    @Override
    public void onEnabledChanged(boolean editable) {
        if (this.mMemberListAdapter != null) {
            this.mMemberListAdapter.setEditable(editable);
        }

    }

    /**
     * Does nothing unless isUsersLimitationEnabled. The object passed may be a ContactInfo or a
     * MemberItem, depending on the caller. After the view model's selected set changes,
     * fetchAllUsers refreshes the total; only an addition then checks the cap, and errors are
     * ignored.
     */
    public void checkUsersNumLimitation(Object object, final boolean isAdded) {
        Log.d(TAG, "checkUsersNumLimitation(), isAdded={}", Boolean.valueOf(isAdded));
        if (this.isUsersLimitationEnabled()) {
            if (isAdded) {
                this.userCountViewModel.addSelectedItem(object);
            } else {
                this.userCountViewModel.removeSelectedItem(object);
            }

            this.userCountViewModel.fetchAllUsers(new Callback<Map<String, Object>>() {
                @Override
                public void onError(int code, String message) {
                }

                @Override
                public void onSuccess(Map<String, Object> result) {
                    if (isAdded) {
                        ContactPickerFragment.this.checkUsersNumExceedMaximum(ContactPickerFragment.this.userCountViewModel.getTotalUsers());
                    }

                }
            });
        }

    }

    /**
     * Wraps a user passed in from outside the list in a new MemberItem and sends it down the same
     * path a check or a tap would take.
     */
    public void notifyNewInviteContactsAdded(User2 user) {
        // With choice mode 1 the new item goes through onMemberCheckChanged, so selectedUsers and
        // the listener are updated. With choice mode 0 only flow invite types select it. The user
        // is counted in every case, even when neither branch runs.
        MemberItem item = MemberItem.fromEntity(user);
        // Invite types 25 to 28; this flag matters only when the choice mode is 0.
        boolean isFlowInvitation = this.inviteType == 25 || this.inviteType == 26 || this.inviteType == 27 || this.inviteType == 28;
        Log.d(TAG, "notifyNewInviteContactsAdded: isFlowInvitation={}", isFlowInvitation);
        int action = this.getSupportType();
        if (action == 1) {
            item.setSelected(true);
            if (this.mMemberListAdapter != null) {
                this.mMemberListAdapter.addMember(item);
            }

            // With a null adapter, updateSelection skips the item, so the listener is told of it
            // but selectedUsers does not include it.
            this.onMemberCheckChanged(item, true);
        } else if (action == 0 && isFlowInvitation) {
            this.onMemberClicked(item);
            if (this.mMemberListAdapter != null) {
                this.mMemberListAdapter.setSelectedItem(item);
            }
        }
        this.checkUsersNumLimitation(item, true);
    }

    /**
     * Users are removed by equality, else the first entry that is the same instance or whose user
     * id matches contactInfo.getUserId(); every adapter item for that user is then unchecked.
     * Teams follow the same steps, with contactInfo.getUserId() compared to the team id. Typed
     * contacts are removed by equality only, with no adapter refresh. Every removal is then passed
     * to checkUsersNumLimitation as a removal.
     */
    @Override
    public void onContactRemoved(ContactInfo contactInfo) {
        Object object = contactInfo.getTarget();
        if (object instanceof User2) {
            if (this.selectedUsers != null) {
                User2 user = (User2) object;
                if (!this.selectedUsers.remove(user)) {
                    Iterator<User2> iterator = this.selectedUsers.iterator();
                    while (iterator.hasNext()) {
                        User2 selectedUser = iterator.next();
                        if (selectedUser == user || TextUtils.equals(contactInfo.getUserId(), selectedUser.getUserId())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                if (this.mMemberListAdapter != null) {
                    for (MemberItem contactVO : this.mMemberListAdapter.getMembers()) {
                        EntityBase entityVo = contactVO.getEntity();
                        if (entityVo == user || (entityVo instanceof User2 && TextUtils.equals(((User2) entityVo).getUserId(), user.getUserId()))) {
                            contactVO.setSelected(false);
                        }
                    }
                }
            }
            if (this.mMemberListAdapter != null) {
                this.mMemberListAdapter.notifyDataSetChanged();
            }
        } else if (object instanceof UserTeam) {
            if (this.selectedTeams != null) {
                UserTeam team = (UserTeam) object;
                if (!this.selectedTeams.remove(team)) {
                    Iterator<UserTeam> iterator = this.selectedTeams.iterator();
                    while (iterator.hasNext()) {
                        UserTeam selectedTeam = iterator.next();
                        if (selectedTeam == team || TextUtils.equals(contactInfo.getUserId(), selectedTeam.getTeamId())) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                if (this.mMemberListAdapter != null) {
                    for (MemberItem contactVO : this.mMemberListAdapter.getMembers()) {
                        EntityBase entityVo = contactVO.getEntity();
                        if (entityVo == team || (entityVo instanceof UserTeam && TextUtils.equals(((UserTeam) entityVo).getTeamId(), team.getTeamId()))) {
                            contactVO.setSelected(false);
                        }
                    }
                }
            }
            if (this.mMemberListAdapter != null) {
                this.mMemberListAdapter.notifyDataSetChanged();
            }
        } else if (object instanceof GoogleContact) {
            this.addedGoogleContacts.remove(object);
        } else if (object instanceof LocalContact) {
            this.addedLocalContacts.remove(object);
        }

        checkUsersNumLimitation(contactInfo, false);
    }

    @Override
    public void onQueryTextSubmitted(String query) {
        // Submit and each text change both go to onSearchInput, so the list filters while typing.
        this.onSearchInput(query);
    }

    @Override
    public void onQueryTextChanged(String query) {
        this.onSearchInput(query);
    }

    /**
     * The picker has no submit action of its own; the host's button submits.
     */
    @Override
    public void setSubmitVisible(boolean visible) {
    }

    @Override
    public void setSelectionListener(ContactSelectionContract.SelectionListener listener) {
        // Replaces any earlier listener; passing null stops all notifications.
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The invite button, enabled only for a valid typed address, invites the typed keyword.
        // Phone or email is chosen by comparing the input type label with the "add phone number"
        // string.
        if (view.getId() == ViewIds.invite_button) {
            String keyword = this.mKeywordView.getText().toString();
            // The typed text is tested with CommonUtils.isValidPhoneNumber; anything failing that
            // test goes to inviteEmail, which drops it unless it is a valid email.
            if (CommonUtils.isValidPhoneNumber(keyword)) {
                this.invitePhone(keyword);
            } else {
                this.inviteEmail(keyword);
            }
        } else if (view.getId() != ViewIds.btn_done && view.getId() != ViewIds.btn_next || !this.isSelectionLimitReached()) {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = this.getArguments();
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted()) {
            // Adding -5 as a mask clears the bit of value 4 (7 becomes 3) for a restricted current
            // user; otherwise a direct conversation sets that bit (3 becomes 7).
            this.contactType = this.contactType & -5;
        } else if (this.isFromDirectConversation()) {
            this.contactType |= 4;
        }

        // The provider is scoped to the activity, so every fragment of the same activity shares
        // one MembersCountViewModel and its count.
        final ViewModelProvider provider = new ViewModelProvider(this
                .requireActivity(), SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication()));
        // Obtained before the arguments are read, because the initial member list below is loaded
        // into it.
        this.userCountViewModel = provider.get(MembersCountViewModel.class);
        if (arguments != null) {
            List arrayList2;
            if (arguments.containsKey("extra_invited_members")) {
                this.invitedMembers = (List) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_members"));
            }

            // Cleared before refilling so a repeated onCreate does not duplicate entries; the user
            // and team lists are merged into one.
            this.invitedRolesViewers.clear();
            if (arguments.containsKey("extra_invited_roles_viewers")) {
                arrayList2 = (List) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_roles_viewers"));
                this.invitedRolesViewers.addAll(arrayList2);
            }

            if (arguments.containsKey("extra_invited_roles_viewers_teams")) {
                arrayList2 = (List) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_roles_viewers_teams"));
                this.invitedRolesViewers.addAll(arrayList2);
            }

            // Invited teams are appended to the same list as invited members.
            // isMaxParticipantsReached and isSelectionLimitReached then count them together.
            if (arguments.containsKey("extra_invited_teams")) {
                arrayList2 = (List) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_teams"));
                if (this.invitedMembers == null) {
                    // When no members were passed, the unwrapped team list itself becomes
                    // invitedMembers, so the type 21 branch below removes from that list.
                    this.invitedMembers = arrayList2;
                } else {
                    this.invitedMembers.addAll(arrayList2);
                }
            }

            if (arguments.containsKey("extra_invited_emails")) {
                this.invitedEmails = (List) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_emails"));
            }

            if (arguments.containsKey("extra_invited_phone_nums")) {
                this.invitedPhoneNumbers = (List) Parcels.unwrap(super.getArguments().getParcelable("extra_invited_phone_nums"));
            }

            if (arguments.containsKey("contact_exclude_noemail")) {
                this.excludeNoEmail = arguments.getBoolean("contact_exclude_noemail", false);
            }

            ArrayList arrayList1;
            if (arguments.containsKey("arg_contacts_reserve_client_user_ids")) {
                arrayList1 = arguments.getStringArrayList("arg_contacts_reserve_client_user_ids");
                // Unlike the presenter calls below, this one has no null check on presenter.
                this.presenter.setIncludedIds(arrayList1);
            }

            // These two are read even when the key is absent, so they fall back to their defaults
            // on each onCreate.
            this.excludePending = arguments.getBoolean("contact_exclude_pending", false);
            this.excludeBots = this.getArguments().getBoolean("arg_contacts_exclude_bots", true);
            if (arguments.containsKey("invite_type")) {
                this.inviteType = arguments.getInt("invite_type", 0);
            }

            if (arguments.containsKey("arg_contains_myself")) {
                boolean containsMyself = arguments.getBoolean("arg_contains_myself", false);
                if (this.presenter != null) {
                    this.presenter.setShowAvailableClients(containsMyself);
                }
            }

            if (arguments.containsKey("arg_include_disabled_user")) {
                boolean includeDisabledUsers = arguments.getBoolean("arg_include_disabled_user", false);
                if (this.presenter != null) {
                    this.presenter.setShowDeactivated(includeDisabledUsers);
                }
            }

            // inviteType is already read at this point, and isUsersLimitationEnabled depends on
            // it, so this read must stay after the invite type is set.
            this.usersLimitationEnabled = arguments.getBoolean("session_users_limitation_enabled", true);
            if (this.isUsersLimitationEnabled()) {
                arrayList1 = new ArrayList();
                if (arguments.containsKey("initial_members")) {
                    arrayList2 = arguments.getParcelableArrayList("initial_members");
                    Iterator iterator = arrayList2.iterator();

                    while (iterator.hasNext()) {
                        // Wrapped members are turned into entities; Google and local contacts are
                        // kept as they are, and other types are dropped. Without "initial_members"
                        // an empty list is still set, so the count starts from zero.
                        Object object = Parcels.unwrap((Parcelable) iterator.next());
                        if (object instanceof BinderMemberVO) {
                            arrayList1.add(((BinderMemberVO) object).toBinderMember());
                        } else if (object instanceof UserObjectVO) {
                            arrayList1.add(((UserObjectVO) object).toUserObject());
                        } else if (object instanceof UserTeamVO) {
                            arrayList1.add(((UserTeamVO) object).toUserTeam());
                        } else if (object instanceof GoogleContact) {
                            arrayList1.add(object);
                        } else if (object instanceof LocalContact) {
                            arrayList1.add(object);
                        }
                    }
                }

                this.userCountViewModel.setInitialMemberList(arrayList1, null);
                // Passing null as the callback refreshes the total with no cap check.
                this.userCountViewModel.fetchAllUsers(null);
            }
        }


        // Move invited users into the selection; every invited entry is consumed
        if (this.inviteType == 21 && this.invitedMembers != null && !this.invitedMembers.isEmpty()) {
            Iterator<Object> iterator = this.invitedMembers.iterator();

            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof UserObjectVO) {
                    User2 user = ((UserObjectVO) object).toUserObject();
                    this.selectedUsers.add(user);
                    if (this.listener != null) {
                        ContactInfo<User2> contactInfo = ContactInfo.fromUser(user);
                        contactInfo.setSelected(true);
                        this.listener.onContactItemClick(contactInfo);
                    }
                }

                // Because each entry is removed, invitedMembers ends empty: the id loop below then
                // records nothing, these users stay in the list pre-selected, and updateEmptyView
                // treats them as having no invited members.
                iterator.remove();
            }
        }


        // Users of type 1 are tracked by their team id
        if (this.invitedMembers != null) {
            // Users with user type 1 are recorded by team id, so onItemsUpdated matches them against
            // team items, not user items.
            Iterator iterator = this.invitedMembers.iterator();

            // The outer loop runs once: the inner loop drains the iterator and return then ends
            // onCreate.
            while (true) {
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    if (object instanceof UserObjectVO) {
                        User2 user = ((UserObjectVO) object).toUserObject();
                        if (user.getUserType() == 1) {
                            this.invitedTeamIds.add(user.getTeamId());
                        } else {
                            this.invitedUserIds.add(user.getUserId());
                        }
                    } else if (object instanceof UserTeamVO) {
                        UserTeam team = ((UserTeamVO) object).
                                toUserTeam();
                        this.invitedTeamIds.add(team.getTeamId());
                    }
                }

                return;
            }
        }
    }

    /**
     * Local selection is updated before the listener is told, so a listener reading
     * getSelectedContacts during the callback sees the change.
     */
    @Override
    public void onMemberCheckChanged(MemberItem item, boolean checked) {
        this.handleItemChecked(item);
        if (this.listener != null) {
            ContactInfo e = ContactInfo.fromEntity(item.getEntity());
            e.setSelected(item.isSelected());
            this.listener.onContactItemClick(e);
        }

    }

    /**
     * No format check here; onClick validates. Numbers match only when the strings are exactly
     * equal. A duplicate of an invited or already added number returns with no callback, unlike
     * inviteEmail, which reports null.
     */
    @Override
    public void invitePhone(String phoneNumber) {
        if (this.invitedPhoneNumbers != null) {
            Iterator<LocalContact> localContact = this.invitedPhoneNumbers.iterator();


            while (localContact.hasNext()) {
                LocalContact invited = localContact.next();
                if (TextUtils.equals(invited.getPhoneNum(), phoneNumber)) {
                    return;
                }
            }
        }

        Iterator<LocalContact> iterator = this.addedLocalContacts.iterator();

        LocalContact contact;
        while (iterator.hasNext()) {
            contact = iterator.next();
            if (TextUtils.equals(contact.getPhoneNum(), phoneNumber)) {
                return;
            }
        }

        contact = new LocalContact();
        contact.setPhoneNum(phoneNumber);
        ContactInfo<LocalContact> contactInfo = ContactInfo.fromLocalContact(contact
        );
        contactInfo.setSelected(true);
        this.addedLocalContacts.add(contact);
        if (this.listener != null) {
            this.listener.onContactItemClick(contactInfo);
        }

        this.checkUsersNumLimitation(contactInfo, true);
    }



    @Override
    protected void setToolbarVisible(boolean visible
    ) {
        // With no toolbar container, neither the header nor the invite button is changed.
        if (this.mToolbarContainer != null) {
            // The header is hidden on every call; the visible argument is not consulted. The
            // Invite row under it, which only the picker handles, shows.
            this.mToolbarContainer.setVisibility(View.GONE);
            super.findViewById2(ViewIds.invite_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onClick before done or next is handled. The count comes from the view model, so
     * it includes the initial members as well as every added selection.
     */
    @Override
    public boolean isSelectionLimitReached() {
        if (!this.isUsersLimitationEnabled()) {
            return false;
        }
        int count = this.userCountViewModel.getTotalUsers();
        if (this.isFromDirectConversation()) {
            // As in checkUsersNumExceedMaximum, one less than the total goes to the session check.
            return UserCapUtil.checkSessionUsersLimit(true, count - 1);
        }

        if (this.inviteType == 29) {
            int i = this.invitedMembers != null ? this.invitedMembers.size() : 0;
            // Type 29 counts invited members plus selected users only; selected teams and typed
            // contacts are not counted. For example, 30 invited and 10 selected makes 40, which
            // shows the dialog and returns true.
            if (i + this.selectedUsers.size() >= 40) {
                this.showMemberLimitDialog();
                return true;
            }
            return false;
        } else if (this.inviteType == 24) {
            return this.isMaxParticipantsReached();
        }

        // Any other enabled type falls back to the board cap on the view model's total.
        return UserCapUtil.isBoardUsersLimitReached(this.getContext(), count);
    }
}
