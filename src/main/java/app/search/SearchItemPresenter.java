/*
 * Search presenter that is told which UserRelation the user picked.
 */
package app.search;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserRelation;

public interface SearchItemPresenter extends Presenter<SearchContract, PositionListener> {
    void onItemSelected(UserRelation entry);
}
