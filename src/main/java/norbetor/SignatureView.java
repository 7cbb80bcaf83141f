/*
 * View contract through which the presenter passes the image path to display, or null.
 */
package norbetor;

import app.ui.BaseView;

public interface SignatureView extends BaseView {

    public void showSignature(String filePath);

}
