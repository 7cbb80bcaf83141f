package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Task;

import java.util.List;

/**
 * The interaction between the app's data model and their backend service for managing todos.
 *
 *
 */
public interface TodoInteractor {

    /**
     * Subscribes for the todos of the given binder.
     *
     * @param binder   The BinderEntity instance whose todos we want to get.
     * @param todosListener The callback of todos updates.
     */
    void init(BinderEntity binder, TodoInteractor.TodoListener todosListener);

    /**
     * Fetches the todos.
     *
     * @param callback The callback with the action items list.
     */
    void subscribeTodoList(Callback<List<BaseTask>> callback);

    /**
     * Fetches the assigned todos.
     *
     * @param callback The callback with the action items list.
     */
    void retrieveAllTodoList2(Callback<List<BaseTask>> callback);

    /**
     * Takes no arguments, so it applies to whatever this instance set up through subscribeTodos or
     * the load calls.
     */
    void unsubscribeTodoList();

    /** The teardown name the presenters call; hands on to unsubscribeTodoList(). */
    default void cleanup() {
        unsubscribeTodoList();
    }

    /**
     * Changes arrive in batches, with adds, changes and removals reported through separate
     * methods.
     */
    interface TodoListener {
        /**
         * Tells the callback listener that todos are added into the binder.
         *
         * @param todos The todos that are created in the binder.
         */
        void onTodosAdded(List<BaseTask> todos);

        /**
         * Tells the callback listener that todos are changed in the binder.
         *
         * @param todos The todos that are changed in the binder.
         */
        void onTodosUpdated(List<BaseTask> todos);

        /**
         * Tells the callback listener that todos are removed from the binder.
         *
         * @param todos The todos that are removed from the binder.
         */
        void onTodosDeleted(List<BaseTask> todos);
    }

    /**
     * Creates a new todo.
     *
     * @param todoName           Name of the todo.
     * @param todoId             ID of the todo.
     * @param callback           The callback with the created todo.
     */
    void createTodo(String todoName, String todoId, List<String> mentionedUserIds, int editableEditorType, int completableType, boolean allowIndividualDrawing, Callback<Task> callback);

    /**
     * Takes the same arguments as createTodo except allowIndividualDrawing.
     */
    void createTodoOnline(String todoName, String todoId, List<String> mentionedUserIds, int editableEditorType, int completableType, Callback<Task> callback);
}
