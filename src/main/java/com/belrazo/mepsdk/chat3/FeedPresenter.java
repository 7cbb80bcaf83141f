/*
 * Presenter bound to a ReadReceiptsView with a BinderEntity parameter; showFeed hands over the
 * feed to display.
 */
package com.belrazo.mepsdk.chat3;

import app.ui.Presenter;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;

public interface FeedPresenter extends Presenter<ReadReceiptsView, BinderEntity> {
    void showFeed(BinderFeed binderFeed);
}
