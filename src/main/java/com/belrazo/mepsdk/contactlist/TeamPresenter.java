/*
 * Loads a team's members and binders and pushes them to a MembersView. initialize stores the team,
 * creates the interactors, registers as binder observer and starts a binder listing. attachView
 * then shows the cover, fetches members, loads binders and subscribes to batch presence. Members
 * are sorted, capped at ten with a placeholder flag, and then queried for presence. All three
 * binder observer events lead to loadBinders. Presence changes update the shown members in place
 * before a redraw. detachView and cleanup release the listener and the interactors, after which
 * loadBinders throws.
 */
package com.belrazo.mepsdk.contactlist;

import app.feed.CoreManager;
import app.feed.PresenceManager;
import app.ui.Presenter;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the members and binders of a team.
 */
public class TeamPresenter implements Presenter<MembersView, UserTeam>, UserBinderInteractor.BinderObserver, PresenceManager.BatchStatusListener {
    private static final String TAG = "r";

    private MembersView view;
    private UserTeam userTeam;
    private BizGroupMemberInteractor teamInteractor;
    // members currently shown, updated on presence changes
    private List<BizGroupMember> teamMembers;
    private UserBindersInteractorImpl userInteractor;

    public TeamPresenter() {
    }

    @Override
    public void detachView() {
        // Clearing view makes late callbacks skip UI work, since each one checks view for null.
        this.view = null;
        CoreManager.getInstance().getTeamManager().removeBatchStatusListener(this);
    }

    /**
     * Package-private so other code in the package can reuse the binder order.
     */
    Comparator<UserBinder> binderComparator = (binder1, binder2) -> compareBinders(binder1, binder2);
    private Comparator<BizGroupMember> memberComparator = (member1, member2) -> compareMembers(member1, member2);

    /**
     * Orders confirmed members first, then group admins, then by name ignoring case. For example,
     * a confirmed non-admin sorts before an unconfirmed admin, and "amy" before "Bob" when both
     * have the same status.
     */
    private static int compareMembers(BizGroupMember member1, BizGroupMember member2) {
        if (member1.isConfirmed() && !member2.isConfirmed()) {
            return -1;
        }

        if (!member1.isConfirmed() && member2.isConfirmed()) {
            return 1;
        }

        if (member1.isGroupAdmin() && !member2.isGroupAdmin()) {
            return -1;
        } else if (!member1.isGroupAdmin() && member2.isGroupAdmin()) {
            return 1;
        }

        String name1 = ActorNames.getNameOrEmpty(member1);
        String name2 = ActorNames.getNameOrEmpty(member2);
        return name1.compareToIgnoreCase(name2);
    }

