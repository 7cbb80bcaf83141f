package app.todo2;

import android.text.TextUtils;

import app.feed.model.ActionResult;
import app.feed2.BinderPresenter;
import app.livechat.MEPChatFeed;
import app.livechat.MEPClientDelegate;
import richtext.EmojiReplacer;

import draft.ChatMessageDraft;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.ViewTokenInteractor;
import com.belrazo.binder.ui.meet.ModelHolder;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.thirdparty.ThirdPartyCallback;

public class TodoDetailPresenter extends BinderPresenter<TodoView, Task> implements BinderInteractor3.BinderListener {
    static final String TAG = "c";
    /**
     * Null until initTodoInteractor runs; on each refresh the old instance is released and
     * replaced.
     */
    BinderInteractor3 todoInteractor;
    boolean moveMode;
    private boolean fromMyTodoList = false;
    private BinderEntity binder;
    private Task todoObject;

    /**
     * A workflow-step task is handed over with transferTodo by user id, with an empty first name.
     * Any other task gets the current user's settings as the new assignee through setAssignee.
     * Either path passes the caller's callback through.
     */
    private void reassignToMyself(Callback<Void> callback) {
        Log.i(TAG, "reassignActionToMyself");
        if (this.baseObject.getWorkflowStep() != null) {
            assignToUserId(MyProfileInteractorImpl.getInstance().getSettings().getUserId(), "", callback);
        } else {
            assignToUser(MyProfileInteractorImpl.getInstance().getSettings(), callback);
        }
    }

    /**
     * Runs two reads in order on a new ViewTokenInteractor: the binder first, then, only after
     * that succeeds, the task whose sequence matches baseObject. Each result is stored for
     * getBinder and getTodoObject, and the task's references are shown as attachments. A failure
     * at either step is only logged.
     */
    public void loadBinder(final String binderId) {
        final ViewTokenInteractor interactor = new ViewTokenInteractor();
        interactor.init(binderId);
        interactor.readBinder(null, new Callback<BinderEntity>() {
            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TodoDetailPresenter.TAG, "readBinder errorCode={}, message={}", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(BinderEntity binderEntity) {
                TodoDetailPresenter.this.binder = binderEntity;
                interactor.findTodoObject(TodoDetailPresenter.this.baseObject.getSequence(), new Callback<Task>() {
                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TodoDetailPresenter.TAG, "findTodoObject errorCode={}, message={}", errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(Task todoObject) {
                        TodoDetailPresenter.this.todoObject = todoObject;
                        if (todoObject != null) {
                            List<BinderEntity> attachments = todoObject.getTodoReferences();
                            if (TodoDetailPresenter.this.view != null) {
                                TodoDetailPresenter.this.view.showAttachments(attachments);
                            }
                        }
                    }
                });
            }
        });
    }

    private void initTodoInteractor() {
        // Without a task there is nothing to bind, so the current interactor is kept unchanged.
        if (this.baseObject == null) {
            Log.w(TAG, "initTodoInteractor: no base object!");
            return;
        }
        if (this.todoInteractor != null) {
            this.todoInteractor.release();
        }
        this.todoInteractor = createTodoInteractor();
        this.todoInteractor.bindTodo(this.baseObject, this);
        this.todoInteractor.setMessageSender(MEPClientDelegate.getChatContentHandler());
        ThirdPartyCallback liveChatListener = MEPClientDelegate.getThirdPartyCallback();
        // When a third-party callback exists, queued comments go to it as a chat feed built from
        // the draft content plus the attachable. Without one the queue is set to null.
        if (liveChatListener != null) {
            this.todoInteractor.setCommentQueue((messageDraft, attachable) -> openMeetChat(liveChatListener, messageDraft, attachable));
        } else {
            this.todoInteractor.setCommentQueue(null);
        }
        this.todoInteractor.subscribeReferences(null);
    }

    private static void openMeetChat(ThirdPartyCallback liveChatListener, ChatMessageDraft draft, Attachable attachable) {
        liveChatListener.onAction(null, new MEPChatFeed(draft.getContent()), new ModelHolder(attachable));
    }

    /**
     * The interactor must be rebuilt before subscribeActivities, which uses it. Workflow-step
     * tasks get no activity-feed subscription.
     */
    private void refreshTodo() {
        if (this.view != null) {
            this.view.showTodoObject(this.baseObject);
        }
        initTodoInteractor();
        if (!isWorkflowStep()) {
            subscribeActivities();
        }
    }

