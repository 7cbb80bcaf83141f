/*
 * Fetches the member lists of teams through the remote interactor and caches successful results in
 * memory by group id. fetchTeamMembers serves one team from that cache or from the remote.
 * fetchMembersForTeams runs it for several teams and merges all members into one map keyed by user
 * id.
 */
package app.feed;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class TeamMemberManager {

    private static final String TAG = "MEPTeamManager";

    private final BizGroupMemberInteractor remote;
    private final Map<String, List<BizGroupMember>> membersByTeamId;

    public TeamMemberManager(BizGroupMemberInteractor remote) {
        this.remote = remote;
        this.membersByTeamId = new HashMap<>();
    }

    public void fetchTeamMembers(final UserTeam team, final Callback<List<BizGroupMember>> callback) {
        final String teamId = team.getGroupId();
        Log.d(TAG, "fetchTeamMembers(), teamId={}", teamId);

        // A cached list is returned synchronously and never expires; two calls for the same team
        // made before the first answer both go to the remote.
        if (membersByTeamId.containsKey(teamId)) {
            if (callback != null) {
                callback.onSuccess(membersByTeamId.get(teamId));
            }
            return;
        }

        remote.getGroupMembers(team, new Callback<List<BizGroupMember>>() {

            @Override
            public void onSuccess(List<BizGroupMember> members) {
                // Only non-null results are cached, and errors are not cached, so a later call
                // retries.
                if (members != null) {
                    membersByTeamId.put(teamId, members);
                }
                if (callback != null) {
                    callback.onSuccess(members);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError3(errorCode, errorMessage);
                }
            }
        });
    }

    public void fetchMembersForTeams(Collection<UserTeam> teamList, final Callback<Map<String, User2>> callback) {
        Log.d(TAG, "fetchTeamsMembers(), teamList size={}", teamList.size());

        if (teamList.size() > 0) {
            // The latch only counts answers and is never awaited, so this method returns at once.
            // Example: with three teams where one fails, the count goes 3, 2, 1, 0, and the
            // callback fires once on the third answer with the members of the two successful
            // teams.
            final CountDownLatch latch = new CountDownLatch(teamList.size());
            final Map<String, User2> membersById = new HashMap<>();
            for (UserTeam team : teamList) {
                fetchTeamMembers(team, new Callback<List<BizGroupMember>>() {
                    @Override
                    public void onSuccess(List<BizGroupMember> members) {
                        if (members != null) {
                            for (BizGroupMember member : members) {
                                // A user in several teams keeps the entry from the last answer to
                                // arrive.
                                membersById.put(member.getUserId(), member);
                            }
                        }

                        latch.countDown();
                        if (latch.getCount() == 0 && callback != null) {
                            callback.onSuccess(membersById);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        // An error still counts as an answer, so the callback always reports
                        // success, possibly with teams missing.
                        latch.countDown();
                        if (latch.getCount() == 0 && callback != null) {
                            callback.onSuccess(membersById);
                        }
                    }
                });
            }
        } else if (callback != null) {
            // With no teams, an empty map is delivered immediately.
            callback.onSuccess(new HashMap<String, User2>(0));
        }
    }
}
