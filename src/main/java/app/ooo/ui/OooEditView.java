/*
 * Presenter contract for a UserListView that receives a loaded entity.
 */
package app.ooo.ui;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.EntityBase;

public interface OooEditView extends Presenter<UserListView, Void> {
    void onMessageReady(EntityBase message);
}
