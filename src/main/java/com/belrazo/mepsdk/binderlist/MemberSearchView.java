/*
 * Callbacks a search presenter drives on its view: change or replace the full binder list, show
 * two-part search results, and schedule a delayed search.
 */
package com.belrazo.mepsdk.binderlist;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface MemberSearchView extends BaseView {

    void addBinders(List<UserBinder> binders);

    void removeBinders(List<UserBinder> binders);

    void showBinders(List<UserBinder> binders);

    void refreshBinders(List<UserBinder> binders);

    void showSearchResults(List<UserBinder> binders, List<UserBinder> finalBinders);

    void scheduleSearch();
}