    /**
     * Where last-feed timestamps decide, Long.compare takes the arguments in reverse so newer
     * binders come first. A binder1 that is a conversation, or a relation with social type 0, goes
     * ahead once the timestamp cases have not matched. A binder1 that is neither goes after, and a
     * relation with nonzero social type goes after conversations and ahead of the rest.
     */
    private static int compareBinders(UserBinder binder1, UserBinder binder2) {
        if (binder1.isRelation() && binder1.getSocialType() != 0
                && binder2.isRelation() && binder2.getSocialType() != 0) {
            // For example, binder1 at time 200 and binder2 at time 100 gives Long.compare(100,
            // 200) = -1, so binder1, the newer one, comes first.
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        }
        if (binder1.isConversation() && (binder2.isRelation() && binder2.getSocialType() == 0
                || binder2.isConversation())) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        }
        if (binder1.isRelation() && binder1.getSocialType() == 0
                && (binder2.isRelation() && binder2.getSocialType() == 0
                || binder2.isConversation())) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        }
        if (binder1.isConversation() || binder1.isRelation() && binder1.getSocialType() == 0) {
            return -1;
        }
        if (!binder1.isConversation() && !binder1.isRelation()
                && !binder2.isConversation() && !binder2.isRelation()) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        }
        if (!binder1.isConversation() && !binder1.isRelation()) {
            return 1;
        }
        return binder2.isConversation() || binder2.isRelation() ? 1 : -1;
    }

    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");

        // Does nothing before initialize or after cleanup, because the interactor is null then.
        if (teamInteractor != null) {

            if (view != null) {
                view.showLoading();
            }

            teamInteractor.getGroupMembers(userTeam, new Callback<List<BizGroupMember>>() {
                @Override
                public void onSuccess(List<BizGroupMember> groupMembers) {
                    // Sorts the callback's list in place with compareMembers.
                    Collections.sort(groupMembers, memberComparator);

                    // list up to ten team members
                    boolean showPlaceholder = false;
                    List<BizGroupMember> shownMembers = groupMembers;
                    // With 14 members, the first 10 are shown, the placeholder flag is true and
                    // the count is 14. With exactly 10, all are shown and there is no placeholder.
                    if (!groupMembers.isEmpty() && groupMembers.size() > 10) {
                        shownMembers = groupMembers.subList(0, 10);
                        showPlaceholder = true;
                    }

                    if (view != null) {
                        view.showMembers(shownMembers, showPlaceholder, groupMembers.size());
                        // Recorded only while a view is attached. onBatchStatusChanged applies
                        // presence to these shown members.
                        teamMembers = shownMembers;
                        view.hideLoading();
                    }

                    // Presence is queried even when no view is attached.
                    queryPresence(shownMembers);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.d(TAG, "errorCode = {} message ={}", errCode, errMsg);
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void onBindersLoaded(List<UserBinder> binders) {
        // Every binder observer event reloads the team's binders through loadBinders rather than
        // using the list passed in.
        loadBinders();
    }

    @Override
    public void initialize(UserTeam userTeam) {
        this.userTeam = userTeam;
        this.teamInteractor = new BizGroupInteractorImpl();
        this.userInteractor = new UserBindersInteractorImpl();
        // After this registration, observer events from this interactor trigger loadBinders.
        this.userInteractor.addListener(this);
        this.userInteractor.listBinders(true, null);
    }

    @Override
    public void onBindersChanged(List<UserBinder> binders) {
        loadBinders();
    }

    public void loadBinders() {
        // Thrown when initialize never ran or cleanup has already run.
        if (teamInteractor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        teamInteractor.getGroupBinders(userTeam, new Callback<List<UserBinder>>() {

            @Override
            public void onSuccess(List<UserBinder> binders) {
                Log.i(TAG, "onCompleted()");
                // Sorted with compareBinders. The view then caps the display at five entries.
                Collections.sort(binders, binderComparator);
                if (view != null) {
                    view.showTeamMembers(binders);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    // The error case sends null, which the view shows as an empty list.
                    view.showTeamMembers(null);
                }
            }
        });
    }

    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        loadBinders();
    }

    @Override
    public void cleanup() {
        // Releases and nulls both interactors, so fetchTeamList becomes a no-op and loadBinders
        // throws. Removing the batch listener is left to detachView.
        if (null != teamInteractor) {
            teamInteractor.cleanup();
            this.teamInteractor = null;
        }
        if (null != userInteractor) {
            userInteractor.reset();
            this.userInteractor = null;
        }
    }

    public void queryPresence(List<BizGroupMember> members) {
        // A null or empty list skips the presence request.
        if (members != null && !members.isEmpty()) {
            CoreManager.getInstance().getTeamManager().fetchPresence(members, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        // On success, the view redraws its rows from the adapter's current data.
                        view.refreshMembers(members);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void attachView(MembersView view) {
        // initialize must run first, or loadBinders throws. view is stored before the loads start
        // so their callbacks can reach it. showCover receives the team from initialize, which may
        // be null.
        this.view = view;
        if (view != null) {
            view.showCover(userTeam);
        }
        fetchTeamList();
        loadBinders();
        CoreManager.getInstance().getTeamManager().addBatchStatusListener(this);
    }

    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> statusList) {
        // For each status, the first shown member with the same userId gets its rank set to that
        // status. Statuses for members not shown are ignored, and the view is redrawn whether or
        // not anything matched.
        if (teamMembers != null && !teamMembers.isEmpty()) {
            for (PresenceInteractor.PresenceData presenceData : statusList) {
                for (User2 contact : teamMembers) {
                    if (presenceData.userId.equals(contact.getUserId())) {
                        contact.setRank(presenceData.status);
                        break;
                    }
                }
            }
        }

        if (view != null) {
            view.refreshMembers(null);
        }
    }
}
