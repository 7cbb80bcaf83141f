/*
 * Presenter contract that pairs a FilterView with a Boolean initialize argument.
 */
package transactionfilter;

import app.ui.Presenter;

public interface FilterPresenter extends Presenter<FilterView, Boolean> {

}
