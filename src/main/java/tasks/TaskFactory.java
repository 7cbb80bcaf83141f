package tasks;

import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Task;

/** Makes the entity for a todo of the given todo_type: a flow's board item, or a plain todo. */
public final class TaskFactory {

    private TaskFactory() {
    }

    public static BaseTask create(String todoType) {
        return "flow".equals(todoType) ? new BoardItem() : new Task();
    }
}