    private void subscribeActivities() {
        if (this.todoInteractor != null) {
            this.todoInteractor.subscribeActivities(new Callback<List<BinderFeed>>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TodoDetailPresenter.TAG, "subscribeActivities errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(List<BinderFeed> feeds) {
                    if (TodoDetailPresenter.this.view != null) {
                        TodoDetailPresenter.this.view.showFeedItems(feeds);
                    }
                }
            });
        }
    }

    /**
     * Merges documents and then pages into one reference list; a null or empty list adds nothing.
     * If both are empty, an error is logged and no request is sent. While the interactor is null,
     * nothing happens at all.
     */
    @Override
    protected void onFilesReady(List<Document2> documents, List<Page> binderPages) {
        Log.d(TAG, "createAttachments()");
        if (this.todoInteractor != null) {
            List<EntityBase> references = new ArrayList<>();
            if (!(documents == null || documents.isEmpty())) {
                references.addAll(documents);
            }
            if (!(binderPages == null || binderPages.isEmpty())) {
                references.addAll(binderPages);
            }
            if (references.isEmpty()) {
                Log.e(TAG, "Todo createAttachments refs can not be null");
            } else {
                this.todoInteractor.createReferences(references, new Callback<Void>() {
                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TodoDetailPresenter.TAG, "Todo createAttachments onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TodoDetailPresenter.TAG, "Todo createAttachments onCompleted called with: response = {}", aVoid);
                    }
                });
            }
        }
    }

    @Override
    public void sendPendingMessage(String content, long replyToId, String replyToName) {
        if (this.todoInteractor != null) {
            this.todoInteractor.createComment(null, null, null, content, replyToId, null, null, new Callback<Post>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TodoDetailPresenter.TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Post post) {
                    Log.i(TodoDetailPresenter.TAG, "Todo createComment(), completed.");
                }
            });
            if (this.view != null) {
                this.view.showShareResult(null, this.members);
            }
        }
    }

    @Override
    public void sendTextMessage(String content, List<String> tagList) {
        if (this.todoInteractor != null) {
            // Both strings start as the content; formatText then has every emoji replacement
            // applied in turn.
            String text = content;
            String formatText = content;
            if (!TextUtils.isEmpty(content)) {
                for (Map.Entry<String, String> entry : EmojiReplacer.getReplacements().entrySet()) {
                    // replaceAll reads each key as a regular expression and each value as a
                    // replacement string, so characters such as $ or \ in a value are interpreted
                    // rather than copied literally.
                    formatText = formatText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                // The original text is only sent when formatting changed it
                if (formatText.equals(content)) {
                    text = "";
                }
            }
            // Example: if no pattern matches "hello", both strings stay "hello", so text becomes
            // "" and the comment is created from ("hello", ""). If a replacement changed the text,
            // the formatted version and the original are both sent. Null or empty content is
            // passed through unchanged in both arguments.
            this.todoInteractor.createComment(formatText, text, tagList, null, 0, null, null, new Callback<Post>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TodoDetailPresenter.TAG, "Todo createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Post post) {
                    Log.i(TodoDetailPresenter.TAG, "Todo createComment(), completed.");
                }
            });
            if (this.view != null) {
                this.view.showShareResult(tagList, this.members);
            }
        }
    }

    /**
     * These three reference callbacks only log which entities changed; each one asks the view to
     * reload all its attachments.
     */
    @Override
    public void onReferencesDeleted(List<BinderEntity> binder2s) {
        Log.i(TAG, "onAttachmentsDeleted: attachments={}", binder2s);
        if (this.view != null) {
            this.view.refreshAttachments();
        }
    }

    @Override
    public void onReferencesAdded(List<BinderEntity> binder2s) {
        Log.i(TAG, "onAttachmentsCreated: attachments={}", binder2s);
        if (this.view != null) {
            this.view.refreshAttachments();
        }
    }

    @Override
    public void onReferencesUpdated(List<BinderEntity> binder2s) {
        Log.i(TAG, "onAttachmentsUpdated: attachments={}", binder2s);
        if (this.view != null) {
            this.view.refreshAttachments();
        }
    }

    /**
     * Progress is shown through the presenter, and createCallback hides it when the delete
     * finishes or fails.
     */
    public void deleteTodo() {
        Log.i(TAG, "delete");
        if (this.todoInteractor != null) {
            showProgress();
            this.todoInteractor.deleteTodo(createCallback(Void.class, TAG));
        }
    }

    public void deleteAttachment(BinderEntity binder2) {
        Log.i(TAG, "deleteTodoAttachment: attachment={}", binder2);
        if (this.view != null) {
            this.view.showProgress();
        }
        if (this.todoInteractor != null) {
            // As with deleteTodo, the callback from createCallback hides the progress on either
            // outcome.
            this.todoInteractor.removeReference(binder2, createCallback(Void.class, TAG));
        }
    }

    /**
     * Only records the mode and lets the view show the matching choice. The copy or move starts
     * later, when the code 180 event reaches processEvent.
     */
    public void setMoveMode(boolean isMoveMode) {
        Log.i(TAG, "copyOrMoveTo: isMove={}", Boolean.valueOf(isMoveMode));
        this.moveMode = isMoveMode;
        if (this.view != null) {
            this.view.showCopyOrMove(isMoveMode);
        }
    }

    @Subscribe
    public void processEvent(ActionResult event) {
        int type = event.getCode();
        switch (type) {
            case 180: {
                showProgress();
                // If the tag is not a UserBinder, this cast throws ClassCastException.
                UserBinder targetBinder = (UserBinder) event.getTag();
                Log.i(TAG, "ACTION_TODO_COPY_MOVE: targetBinder={}", targetBinder);
                if (this.todoInteractor != null) {
                    this.todoInteractor.copyTodoToUserBinder(targetBinder, new Callback<Task>() {
                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            Log.e(TodoDetailPresenter.TAG, "copyTodo: errorCode = {}, message = {}", errorCode, errorMessage);
                            TodoDetailPresenter.this.hideProgress();
                            TodoDetailPresenter.this.showError(errorMessage);
                        }

                        @Override
                        public void onSuccess(Task copiedTodo) {
                            Log.i(TodoDetailPresenter.TAG, "copyTodo: success");
                            // moveMode is read when the copy succeeds, not when the event arrived,
                            // so a setMoveMode call in between changes the outcome.
                            if (TodoDetailPresenter.this.moveMode) {
                                // A move is a copy followed by deleting the original
                                TodoDetailPresenter.this.todoInteractor.deleteTodo(new Callback<Void>() {
                                    @Override
                                    public void onError3(int errorCode, String errorMessage) {
                                        Log.e(TodoDetailPresenter.TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                                        TodoDetailPresenter.this.hideProgress();
                                        TodoDetailPresenter.this.showError(errorMessage);
                                    }

                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Log.i(TodoDetailPresenter.TAG, "onCompleted called with: response = {}", aVoid);
                                        // The forward is logged only after the delete succeeds. If
                                        // the delete fails, the copy already exists in the target
                                        // and the error is shown.
                                        PostActivityUtil.logTodoForwarded(TodoDetailPresenter.this.binderObject.getUserBinder(), targetBinder, TodoDetailPresenter.this.baseObject);
                                        TodoDetailPresenter.this.hideProgress();
                                        if (TodoDetailPresenter.this.view != null) {
                                            TodoDetailPresenter.this.view.onTodoChanged();
                                            TodoDetailPresenter.this.view.onCopyMoveCompleted();
                                        }
                                    }
                                });
                            } else {
                                PostActivityUtil.logTodoCopied(TodoDetailPresenter.this.binderObject.getUserBinder(), targetBinder, TodoDetailPresenter.this.baseObject);
                                TodoDetailPresenter.this.hideProgress();
                                if (TodoDetailPresenter.this.view != null) {
                                    TodoDetailPresenter.this.view.onTodoCopied();
                                }
                            }
                        }
                    });
                }
                break;
            }
            case 221:
                this.view.refreshAttachments();
                break;
            case 228:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_ADDED");
                this.view.onFlowStepAdded();
                break;
            case 229:
                Log.d(TAG, "processEvent: ACTION_REGULAR_OBJECT_EDITED");
                this.view.onRegularObjectEdited();
                break;
            case 230:
                Log.d(TAG, "processEvent: ACTION_FLOW_STEP_EDITED");
                this.view.onFlowStepEdited();
                break;
            default:
                break;
        }
    }

    public void onTodoError(int errorCode) {
    }

    @Override
    public void onTodoDeleted() {
    }

    @Override
    public void onTodoReloaded() {
        if (this.view != null) {
            this.view.showLoading();
            this.view.refreshAttachments();
        }
    }

    /**
     * Does nothing without an interactor or task. Otherwise it sends setAssignee only when the
     * assignee actually changes.
     */
    public void assignTo(User2 assignee) {
        Log.i(TAG, "assignTo: newAssignee={}, mBaseObject={}", assignee, this.baseObject);
        if (this.todoInteractor == null || this.baseObject == null) {
            Log.i(TAG, "assignTo: assignee is not changed!");
            return;
        }
        boolean changed;
        // Example with A as the current assignee: new A means no change, and new null means a
        // change. With no current assignee, new B is a change and new null is not.
        if ((assignee == null && this.baseObject.getAssignee() != null) || !(assignee == null || assignee.equals(this.baseObject.getAssignee()))) {
            changed = true;
        } else {
            changed = false;
        }
        Log.i(TAG, "assignTo: changed={}", Boolean.valueOf(changed));
        if (changed) {
            this.todoInteractor.setAssignee(assignee, false, true, true, new Callback<Void>() {
                @Override
                public void onSuccess(Void vd) {
                    Log.i(TodoDetailPresenter.TAG, "assignTo: success");
                    if (TodoDetailPresenter.this.view != null) {
                        TodoDetailPresenter.this.view.onAssigneeChanged();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e(TodoDetailPresenter.TAG, "assignTo: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onCompleteTodo(final boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", Boolean.valueOf(isCompleted));
        if (isCompleted && this.baseObject.getAssignee() != null && this.baseObject.getAssignee().isTeam()) {
            showProgress();
            BinderActionUtil.inviteUserToBinder(this.binderObject, MyProfileInteractorImpl.getInstance().getSettings().getUserId());
            reassignToMyself(new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    TodoDetailPresenter.this.onCompleteTodo(true);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    TodoDetailPresenter.this.hideProgress();
                    Log.e(TodoDetailPresenter.TAG, "reassignActionToMyself: errorCode={}, message={}");
                }
            });
        } else {
            // Progress is shown here only when un-completing. A completion coming through the team
            // branch already showed it there, and a direct completion shows none.
            if (!isCompleted) {
                showProgress();
            }
            if (this.todoInteractor != null) {
                this.todoInteractor.markCompleted(isCompleted, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (TodoDetailPresenter.this.view != null) {
                            TodoDetailPresenter.this.view.hideProgress();
                            TodoDetailPresenter.this.view.updateCompletion(isCompleted);
                        }
                        // On success the view is updated, then an ActionResult is posted with code
                        // 188 when completed or 189 otherwise, tagged with the task, so other
                        // EventBus subscribers learn of the change.
                        ActionResult actionResult = new ActionResult(isCompleted ? 188 : 189);
                        actionResult.setTag(TodoDetailPresenter.this.baseObject);
                        EventBus.getDefault().post(actionResult);
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TodoDetailPresenter.TAG, "completeTodo: errorCode={}, message={}");
                        if (TodoDetailPresenter.this.view != null) {
                            TodoDetailPresenter.this.view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCounterUpdated(long remindTime) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", Long.valueOf(remindTime));
        if (this.todoInteractor != null) {
            this.todoInteractor.setReminder(remindTime, true, new Callback<Void>() {
                @Override
                public void onSuccess(Void vd) {
                    Log.i(TodoDetailPresenter.TAG, "setRemindMe: success");
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e(TodoDetailPresenter.TAG, "setRemindMe: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        } else {
            Log.w(TAG, "setRemindMe: remind date is not changed!");
        }
    }

    @Override
    public void cleanup() {
        if (this.todoInteractor != null) {
            this.todoInteractor.release();
        }
        super.cleanup();
    }

    /**
     * Logs the outcome under tag and hides the progress the request showed.
     */
    private <R> Callback<R> createCallback(Class<R> type, String tag) {
        // The Class argument only fixes the type parameter R and is never read. The tag is
        // captured for both log lines.
        return new Callback<R>() {
            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(tag, "onError errorCode={}, message={}", errorCode, errorMessage);
                hideProgress();
            }

            @Override
            public void onSuccess(R result) {
                Log.d(tag, "onCompleted");
                hideProgress();
            }
        };
    }

    public void setFromMyTodoList(boolean fromMyTodoList) {
        this.fromMyTodoList = fromMyTodoList;
    }

    @Override
    public void onTodoReminderUpdated() {
        if (this.view != null) {
            this.view.showDueDate(this.baseObject.getMyReminderTime());
        }
    }

    @Override
    public void onCounterChanged(long dueTime) {
        if (this.todoInteractor != null) {
            this.todoInteractor.setDueDate(dueTime, new Callback<Void>() {
                @Override
                public void onSuccess(Void vd) {
                    TodoDetailPresenter.this.hideProgress();
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    Log.e(TodoDetailPresenter.TAG, "setDueDate errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onTodoUpdated() {
        if (this.view != null) {
            this.view.onTodoChanged();
        }
    }

    /**
     * Null until loadBinder has read the binder.
     */
    public BinderEntity getBinder() {
        return this.binder;
    }

    /**
     * Null until loadBinder has found the task, and null again if that lookup returned none.
     */
    public Task getTodoObject() {
        return this.todoObject;
    }

    @Override
    public void onOfflineChanged(boolean isFromAutoRetry) {
        super.onOfflineChanged(isFromAutoRetry);
        Log.d(TAG, "onBinderLoadSuccess(), mIsFromMytodoList={}", Boolean.valueOf(this.fromMyTodoList));
        if (this.fromMyTodoList) {
            TodoInteractor interactor = new TodoListInteractorImpl();
            BinderEntity binder = new BinderEntity();
            binder.setObjectId(this.baseObject.getBinderId());
            interactor.init(binder, null);
            interactor.retrieveAllTodoList2(new Callback<List<BaseTask>>() {
                @Override
                public void onSuccess(List<BaseTask> response) {
                    Log.i(TodoDetailPresenter.TAG, "onCompleted called with: response = {}", response);
                    for (BaseTask todo : response) {
                        // Entries that are not Task are skipped even when their sequence matches.
                        // The first match replaces baseObject, triggers the refresh and ends the
                        // loop, so later entries with the same sequence are ignored. With no
                        // match, only an error is logged and the screen is not refreshed.
                        if ((todo instanceof Task) && todo.getSequence() == TodoDetailPresenter.this.baseObject.getSequence()) {
                            TodoDetailPresenter.this.baseObject = (Task) todo;
                            TodoDetailPresenter.this.refreshTodo();
                            if (TodoDetailPresenter.this.view != null) {
                                TodoDetailPresenter.this.view.showLoading();
                            }
                            return;
                        }
                    }
                    Log.e(TodoDetailPresenter.TAG, "Can't find the real BinderTodo");
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TodoDetailPresenter.TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                }
            });
        } else {
            refreshTodo();
        }
    }

    @Override
    public void attachView(TodoView todoView) {
        super.attachView(todoView);
    }

    /**
     * Applies the same emoji formatting and original-text rule as sendTextMessage to the comment
     * behind binderFeed. A null feed does nothing, and the result is only logged.
     */
    public void updateComment(BinderFeed binderFeed, String content, List<String> tagList) {
        if (binderFeed != null) {
            String text = content;
            String formatText = content;
            if (!TextUtils.isEmpty(content)) {
                for (Map.Entry<String, String> entry : EmojiReplacer.getReplacements().entrySet()) {
                    formatText = formatText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                // The original text is only sent when formatting changed it
                if (formatText.equals(content)) {
                    text = "";
                }
            }
            this.todoInteractor.updateComment(binderFeed.getTodoComment(), formatText, text, tagList, null, null, new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TodoDetailPresenter.TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TodoDetailPresenter.TAG, "Todo updateTodoComment(), completed.");
                }
            });
        }
    }

    public void deleteComment3(BinderFeed binderFeed) {
        // Deletes the comment behind binderFeed. A null feed does nothing, and the outcome is only
        // logged.
        if (binderFeed != null) {
            this.todoInteractor.deleteComment(binderFeed.getTodoComment(), new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TodoDetailPresenter.TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TodoDetailPresenter.TAG, "Todo deleteComment(), completed.");
                }
            });
        }
    }

    private void assignToUser(User2 assignee, Callback<Void> callback) {
        Log.i(TAG, "assignToUser: newAssignee={}, mBaseObject={}", assignee, this.baseObject);
        // With no interactor or task, the call is skipped and the passed callback is never
        // invoked.
        if (this.todoInteractor != null && this.baseObject != null) {
            this.todoInteractor.setAssignee(assignee, true, true, false, callback);
        }
    }

    public void assignToUserId(String userId, String firstName, Callback<Void> callback) {
        // Passes the user id and first name straight to transferTodo with the caller's callback.
        this.todoInteractor.transferTodo(userId, firstName, callback);
    }

    /**
     * initTodoInteractor gets its interactor from this factory. Because it is package-private and
     * not final, a subclass in the package can override it to supply a different interactor.
     */
    BinderInteractor3 createTodoInteractor() {
        return new TodoProfileInteractor();
    }
}
