/*
 * Holds a binder's member selection while the user picks people, teams and contacts, and counts
 * the resulting members. setInitialMemberList seeds the state and clears everything first, so
 * calling it after picks discards them. addSelectedItem and removeSelectedItem then edit the
 * state, unwrapping list wrappers to their entity before choosing a map by type. fetchAllUsers
 * merges the maps, expands selected teams into their members and stores the count that
 * getTotalUsers later reports. getSelectedMembers instead returns parcelable snapshots of the maps
 * themselves, with teams left unexpanded.
 */
package com.belrazo.mepsdk.helpers;

import android.app.Application;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contactlist.MemberItem;
import com.belrazo.util.Log;

import app.feed.TeamMemberManager;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the members picked for a binder in separate maps, keyed by user id, team group id, email
 * or phone number. Adding the same key again replaces the entry instead of duplicating it. Default
 * entries come from setInitialMemberList; selected entries come from later picks.
 */
public class MembersCountViewModel extends AndroidViewModel {

    private static final String TAG = "MembersCountViewModel";

    /**
     * Holds non-team board users from the initial list, keyed by user id. removeSelectedUser takes
     * non-team board users out of this map rather than out of selectedUsers.
     */
    private final Map<String, BoardUser> defaultUsers = new HashMap<>();

    private final Map<String, User2> selectedUsers = new HashMap<>();
    private final Map<String, GoogleContact> selectedGoogleContacts = new HashMap<>();
    private final Map<String, LocalContact> selectedLocalContacts = new HashMap<>();

    /**
     * Holds initial teams that isDefaultTeam judges default, keyed by group id. fetchAllUsers
     * never expands them, and removing one also drops the default users who belong only to it.
     */
    private final Map<String, UserTeam> defaultTeams = new HashMap<>();
    private final Map<String, UserTeam> selectedTeams = new HashMap<>();

    /**
     * Member count from the last successful fetchAllUsers merge. clearAll sets it to zero, and it
     * stays unchanged until a fetch succeeds.
     */
    private int totalUsers;
    private final BinderSettingsInteractor interactor;
    private final TeamMemberManager teamInteractor;
    /**
     * Read from the interactor's binder description. isDefaultTeam compares team object ids
     * against it and against currentBinderId.
     */
    private final String currentUserId;
    private final String currentBinderId;

