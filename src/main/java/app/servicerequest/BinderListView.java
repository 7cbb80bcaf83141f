/*
 * View contract that receives one page of user binders together with the total count and the page
 * offset.
 */
package app.servicerequest;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface BinderListView extends BaseView {

    void showBinders(List<UserBinder> binders, int total, int offset);

}
