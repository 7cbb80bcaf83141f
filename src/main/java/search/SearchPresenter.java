/*
 * Presenter contract for the search filter screen, attached to a UserFilterView.
 */
package search;

import app.ui.Presenter;

public interface SearchPresenter extends Presenter<UserFilterView, Void> {

}
