/*
 * Marker view type for the Void-result presenter contract, adding nothing to BaseView.
 */
package app.mvp;

import app.ui.BaseView;

public interface PresenterView extends BaseView {

}