    public MembersCountViewModel(Application application, BinderSettingsInteractor interactor,
            TeamMemberManager teamInteractor) {
        super(application);
        this.interactor = interactor;
        this.teamInteractor = teamInteractor;
        this.currentUserId = interactor.getBinderDescription();
        this.currentBinderId = interactor.getSettings().getObjectId();
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    /**
     * Counts the entries minus guest User2 objects; contacts and other types each count as one.
     * Example: three users, one of them a guest, plus two contacts gives 5 - 1 = 4.
     */
    private int countMembers(Collection<Object> list) {
        int total = list.size();
        for (Object obj : list) {
            if (obj instanceof User2 && ((User2) obj).isGuest()) {
                total--;
            }
        }
        return total;
    }

    /**
     * Resets every map and totalUsers. It runs both when seeding and when the view model is
     * cleared.
     */
    private void clearAll() {
        defaultUsers.clear();
        defaultTeams.clear();

        selectedTeams.clear();
        selectedUsers.clear();
        selectedGoogleContacts.clear();
        selectedLocalContacts.clear();

        totalUsers = 0;
    }

    /**
     * Putting by key replaces any entry with the same id, so each id is held at most once per map.
     */
    private void addSelectedUser(User2 user) {
        selectedUsers.put(user.getUserId(), user);
    }

    private void addSelectedTeam(UserTeam team) {
        selectedTeams.put(team.getGroupId(), team);
    }

    private void addGoogleContact(GoogleContact googleContact) {
        selectedGoogleContacts.put(googleContact.getEmail(), googleContact);
    }

    private void addLocalContact(LocalContact localContact) {
        selectedLocalContacts.put(localContact.getPhoneNum(), localContact);
    }

    /**
     * The map is chosen by type, not by where the user was stored. A non-team BoardUser is removed
     * from defaultUsers only, and any other User2 from selectedUsers only.
     */
    private void removeSelectedUser(User2 user) {
        if (user instanceof BoardUser && !((BoardUser) user).isBoardMemberType()) {
            defaultUsers.remove(user.getUserId());
        } else {
            selectedUsers.remove(user.getUserId());
        }
    }

    private void removeGoogleContact(GoogleContact googleContact) {
        selectedGoogleContacts.remove(googleContact.getEmail());
    }

    private void removeLocalContact(LocalContact localContact) {
        selectedLocalContacts.remove(localContact.getPhoneNum());
    }

    /**
     * A team is default when its object id matches neither the current binder id nor the current
     * user id; a match on either makes it a selected team. The object id is compared here, while
     * the maps are keyed by group id.
     */
    private boolean isDefaultTeam(UserTeam team) {
        String teamId = team.getObjectId();
        return !teamId.equals(currentBinderId) && !teamId.equals(currentUserId);
    }

    /**
     * A default team is removed together with each default user whose team list has exactly one
     * entry, equal to this group id; users listed in other teams as well are kept. The users are
     * copied to a list first, so the map can be edited during the loop. A team that is not in
     * defaultTeams is removed from selectedTeams instead.
     */
    private void removeTeam(UserTeam team) {
        String teamId = team.getGroupId();
        if (defaultTeams.containsKey(teamId)) {
            defaultTeams.remove(teamId);

            List<BoardUser> defaultUserList = new ArrayList<>(defaultUsers.values());
            for (BoardUser user : defaultUserList) {
                List<String> teams = user.getTeams();
                if (teams != null && teams.size() == 1 && teamId.equals(teams.get(0))) {
                    defaultUsers.remove(user.getUserId());
                }
            }
        } else {
            selectedTeams.remove(teamId);
        }
    }

    /**
     * Merges every map into one, where a later putAll wins on a shared key. With selected teams,
     * members are fetched asynchronously and the callback gets the map on success; on error it is
     * logged and passed to the callback, and totalUsers keeps its old value. Without selected teams, the callback runs
     * before this method returns. Default teams are never expanded here.
     */
    public void fetchAllUsers(Callback<Map<String, Object>> callback) {
        Log.v(TAG, "fetchAllUsers()");
        final Map<String, Object> all = new HashMap<>(defaultUsers);
        all.putAll(selectedUsers);
        all.putAll(selectedGoogleContacts);
        all.putAll(selectedLocalContacts);
        Log.v(TAG,
                "Default users num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), selectedUsers.size(), selectedTeams.size(),
                selectedGoogleContacts.size(), selectedLocalContacts.size());
        if (!selectedTeams.isEmpty()) {
            Collection<UserTeam> selectedGroups = selectedTeams.values();
            this.teamInteractor.fetchMembersForTeams(selectedGroups, new Callback<Map<String, User2>>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "fetchTeamsMembers errorCode={},message={}", i, s);
                    if (callback != null) {
                        callback.onError(i, s);
                    }
                }

                @Override
                public void onSuccess(Map<String, User2> eventListMap) {
                    // Disabled team members are left out. An enabled member overwrites any entry
                    // already keyed by the same user id, so a user picked directly and also
                    // through a team counts once.
                    for (final User2 user : eventListMap.values()) {
                        if (!user.isDisabled()) {
                            all.put(user.getUserId(), user);
                        }
                    }
                    totalUsers = countMembers(all.values());
                    Log.d(TAG, "Total users num={}", totalUsers);
                    if (callback != null) {
                        callback.onSuccess(all);
                    }
                }
            });
        } else {
            totalUsers = countMembers(all.values());
            Log.d(TAG, "Total users num={}", totalUsers);
            if (callback != null) {
                callback.onSuccess(all);
            }
        }
    }

    /**
     * Unwraps a ContactInfo to its target or a MemberItem to its entity, one level only, then
     * stores the item by type. A team-type BoardUser adds its user group as a selected team, and
     * any other User2 goes to selectedUsers. UserTeam, GoogleContact and LocalContact each go to
     * their own map, and unrecognised types are ignored.
     */
    public void addSelectedItem(Object selectedItem) {
        if (selectedItem instanceof ContactInfo) {
            selectedItem = ((ContactInfo) selectedItem).getTarget();
        } else if (selectedItem instanceof MemberItem) {
            selectedItem = ((MemberItem) selectedItem).getEntity();
        }
        if (selectedItem instanceof User2) {
            if (selectedItem instanceof BoardUser) {
                BoardUser user = (BoardUser) selectedItem;
                if (user.isBoardMemberType()) { // team
                    addSelectedTeam(user.getUserGroup());
                } else { // user
                    addSelectedUser(user);
                }
            } else {
                addSelectedUser((User2) selectedItem);
            }
        } else if (selectedItem instanceof UserTeam) {
            addSelectedTeam((UserTeam) selectedItem);
        } else if (selectedItem instanceof GoogleContact) {
            addGoogleContact((GoogleContact) selectedItem);
        } else if (selectedItem instanceof LocalContact) {
            addLocalContact((LocalContact) selectedItem);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        clearAll();
    }

    /**
     * Replaces all state. ContactInfo is unwrapped but MemberItem is not. Non-team board users go
     * to defaultUsers, and plain users go to selectedUsers unless they are disabled. Teams,
     * whether given directly, as team-type board users or in initialTeams, are split by
     * isDefaultTeam, and contacts are all treated as selected. totalUsers stays zero until
     * fetchAllUsers runs.
     */
    public void setInitialMemberList(Collection<?> initialMembers, Collection<UserTeam> initialTeams) {
        clearAll();
        if (initialMembers != null && initialMembers.size() > 0) {
            for (Object obj : initialMembers) {
                if (obj instanceof ContactInfo) {
                    obj = ((ContactInfo) obj).getTarget();
                }
                if (obj instanceof User2) {
                    User2 user = (User2) obj;
                    if (obj instanceof BoardUser) {
                        BoardUser boardUser = (BoardUser) obj;
                        if (boardUser.isBoardMemberType()) { // group
                            UserTeam team = boardUser.getUserGroup();
                            String teamId = team.getGroupId();
                            if (isDefaultTeam(team)) {
                                defaultTeams.put(teamId, team);
                            } else {
                                selectedTeams.put(teamId, team);
                            }
                        } else { // user
                            String userId = boardUser.getUserId();
                            // Removing first keeps a user already placed as a plain User2 from
                            // also staying in selectedUsers once it shows up as a board user.
                            selectedUsers.remove(userId);
                            defaultUsers.put(userId, boardUser);
                        }
                    } else if (!user.isDisabled()) {
                        selectedUsers.put(user.getUserId(), user);
                    }
                } else if (obj instanceof UserTeam) {
                    UserTeam team = (UserTeam) obj;
                    String teamId = team.getGroupId();
                    if (isDefaultTeam(team)) {
                        defaultTeams.put(teamId, team);
                    } else {
                        selectedTeams.put(teamId, team);
                    }
                } else if (obj instanceof GoogleContact) {
                    GoogleContact googleContact = (GoogleContact) obj;
                    selectedGoogleContacts.put(googleContact.getEmail(), googleContact);
                } else if (obj instanceof LocalContact) {
                    LocalContact localContact = (LocalContact) obj;
                    selectedLocalContacts.put(localContact.getPhoneNum(), localContact);
                }
            }
        }

        // initialTeams are read after the members, so a team here replaces one with the same group
        // id put in the same map from initialMembers.
        if (initialTeams != null) {
            for (UserTeam team : initialTeams) {
                String teamId = team.getGroupId();
                if (isDefaultTeam(team)) {
                    defaultTeams.put(teamId, team);
                } else {
                    selectedTeams.put(teamId, team);
                }
            }
        }
        Log.v(TAG,
                "setInitialMemberList(), default users num={}, default teams num={}, selected users num={}, selected teams num={}, selected google contacts num={}, selected local contacts num={}",
                defaultUsers.size(), defaultTeams.size(), selectedUsers.size(), selectedTeams.size(),
                selectedGoogleContacts.size(), selectedLocalContacts.size());
    }

    /**
     * Null or empty input does nothing. Each item goes through addSelectedItem, so a later
     * duplicate replaces an earlier one.
     */
    public void addSelectedItems(List<?> selectedToAdd) {
        if (selectedToAdd != null && selectedToAdd.size() > 0) {
            for (Object user : selectedToAdd) {
                addSelectedItem(user);
            }
        }
    }

    /**
     * Wraps the entries with Parceler in group order: default users as BinderMemberVO, selected
     * users as UserObjectVO, default then selected teams as UserTeamVO, then Google and local
     * contacts as they are. Order within a group follows HashMap iteration and is unspecified.
     * Teams are not expanded, so the size can differ from totalUsers.
     */
    public Collection<Parcelable> getSelectedMembers() {
        Collection<Parcelable> result = new ArrayList<>();
        for (BoardUser user : defaultUsers.values()) {
            BinderMemberVO vo = BinderMemberVO.from(user);
            result.add(Parcels.wrap(vo));
        }
        for (User2 user : selectedUsers.values()) {
            UserObjectVO vo = UserObjectVO.from(user);
            result.add(Parcels.wrap(vo));
        }
        for (UserTeam team : defaultTeams.values()) {
            UserTeamVO vo = UserTeamVO.from(team);
            result.add(Parcels.wrap(vo));
        }
        for (UserTeam team : selectedTeams.values()) {
            UserTeamVO vo = UserTeamVO.from(team);
            result.add(Parcels.wrap(vo));
        }
        for (GoogleContact googleContact : selectedGoogleContacts.values()) {
            result.add(Parcels.wrap(googleContact));
        }
        for (LocalContact localContact : selectedLocalContacts.values()) {
            result.add(Parcels.wrap(localContact));
        }
        return result;
    }

    /**
     * Mirrors the unwrapping and type checks of addSelectedItem. Teams are removed through
     * removeTeam, which also looks in defaultTeams, and users through removeSelectedUser.
     */
    public void removeSelectedItem(Object removed) {
        if (removed instanceof ContactInfo) {
            removed = ((ContactInfo) removed).getTarget();
        } else if (removed instanceof MemberItem) {
            removed = ((MemberItem) removed).getEntity();
        }
        if (removed instanceof User2) {
            if (removed instanceof BoardUser) {
                BoardUser user = (BoardUser) removed;
                if (user.isBoardMemberType()) { // team
                    removeTeam(user.getUserGroup());
                } else {
                    removeSelectedUser(user);
                }
            } else {
                removeSelectedUser((User2) removed);
            }
        } else if (removed instanceof UserTeam) {
            removeTeam((UserTeam) removed);
        } else if (removed instanceof GoogleContact) {
            removeGoogleContact((GoogleContact) removed);
        } else if (removed instanceof LocalContact) {
            removeLocalContact((LocalContact) removed);
        }
    }
}
