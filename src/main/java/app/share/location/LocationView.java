/*
 * Callbacks the location share presenter uses to fill the screen and start dialing.
 */
package app.share.location;

import app.ui.BaseView;

public interface LocationView extends BaseView {

    void showFormattedNumber(String formattedNumber);

    void showStatus(String status);

    void showLocation(String location, String number);

    void showAddress(String address);

    void dialNumber(String number);
}
