/*
 * Defines the view side of the call presenter, adding dismissal to BaseView.
 */
package app.call3;

import app.ui.BaseView;

public interface CallView extends BaseView {

    /**
     * Dismiss window/dialog
     */
    void dismiss();
}
