package com.belrazo.mepsdk.binderlist;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.mepsdk.dashboard.DashboardView;

/**
 * Presenter for a DashboardView, under the names the dashboard screen calls: joining, starting
 * (viewMeet) and calling from a binder, audio calls to a relation, leaving the ongoing meets,
 * retrying transactions, and the resume/pause and subscribe/unsubscribe pairs.
 */
public interface BinderActionListener extends Presenter<DashboardView, Void> {
    void subscribe();

    void joinMeet(UserBinder userBinder);

    void startAudioCall(UserBinder userBinder, UserRelation userRelation);

    void onViewResumed();

    void retryTransactions();

    void viewMeet(UserBinder binder);

    void unsubscribe();

    void leave();

    void onViewPaused();

    void startCall(UserBinder binder);
}
