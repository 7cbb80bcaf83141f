/*
 * Presenter contract pairing SrListView with UserBinder items; it declares nothing beyond
 * Presenter.
 */
package app.servicerequest;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;

public interface SrListPresenter extends Presenter<SrListView, UserBinder> {
}
