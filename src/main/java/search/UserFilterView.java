/*
 * View that receives the current list of users chosen for the user filter.
 */
package search;

import app.ui.BaseView;

import com.belrazo.mepsdk.contact2.ContactInfo;

import java.util.List;

public interface UserFilterView extends BaseView {
    void showSelectedUsers(List<ContactInfo> users);
}
