package com.belrazo.mepsdk.binderlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BinderTemplate;

import java.util.List;

/**
 * Receives channel template changes. RelationPresenter passes null to showUpdatedRelations when it
 * reports a binder change.
 */
public interface RelationView extends BaseView {

    void showAddedRelations(List<BinderTemplate> relations);

    void showRemovedRelations(List<BinderTemplate> relations);

    void showLoadedRelations(List<BinderTemplate> relations);

    void showUpdatedRelations(List<BinderTemplate> relations);
}
