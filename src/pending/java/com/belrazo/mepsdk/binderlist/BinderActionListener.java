package com.belrazo.mepsdk.binderlist;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.mepsdk.dashboard.DashboardView;

/**
 * Presenter for a DashboardView. It handles binder selection, actions, deletion and opening, plus
 * progress, retry, cancel and empty-state events.
 */
public interface BinderActionListener extends Presenter<DashboardView, Void> {
    void showEmptyState();

    void onBinderSelected(UserBinder userBinder);

    void onBinderAction(UserBinder userBinder, UserRelation userRelation);

    void refresh();

    void dismiss();

    void onBinderDeleted(UserBinder binder);

    void showProgress();

    void onRetry();

    void onCancel();

    void onBinderOpened(UserBinder binder);
}
