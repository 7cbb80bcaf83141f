package app.todo;

import app.ui.BasePresenter;

import app.util2.StringUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddTodoPresenter extends BasePresenter<AddTodoView, UserBinder> {
    private static final String TAG = "a";
    private TodoInteractor todoInteractor;
    private BinderInteractor userInteractor;
    private BinderEntity binder;
    /**
     * Reset to zero by each addTodo and raised once for every follow-up update that is actually
     * sent.
     */
    private AtomicInteger apiCount = new AtomicInteger(0);
    private BinderInteractor3 todoUpdater;


    // Counts down one finished follow-up update; finishes the request once none are pending.
    private boolean decrementApiCount() {
        // With three updates sent, the callbacks bring the count to 2, then 1, then 0. Only the
        // call that reaches 0 finishes the request and returns true; "<= 0" also covers values
        // below zero.
        int count = apiCount.decrementAndGet();
        Log.d(TAG, "checkApiCount: count={}", count);
        if (count <= 0) {
            finishRequest();
            return true;
        } else {
            return false;
        }
    }

    private void finishRequest() {
        // Does nothing if no view is attached.
        if (view != null) {
            view.hideProgress();
            view.dismiss();
        }
    }

    private void setDueDate(long dueDate, boolean offline, Callback<Void> callback) {
        // Zero or a negative value means no due date, and no update is sent.
        if (dueDate > 0) {
            Log.d(TAG, "setDueDate: ");
            // The counter is raised before the update is started, so it already includes this
            // update when its callback runs.
            apiCount.incrementAndGet();
            todoUpdater.setDueDateWithOptions(dueDate, true, offline, callback);
        }
    }

    private void setAssignTo(User2 collaborator, boolean offline, Callback<Void> callback) {
        if (collaborator != null) {
            apiCount.incrementAndGet();
            // A team board user is first invited through the user interactor. That invite has no
            // callback and is not counted; only the assignment itself is.
            if (collaborator instanceof BoardUser && ((BoardUser) collaborator).isFromTeam()) {
                userInteractor.inviteMembers(Collections.singletonList(collaborator.getUserId()), true, true, true, null);
            }
            Log.d(TAG, "setAssignTo: ");
            todoUpdater.setAssignee(collaborator, false, false, offline, callback);
        }
    }

    private void updateDescription(String desc, boolean offline, Callback<Void> callback) {
        // A null or empty description sends nothing.
        if (!StringUtils.isNullOrEmpty(desc)) {
            Log.d(TAG, "updateDes: ");
            apiCount.incrementAndGet();
            todoUpdater.updateNote(desc, true, offline, callback);
        }
    }

    private void markFlagged(boolean flagged, boolean offline, Callback<Void> callback) {
        // Only true sends an update, so false never calls setFavorite.
        if (flagged) {
            Log.d(TAG, "markFlagged: ");
            apiCount.incrementAndGet();
            todoUpdater.setFavorite(true, offline, callback);
        }
    }

    private void setReminderMe(long reminder, boolean offline, Callback<Void> callback) {
        // Zero or a negative value means no reminder.
        if (reminder > 0) {
            Log.d(TAG, "setReminderMe: ");
            apiCount.incrementAndGet();
            todoUpdater.setReminder(reminder, offline, callback);
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Both interactors are set to null here, so addTodo needs a fresh bind before it can be
        // used again.
        if (todoInteractor != null) {
            todoInteractor.cleanup();
            todoInteractor = null;
        }
        if (userInteractor != null) {
            userInteractor.clearListeners();
            userInteractor = null;
        }
    }

    /**
     * Package-private factories, so code in the same package or a subclass can supply other
     * interactors.
     */
    TodoInteractor createTodoInteractor() {
        return new TodoListInteractorImpl();
    }

    BinderInteractor createUserInteractor() {
        return new BinderInteractorImpl();
    }

    public void addTodo(final String name, final String description, final boolean flagged,
                        final long dueDate, final User2 collaborator, final long reminder,
                        final List<String> repeatWith, int color, int repeatDays, final boolean saveToCloud,
                        final Callback<Task> callback) {
        Log.i(TAG, "addTodo called with: name = {}, offline={}", name, saveToCloud);
        showLoading();

        // Clears any count left over from an earlier call before new updates are counted.
        apiCount.set(0);

        // The description is not passed at creation. It is applied afterwards through updateNote,
        // and saveToCloud becomes the offline argument of every update.
        todoInteractor.createTodo(name, null, repeatWith, color, repeatDays,
                saveToCloud, new Callback<Task>() {
                    @Override
                    public void onSuccess(Task todo) {
                        Log.i(TAG, "onCompleted called with: response = {}" , todo);

                        todoUpdater = new TodoProfileInteractor();
                        todoUpdater.bindTodo(todo, null);
                        // The todo already exists, so a failed follow-up update still reports it as created.
                        Callback<Void> profileCallback = new Callback<Void>() {
                            @Override
                            public void onSuccess(Void var) {
                                boolean finished = decrementApiCount();
                                Log.d(TAG, "onCompleted: ret={}", finished);
                                if (finished) {
                                    if (callback != null) {
                                        callback.onSuccess(todo);
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                boolean finished = decrementApiCount();
                                Log.d(TAG, "onError: ret={}", finished);
                                if (finished) {
                                    if (callback != null) {
                                        callback.onSuccess(todo);
                                    }
                                }
                            }
                        };

                        // Each helper skips its own empty value. Only after all five have run does
                        // the count show how many callbacks are still due.
                        updateDescription(description, saveToCloud, profileCallback);
                        markFlagged(flagged, saveToCloud, profileCallback);
                        setDueDate(dueDate, saveToCloud, profileCallback);
                        setReminderMe(reminder, saveToCloud, profileCallback);
                        setAssignTo(collaborator, saveToCloud, profileCallback);
                        int count = apiCount.get();
                        Log.d(TAG, "createTodo: apiCount={}", count);
                        if (0 == count) {
                            finishRequest();
                            if (callback != null) {
                                callback.onSuccess(todo);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        // The view is not dismissed on a failed create; the error is shown and
                        // also passed to the caller.
                        hideLoading();
                        showError(errorMessage);

                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                }
        );
    }

    public void bind(BinderEntity binder) {
        this.binder = binder;

        todoInteractor = createTodoInteractor();
        todoInteractor.init(binder, null);

        userInteractor = createUserInteractor();
    }
}
