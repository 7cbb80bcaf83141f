/*
 * View callbacks: refresh follows a deletion or reload, and updateUi follows an update to the
 * file.
 */
package signature;

import app.ui.BaseView;

public interface SignatureView extends BaseView {
    void refresh();
    void updateUi();
}
