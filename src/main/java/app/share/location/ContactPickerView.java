/*
 * Receives the entries the picker presenter loads for display.
 */
package app.share.location;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.SignInfo;

import java.util.List;

public interface ContactPickerView extends BaseView {
    void setListItems(List<SignInfo> items);
}
