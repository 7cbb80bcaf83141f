/*
 * Callback contract reporting that a task changed or, when delete is true, was removed.
 */
package app.listener;

import com.belrazo.binder.model.entity.BaseTask;

public interface EntityListener {

    void onEntityChanged(BaseTask task, boolean delete);

}
