/*
 * Feeds the @-mention suggestion adapter and reads mentions back out of typed text.
 * refreshBinderMembers rebuilds the adapter from binder members, reusing adapter items that have
 * the same id, and queries presence only when a new member appeared. refreshBots adds bots to
 * whatever is already listed. Both then install a comparator that puts guests last and otherwise
 * orders by name, ignoring case. filterMemberIds scans a candidate list for names written as
 * "@name" in the text and returns the matching user ids.
 */
package com.belrazo.mepsdk.util2;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.OrganizationInfo;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.util.Log;

import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.mention.MentionSuggestionAdapter;
import app.util.CollectionUtils;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BinderMemberListHelper {

    public static final String TAG = "X";

    public static List<String> filterMemberIds(final String text, ArrayList<? extends Object> values, UserBinder binder) {
        List<String> ids = new ArrayList<>();

        if (values != null && !values.isEmpty()) {
            for (int i = 0; i < values.size(); i++) {
                Object obj = values.get(i);
                // Because this branch is tested first, an object of both kinds is handled as a
                // board user.
                if (obj instanceof BoardUser) {
                    User2 user = (User2) obj;
                    String userName = ActorNames.getNameForBinderContext(user, binder);
                    if (text.contains("@" + userName)) {
                        BoardUser boardUser = (BoardUser) obj;
                        if (boardUser.isBoardMemberType()) {
                            UserTeam userTeam = boardUser.getUserGroup();
                            if (userTeam != null) {
                                List<OrganizationInfo> members = userTeam.getMembers2();
                                if (members != null) {
                                    for (OrganizationInfo info : members) {
                                        User2 target = (User2) info;
                                        if (target != null && !target.isMyself2()) {
                                            ids.add(target.getUserId());
                                        }
                                    }
                                }
                            }
                        } else {
                            ids.add(user.getUserId());
                        }
                    }
                } else if (obj instanceof OrganizationInfo) {
                    User2 user = (User2) obj;
                    String userName = ActorNames.getNameOrEmpty(user);
                    if (text.contains("@" + userName)) {
                        ids.add(user.getUserId());
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Returns without touching the adapter when members is null or empty, which leaves its loading
     * state as it was. The id map is built before clear(), so existing item objects can be
     * re-added in place of the incoming ones. Null, removed and current-user entries are skipped.
     * Presence is queried once at the end if any member was not already listed.
     */
    public static void refreshBinderMembers(MentionSuggestionAdapter adapter, List<BoardUser> members) {
        if (adapter == null) {
            Log.e(TAG, "reloadBinderMembers(), adapter is null");
            return;
        }

        if (CollectionUtils.isEmpty(members)) {
            return;
        }

        Map<String, User2> memberMap = buildMemberMap(adapter);

        adapter.setLoading(false);
        adapter.clear();

        boolean needQueryPresence = false;
        for (BoardUser member : members) {
            if (member == null || member.isMyself2() || member.isRemoved()) {
                continue;
            }

            if (member.isBoardMemberType()) {
                needQueryPresence |= updateMemberItem(adapter, memberMap, member);
            } else {
                if (member.isMyself2()) {
                    continue;
                }
                needQueryPresence |= updateMemberItem(adapter, memberMap, member);
            }
        }

        adapter.setComparator(contactComparator);
        adapter.notifyDataSetChanged();

        if (needQueryPresence) {
            queryBinderMembers(adapter);
        }
    }

    /**
     * Keys the adapter's User2 items by getId(), and a later item with a duplicate id replaces the
     * earlier one. With no items, the returned empty map is immutable, but callers only read from
     * it.
     */
    private static Map<String, User2> buildMemberMap(MentionSuggestionAdapter adapter) {
        Map<String, User2> memberMap = Collections.emptyMap();
        List<Object> items = adapter.getItems();
        if (items != null) {
            memberMap = new ArrayMap<>(items.size());
            for (Object obj : items) {
                if (obj instanceof User2) {
                    User2 member = (User2) obj;
                    memberMap.put(member.getId(), member);
                }
            }
        }
        return memberMap;
    }

    // Reuses the adapter's existing item for a known member; returns true when the member is new.
    private static boolean updateMemberItem(MentionSuggestionAdapter adapter, Map<String, User2> memberMap, User2 inMember) {
        User2 member = memberMap.get(inMember.getId());
        if (member != null) {
            adapter.add(member);
            return false;
        } else {
            adapter.add(inMember);
            return true;
        }
    }

    /**
     * Does nothing when user presence is disabled. It queries presence for the users currently in
     * the adapter. The response list is not read here: success only redraws the adapter, and
     * failures are only logged.
     */
    public static void queryBinderMembers(final MentionSuggestionAdapter adapter) {
        if (!MeetFeatureConfig.isUserPresenceEnabled()) {
            return;
        }

        ArrayList<User2> members = new ArrayList<>(buildMemberMap(adapter).values());
        CoreManager.getInstance().getTeamManager().queryPresenceList(members,
                new Callback<List<PresenceInteractor.PresenceData>>() {
                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG, "query errorCode={}, message={}", errorCode, errorMessage);
                    }
                    @Override
                    public void onSuccess(List<PresenceInteractor.PresenceData> resp) {
                        adapter.notifyDataSetChanged();
                    }
                }
        );
    }

    /**
     * Unlike refreshBinderMembers, this does not clear the adapter, so bots are appended to the
     * current items. Null bots are removed from the caller's list through the iterator, so the
     * list must support removal whenever it may hold nulls. A null adapter is only logged, and
     * null or empty bots return with no change.
     */
    public static void refreshBots(MentionSuggestionAdapter adapter, List<Bot> bots) {
        if (adapter != null) {
            if (bots == null || bots.isEmpty()) {
                return;
            }

            adapter.setLoading(false);

            for (Iterator<Bot> it = bots.iterator(); it.hasNext(); ) {
                Bot member = it.next();
                if (member == null) {
                    it.remove();
                } else {
                    adapter.add(member);
                }
            }

            adapter.setComparator(contactComparator);
            adapter.notifyDataSetChanged();
        } else {
            Log.e(TAG, "reloadBots(), adapter is null");
        }
    }

    // Guests are sorted after all other entries; within each group by name.
    private static final Comparator<Object> contactComparator = new Comparator<Object>() {

        // Objects that are neither users nor bots sort by "", which places them before any named
        // non-guest.
        private String getSortName(Object o) {
            if (o instanceof User2) {
                return ActorNames.getFallbackName((User2)o);
            } else if (o instanceof Bot) {
                return ((Bot)o).getName();
            } else {
                return "";
            }
        }
        // For example, a guest "Amy" sorts after a member "Zed", while members "bob" and "Alice"
        // compare by name ignoring case, which puts Alice first.
        @Override
        public int compare(Object lhs, Object rhs) {
            boolean lisExternal = lhs instanceof User2 && ((User2)lhs).isGuest();
            boolean risExternal = rhs instanceof User2 && ((User2)rhs).isGuest();
            if (lisExternal && risExternal) {
                return getSortName(lhs).compareToIgnoreCase(getSortName(rhs));
            } else if (lisExternal) {
                return 1;
            } else if (risExternal) {
                return -1;
            } else {
                return getSortName(lhs).compareToIgnoreCase(getSortName(rhs));
            }
        }
    };
}
