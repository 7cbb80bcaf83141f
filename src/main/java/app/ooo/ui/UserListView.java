/*
 * View contract that receives the list of user binders to display.
 */
package app.ooo.ui;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface UserListView extends BaseView {
    void showUsers(List<UserBinder> users);
}
