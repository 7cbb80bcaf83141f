/*
 * Loads a team's members, sorts them and keeps them up to date with presence status for a
 * MembersView2. attachView stores the view, starts the fetch and registers for batch presence
 * updates. detachView clears the view and unregisters. initialize must run before attachView
 * because fetching needs the interactor it creates. The sorted list from the last fetch is kept in
 * members, and batch updates write status into those objects before asking the view to redraw.
 */
package com.belrazo.mepsdk.contactlist;

import app.feed.CoreManager;
import app.feed.PresenceManager;
import app.ui.Presenter;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MemberListPresenter implements Presenter<MembersView2, UserTeam>, PresenceManager.BatchStatusListener {
    private static final String TAG = "n";

    /**
     * view is null while detached. Every callback checks it before use, because results can arrive
     * after detachView.
     */
    private MembersView2 view;
    private BizGroupMemberInteractor interactor;
    private UserTeam team;
    private List<BizGroupMember> members;
    private Comparator<BizGroupMember> comparator = (m1, m2) -> {
        return MemberListPresenter.compareMembers(m1, m2);
    };

    /**
     * Once cleanup has cleared the interactor, this returns before showing progress, so no
     * progress indicator is left showing.
     */
    private void fetchMembers() {
        Log.d(TAG, "fetchTeamList teams = {}");

        // Nothing is fetched once cleanup has cleared the interactor.
        if (interactor == null)
            return;

        if (view != null) {
            view.showProgress();
        }
        interactor.getGroupMembers(team, new Callback<List<BizGroupMember>>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "errorCode = {} message ={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onSuccess(List<BizGroupMember> members) {
                // The received list is sorted in place before it is shown, so the view and the
                // members field hold the same order.
                Collections.sort(members, comparator);
                if (view != null) {
                    view.showBizGroupMembers(members);
                    view.hideProgress();
                }
                // The list is stored even when no view is attached, so later presence batches
                // still update these members.
                MemberListPresenter.this.members = members;
            }
        });
    }

    /**
     * Orders the current user first, then group admins, then everyone else by name without regard
     * to case. For example, self "zoe", admin "Al", "bob" and "Carl" sort in exactly that order.
     * When both members are self or both are admins, the next rule decides.
     */
    private static int compareMembers(BizGroupMember m1, BizGroupMember m2) {
        if (m1.isMyself2() && !m2.isMyself2())
            return -1;

        if (!m1.isMyself2() && m2.isMyself2())
            return 1;

        if (m1.isGroupAdmin() && !m2.isGroupAdmin())
            return -1;

        if (!m1.isGroupAdmin() && m2.isGroupAdmin())
            return 1;

        String n1 = ActorNames.getNameOrEmpty(m1);
        String n2 = ActorNames.getNameOrEmpty(m2);
        return n1.compareToIgnoreCase(n2);
    }

    @Override
    public void detachView() {
        view = null;
        CoreManager.getInstance().getTeamManager().removeBatchStatusListener(this);
    }

    @Override
    public void initialize(UserTeam team) {
        this.team = team;
        interactor = new BizGroupInteractorImpl();
    }

    @Override
    public void cleanup() {
        if (null != interactor) {
            interactor.cleanup();
            interactor = null;
        }
    }

    public <T extends User2> void queryPresence(List<T> contacts) {
        // A null or empty list sends no request. On success the view is told about the same
        // contacts.
        if (contacts != null && contacts.size() > 0) {
            CoreManager.getInstance().getTeamManager().fetchPresence(contacts, new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        view.showMembers(contacts);
                    }
                }
            });
        }
    }

    @Override
    public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> presences) {
        for (PresenceInteractor.PresenceData p : presences) {
            // Before the first fetch succeeds there is nothing to update, so the method returns
            // without redrawing the view.
            if (members == null) {
                Log.d(TAG, "mShowMembers  is null");
                return;
            }
            for (User2 contact : members) {
                if (p.userId.equals(contact.getUserId())) {
                    contact.setRank(p.status);
                    break;
                }
            }
        }

        // The view is redrawn even when no entry matched, and even for an empty batch.
        if (view != null) {
            view.showMembers(null);
        }
    }

    public void attachView(MembersView2 v) {
        // The view is set before fetching so that the progress indicator can be shown.
        view = v;
        fetchMembers();
        CoreManager.getInstance().getTeamManager().addBatchStatusListener(this);
    }
}
