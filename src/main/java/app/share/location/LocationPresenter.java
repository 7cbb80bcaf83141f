/*
 * Share-screen presenter, initialized with the saved selection pair, that builds dial strings.
 */
package app.share.location;

import app.ui.Presenter;

public interface LocationPresenter extends Presenter<LocationView,String[]> {
    void shareLocation(String number);
}
