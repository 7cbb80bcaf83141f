package app.todo2;

import app.feed2.FeedView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Task;

import java.util.List;

public interface TodoView extends FeedView {
    void onAssigneeChanged();

    void onCopyMoveCompleted();

    void onFlowStepAdded();

    void onFlowStepEdited();

    void onRegularObjectEdited();

    void onTodoChanged();

    void onTodoCopied();

    void refreshAttachments();

    void showAttachments(List<BinderEntity> list);

    void showCopyOrMove(boolean isMoveMode);

    /**
     * The presenter passes the task's own reminder time here.
     */
    void showDueDate(long dueDate);

    void showTodoObject(Task task);

    void updateCompletion(boolean isCompleted);
}
