package com.belrazo.mepsdk.binderlist;

import app.ui.Presenter;

/**
 * Presenter contract for RelationView. It is initialized with no options (Void).
 */
public interface RelationContract extends Presenter<RelationView, Void> {

}
