/*
 * Binder screen contract: shows a binder's detail or a user binder and reports whether it is
 * editing.
 */
package app.binder;

import app.listener.EntityListener;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;

public interface BinderActions extends EntityListener {
    void showBinderDetail(BinderEntity binderEntity);

    void showUserBinder(UserBinder userBinder);

    boolean isEditing();
}
