/*
 * Shows one to-do in detail, either as a plain to-do or as a workflow step, inside the shared
 * flow-details screen. onCreate reads the to-do, step position, preview type and feed sequence
 * from the arguments and hands the to-do to the presenter. onViewCreated then builds the toolbar
 * title from those values and, for a closed flow, asks the presenter to load the binder. The
 * options menu is rebuilt from the to-do's state, and onOptionsItemSelected routes each item id to
 * the presenter, a dialog or another activity. Presenter callbacks update the header adapter, the
 * snackbars and the menu. Reassignment runs through activityLauncher, onActivityResult and
 * ContactSelectCallback.
 */
package app.todo2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.datetime.DateTimePickerHelper;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.mepsdk.util2.ToastUtil;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

import app.feed2.FlowShareFileHelper;
import app.feed.CoreManager;
import app.binder.controller.ChatController;
import app.binder.list2.ForwardBinderFragment;
import app.binder.support.SharedCache;
import app.flags.FlagManager;
import app.pdf.form.DecoratedFeed;
import app.feed2.AbsFlowDetailsFragment;

import dialog.AlertDialogBuilder;

import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ChatFeature;
import app.resources.ColorRes;
import app.res.ResourceIdsMain;
import app.resources.MepClient;

public class TodoDetailsFragment extends AbsFlowDetailsFragment<TodoDetailPresenter, Task, TodoFlowViewHolder>
        implements TodoView {
    /**
     * A value of -1 marks a plain to-do, or a position not yet resolved, and 0 is the first step.
     * It may come from the arguments in onCreate; otherwise onViewCreated asks WorkflowUtil for
     * it.
     */
    private int workflowStepPosition = -1;
    /**
     * onCreate defaults this to 102 when arguments exist. Only 102 builds an options menu and uses
     * the normal step titles; any other value gets the preview titles and no menu.
     */
    private int workflowPreviewType;

    /**
     * Created at field initialisation because result launchers must be registered before the
     * fragment reaches CREATED. Results go to onActivityResult.
     */
    private final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
        onActivityResult(result);
    });
    /**
     * Read from the arguments in onCreate, with 0 when absent, and passed to openChat by the
     * jump-to-chat item.
     */
    private long feedSequence;

    @Override
    protected void buildContextMenu(ContextMenu menu, View anchorView, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // WorkflowUtil is asked only when the arguments gave no position.
                if (workflowStepPosition == -1) {
                    workflowStepPosition = WorkflowUtil.getStepPosition(binder, entity);
                }
                // A position that is still -1 means a plain to-do, so the title is the assignee's
                // name and the subtitle is the creation time.
                if (workflowStepPosition == -1) {
                    BoardUser assignee = entity.getAssignee();
                    long createdAt = entity.getCreatedTime();
                    actionBar.setTitle(ActorNames.getNameForContact(assignee));
                    actionBar.setSubtitle(DateFormatter.formatTodayShortcut(createdAt));
                } else if (workflowPreviewType == 102) {
                    if (workflowStepPosition == 0) {
                        actionBar.setTitle(getString(StringRes.stepTitleFirst));
                    } else {
                        actionBar.setTitle(getString(StringRes.stepTitle, workflowStepPosition));
                    }
                } else {
                    if (workflowStepPosition == 0) {
                        actionBar.setTitle(getString(StringRes.previewStepTitleFirst));
                    } else {
                        actionBar.setTitle(getString(StringRes.previewStepTitle, workflowStepPosition));
                    }
                }
            }
            // The options menu is enabled only when the host is an AppCompatActivity.
            setHasOptionsMenu(true);
        }
        toolbar.setNavigationIcon(ResourceIdsMain.navBack);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        // The title and binder icon are found by child index in the toolbar. getChildAt returns
        // null for a missing index, so each listener is attached only if that child exists.
        View titleView = toolbar.getChildAt(1);
        if (null != titleView) {
            titleView.setOnClickListener(v -> {
                onTitleClick(v);
            });
        }
        View binderIconView = toolbar.getChildAt(2);
        if (null != binderIconView) {
            binderIconView.setOnClickListener(v -> {
                onBinderIconClick(v);
            });
        }
        if (null != fileSelector) {
            fileSelector.checkFileSelector();
        }

        // For a closed flow, the known to-do is bound to the header at once. The binder is then
        // loaded with the temporary view token passed in the arguments.
        if (entity != null && listAdapter != null) {
            if (isFlowClosed()) {
                listAdapter.bindTodo(this.entity);
            }
        }

        if (isFlowClosed()) {
            String etag = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.loadBinder(etag);
        }
    }

    /**
     * Workflow steps show a step label rather than a person, so tapping the title opens a profile
     * only for a plain to-do.
     */
    private void onTitleClick(View v) {
        Task todo = entity;
        if (todo != null) {
            if (workflowStepPosition != -1) {
                return;
            }
            openProfile(todo.getAssignee());
        }
    }

    private void onNavigationClick(View v) {
        dismiss();
    }

    /**
     * Does the same as onTitleClick: a workflow step ignores the tap, and a plain to-do opens the
     * assignee's profile.
     */
    private void onBinderIconClick(View v) {
        Task todo = entity;
        if (todo != null) {
            if (workflowStepPosition != -1) {
                return;
            }
            openProfile(todo.getAssignee());
        }
    }

    /**
     * Finishes the host activity when the local "action_kill_activity" broadcast arrives. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver actionKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_kill_activity");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(actionKillReceiver, filter);
        // The to-do arrives wrapped by Parceler as a BinderTodoVO and is converted with
        // toBinderTodo. If it is absent, entity keeps whatever value it already had.
        if (super.getArguments().containsKey("BinderTodoVO")) {
            BinderTodoVO vo = (BinderTodoVO) Parcels.unwrap(super.getArguments().getParcelable("BinderTodoVO"));
            this.entity = vo.toBinderTodo();
        }
        // A position passed here stops onViewCreated from computing its own.
        if (super.getArguments().containsKey("workflow_step_position")) {
            workflowStepPosition = getArguments().getInt("workflow_step_position", -1);
        }
        if (entity != null) {
            // The file helper and chat controller are set up only when a to-do was passed.
            // chatPermission stays unset if no controller is cached for this binder.
            fileSelector = new FlowShareFileHelper(this, permissionHelper, this, this, this.entity.getBinderId());
            ChatController chatController = (ChatController) SharedCache.getInstance().get(entity.getBinderId(), "ChatController");
            this.chatController = chatController;
            if (null != chatController) {
                this.chatPermission = chatController.getConfig();
            }
        }

        if (super.getArguments() != null) {
            workflowPreviewType = super.getArguments().getInt("workflow_preview_type", 102);
        }

        // getArguments() is used without a null check here, unlike the preview-type read above.
        feedSequence = getArguments().getLong("feed_sequence", 0);
        // The presenter receives the to-do, which may be null when the arguments carried none.
        presenter.setBaseObject(entity);
        if (super.getArguments().containsKey("arg_start_from_tag")) {
            // Tags 1 and 4 set the from-my-to-do-list flag. Tag 4 is also the value that
            // isStartedFromFlow checks.
            int tag = super.getArguments().getInt("arg_start_from_tag");
            presenter.setFromMyTodoList(tag == 1 || tag == 4);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only preview type 102 gets menu items; any other type leaves the menu that the
        // superclass built.
        if (workflowPreviewType != 102) {
            return;
        }

        // Records whether edit item 1030 was added, so the reminder item is not offered as well.
        boolean canEdit = false;

        // Workflow step: reopen (1029) and edit content (1034) each need both the WorkflowUtil
        // rule and an editable to-do. Jump to chat replaces remove step when the screen was opened
        // from a flow.
        if (entity.getWorkflowStep() != null) {
            if (WorkflowUtil.canReopenContent(entity) && isTodoEditable()) {
                menu.add(Menu.NONE, 1029, Menu.NONE, StringRes.reopen);
            }
            if (WorkflowUtil.canEditContent(entity) && isTodoEditable()) {
                menu.add(Menu.NONE, 1034, Menu.NONE, StringRes.edit);
            }

            if (isStartedFromFlow()) {
                menu.add(Menu.NONE, 1023, Menu.NONE, StringRes.jumpToChat);
            } else {
                if (WorkflowUtil.canRemoveStep(entity.getWorkflowStep()) && isTodoEditable()) {
                    menu.add(Menu.NONE, 1035, Menu.NONE, StringRes.removeStep);
                }
            }
        } else {
            if (workflowPreviewType == 102 && canShowPinMenu()) {
                menu.add(Menu.NONE, 1030, Menu.NONE, StringRes.edit);
                canEdit = true;
            }

            // The reminder label depends on whether a reminder is already set, meaning its time is
            // above 0. Both labels share id 1031.
            if (workflowPreviewType == 102 && canEditRemind() && !canEdit) {
                if (entity.getMyReminderTime() > 0) {
                    menu.add(Menu.NONE, 1031, Menu.NONE, StringRes.editReminder);
                } else {
                    menu.add(Menu.NONE, 1031, Menu.NONE, StringRes.addReminder);
                }
            }

            if (workflowPreviewType == 102 && entity != null && entity.isCompleted() && isTodoEditable() && !isExternalTodo()) {
                menu.add(Menu.NONE, 1029, Menu.NONE, StringRes.reopen);
            }

            // Copy-to is offered for incomplete to-dos when no binder manager exists, or when the
            // manager reports that the binder is visible in the group.
            if (CoreManager.getInstance().getBinderManager() != null ? CoreManager.getInstance().getBinderManager().isVisibleInGroup() : true) {
                if (entity != null && !entity.isCompleted()) {
                    menu.add(Menu.NONE, 1004, Menu.NONE, StringRes.copyTo);
                }
            }

            // An empty pin means the to-do is not pinned, so the item reads pin; otherwise it
            // reads unpin. Jump to chat is added only when the screen was opened from a flow.
            if (isStartedFromFlow()) {
                if (canShowCreateMenu()) {
                    menu.add(Menu.NONE, 1026, Menu.NONE, getString(TextUtils.isEmpty(entity.getPin()) ? StringRes.pin : StringRes.unpin));
                }
                menu.add(Menu.NONE, 1023, Menu.NONE, StringRes.jumpToChat);
            } else {
                if (canShowCreateMenu()) {
                    menu.add(Menu.NONE, 1026, Menu.NONE, getString(TextUtils.isEmpty(entity.getPin()) ? StringRes.pin : StringRes.unpin));
                }
            }

            // Delete is offered outside a flow when canMove allows it, and only to internal users
            // or when the editable editor type is 0. A span colours the whole title.
            if (!isStartedFromFlow() && canMove()) {
                if (MyProfileInteractorImpl.getInstance().getSettings().isInternal()
                        || (entity != null && (entity.getEditableEditorType() == 0))) {
                    final MenuItem deleteMenuItem = menu.add(Menu.NONE, 1002, Menu.NONE, StringRes.delete);
                    SpannableString ss = new SpannableString(deleteMenuItem.getTitle());
                    ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes.deleteText)), 0, ss.length(), 0);
                    deleteMenuItem.setTitle(ss);
                }
            }
        }

        // If nothing was added, the options menu is closed rather than shown empty.
        if (menu.size() == 0) {
            getActivity().closeOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // isPin is true when no pin is set, so the same item pins an unpinned to-do and unpins
            // a pinned one.
            case 1026: {
                boolean isPin = TextUtils.isEmpty(entity.getPin());
                presenter.setPin("todo", entity.getId(), isPin);
                break;
            }

            case 1031: {
                if (!entity.isCompleted()) {
                    // The picker starts at the current reminder time and hands the chosen time to
                    // onReminderPicked. Completed to-dos are ignored.
                    DateTimePickerHelper.showDateTimePicker(getContext(), this, entity.getMyReminderTime(), "REMIND_DATE_PICKER", this, remindDate -> onReminderPicked(remindDate));
                }
                break;
            }

            case 1027: {
                if (!entity.isCompleted()) {
                    showDatePicker(entity.getDueDate());
                }
                break;
            }
            case 1004: {
                clickOnCopyTo();
                break;
            }
            case 1008: {
                clickOnMove();
                break;
            }
            case 1002: {
                clickOnDelete();
                break;
            }
            case 1023:
                MepClient.openChat(entity.getBinderId(), feedSequence, null);
                break;
            // The reopen item shows a confirmation; confirming opens NewActionActivity in edit-all
            // mode.
            case 1029: {
                showDeleteDialog();
                break;
            }
            // In a closed flow, the to-do is edited directly through the step's object id.
            // Otherwise the user confirms first through showEditDialog.
            case 1034: {
                if (isFlowClosed()) {
                    Log.d("TodoDetailsFragment", "MENU_ID_EDIT_CONTENT: editing mocked to-do: {}...", this.entity);
                    startActivity(NewActionActivity.todoObjectIntent(requireContext(), entity.getWorkflowStep().getObjectId(), this.entity, false));
                } else {
                    Log.d("TodoDetailsFragment", "MENU_ID_EDIT_CONTENT: editing to-do base object...");
                    showEditDialog();
                }
                break;
            }
            case 1030: {
                showEditDialog();
                break;
            }
            case 1035: {
                confirmRemoveStep(workflowStepPosition, entity.getWorkflowStep());
                break;
            }
        }
        // Every item still reaches the superclass, and its return value is used even for ids
        // handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the start tag argument is present and equals 4.
     */
    private boolean isStartedFromFlow() {
        return super.getArguments().containsKey("arg_start_from_tag") && super.getArguments().getInt("arg_start_from_tag") == 4;
    }

    /**
     * Users of a user-type binder never get the pin item. When the binder's pin editor type is 0,
     * everyone gets it. Otherwise, and also when binder is null, only internal users get it.
     */
    public boolean canShowCreateMenu() {
        if (binder != null && binder.isTypeUser()) {
            return false;
        }

        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }
        return MyProfileInteractorImpl.getInstance().getSettings().isInternal();
    }

    @Override
    protected String getBinderId() {
        Task todo = this.entity;
        if (todo != null) {
            return todo.getBinderId();
        }
        // Without a to-do the id is the empty string rather than null.
        return "";
    }

    @Override
    protected BinderFeed getBinderFeed() {
        return entity.getBaseObjectFeed();
    }

    /**
     * Never in a closed flow. Otherwise the to-do must be incomplete or editable, and not
     * external. Example: a completed, editable, non-external to-do returns true.
     */
    private boolean canMove() {
        if (isFlowClosed()) {
            return false;
        }
        return (!entity.isCompleted() || isTodoEditable()) && !isExternalTodo();
    }

    /**
     * The comment bar follows canAddFile, except that it is always hidden for a closed flow.
     */
    @Override
    protected boolean showCommentBar() {
        if (isFlowClosed()) {
            return false;
        }
        return canAddFile();
    }

    /**
     * In onCreateOptionsMenu this gates edit item 1030: the to-do must exist, be incomplete, be
     * editable and not be external, and the flow must be open.
     */
    @Override
    protected boolean canShowPinMenu() {
        if (isFlowClosed()) {
            return false;
        }
        Task todo = entity;
        Log.d("TodoDetailsFragment", "canEdit() binderTodo={}, isCompleted={}", todo, todo != null && todo.isCompleted());
        return todo != null && !todo.isCompleted() && super.isTodoEditable() && !isExternalTodo();
    }

    /**
     * Uses the same rules as canShowPinMenu, except that external to-dos may still edit their
     * reminder.
     */
    protected boolean canEditRemind() {
        if (isFlowClosed()) {
            return false;
        }
        Task todo = entity;
        Log.d("TodoDetailsFragment", "canEditRemind() binderTodo={}, isCompleted={}", todo, todo != null && todo.isCompleted());
        return todo != null && !todo.isCompleted() && super.isTodoEditable();
    }

    /**
     * External for a user who is not internal, and only when the editable editor type is 10
     * (internal editors only).
     */
    protected boolean isExternalTodo() {
        if (!MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
            Task todo = entity;
            if (todo != null && (todo.getEditableEditorType() == 10)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy and move share the presenter's move-mode flag; false selects copy.
     */
    private void clickOnCopyTo() {
        Log.i("TodoDetailsFragment", "clickOnCopyTo");
        if (super.presenter != null) {
            super.presenter.setMoveMode(false);
        }
    }

    /**
     * The to-do is checked here and again in onDeleteConfirmed, because entity can be replaced by
     * showTodoObject while the dialog is open.
     */
    private void clickOnDelete() {
        Task todo = entity;
        if (todo == null || todo.isDeleted()) {
            Log.w("TodoDetailsFragment", "clickOnDelete: invalid to-do object!");
            return;
        }
        BinderActionUtil.showTitledConfirmAlert(
                requireContext(),
                entity.getName(),
                this::onDeleteConfirmed);
    }

    private void clickOnMove() {
        Log.i("TodoDetailsFragment", "clickOnMove");

        if (super.presenter != null) {
            super.presenter.setMoveMode(true);
        }
    }

    /**
     * Opens the reassign picker. The result arrives in onActivityResult, and
     * ContactSelectCallback calls this again to retry.
     */
    final void openTodoDetails() {
        BinderEntity binderEntity = new BinderEntity();
        binderEntity.setObjectId(entity.getBinderId());

        boolean willReset = binderEntity.isTypeUser() && entity.getWorkflowStep().getType() == 0;

        Intent intent = BinderActionUtil.createReassignIntent(requireActivity(), entity.getBinderId(), entity.getAssignee(), willReset, true, true, null);
        // When the completable editor type is 10, the picker is limited to internal users. The
        // flag goes into the primary fragment's argument bundle if the intent carries one, and
        // otherwise becomes a top-level extra.
        if (entity.getCompletableEditorType() == 10) {
            Bundle args = intent.getBundleExtra("primary_fragment_args");
            if (args != null) {
                args.putBoolean("arg_is_internal_only", true);
            } else {
                intent.putExtra("arg_is_internal_only", true);
            }
        }
        // The result comes back through activityLauncher to onActivityResult.
        activityLauncher.launch(intent);
    }

    @Override
    public void showTodoObject(Task todo) {
        this.entity = todo;
        // When no binder is known yet, one is built from the to-do's binder id, so checks that
        // read binder have an id to use.
        if (this.binder == null) {
            binder = new BinderEntity();
            binder.setObjectId(todo.getBinderId());
        }
        // The header adapter is refreshed only after createListAdapter has built it.
        if (listAdapter != null) {
            listAdapter.setModel(this.entity);
            listAdapter.bindTodo(this.entity);
            listAdapter.setVisible(isTodoEditable());
            listAdapter.setActivity(getActivity());
        }
        showEmptyState();
        refreshInputBar();
        // For an editable to-do that should open the keyboard, the input bar is shown one second
        // later through refreshAfterDelay.
        if (isTodoEditable() && showKeyboardOnOpen()) {
            handler.postDelayed(() -> {
                refreshAfterDelay();
            }, 1000);
        }
    }

    @Override
    public void onMoreClicked() {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getContext());
        dialogBuilder.setTitleRes(StringRes.moreDialogTitle)
                .setMessageRes(StringRes.moreDialogMessage)
                .setCancelable(false)
                .setNegativeButton(StringRes.ok, null);
        dialogBuilder.show();
    }

    @Override
    public void onTodoChanged() {
        Log.i("TodoDetailsFragment", "closeView");
        super.dismiss();
    }

    @Override
    public void onAssigneeChanged() {
        SnackbarUtils.showSnackbarFromResId(anchorView, StringRes.assigneeChanged, -1);
    }

    @Override
    public void onRegularObjectEdited() {
        if (anchorView != null) {
            SnackbarUtils.showSnackbarFromResId(anchorView, StringRes.objectEdited, -1);
        }
    }

    @Override
    public void onFlowStepAdded() {
        if (anchorView != null) {
            SnackbarUtils.showSnackbarFromResId(anchorView, StringRes.flowStepAdded, -1);
        }
    }

    @Override
    public void onFlowStepEdited() {
        if (anchorView != null) {
            SnackbarUtils.showSnackbarFromResId(anchorView, StringRes.flowStepUpdated, -1);
        }
    }

    /**
     * Attachment deletion is confirmed through a tagged dialog. Its arguments carry the to-do id
     * and file id, which are rebuilt into a BinderEntity for the presenter. Any other tag goes to
     * the superclass.
     */
    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String todoId = args.getString("objectId");
                String fileId = args.getString("itemId");
                BinderEntity attachment = new BinderEntity();
                attachment.setObjectId(todoId);
                attachment.setId(fileId);
                deleteAttachment(attachment);
            }
        } else {
            super.onDialogResult(dialog);
        }
    }

    @Override
    protected void sendTypedText() {
        // Sending is skipped when there is no input field.
        if (inputField == null) {
            return;
        }

        submitComment(inputField.getText().toString());
    }


    /**
     * A closed flow opens the attachments page with the binder and to-do held by the presenter,
     * and only when both are loaded. An open flow uses the fragment's own binder and to-do, with
     * different view flags.
     */
    @Override
    public void onEntityOpened(EntityBase entity) {
        if (isFlowClosed()) {
            if (presenter.getBinder() != null && presenter.getTodoObject() != null) {
                Navigator.navigateToAttachmentsPageView(getActivity(), presenter.getBinder(), presenter.getTodoObject(), entity, true, true, false, isStartedFromFlow(), false, false);
            }
        } else if (binder != null && this.entity != null) {
            Navigator.navigateToAttachmentsPageView(getActivity(), binder, this.entity, entity, true, false, false, isStartedFromFlow(), true, true);
        }
    }

    /**
     * The inflated header also becomes anchorView, which the snackbar callbacks use.
     */
    @Override
    protected TodoFlowViewHolder createListAdapter() {
        View container = LayoutInflater.from(getActivity()).inflate(LayoutRes.todoDetailsHeader, feedList, false);
        anchorView = container;
        return new TodoFlowViewHolder(getContext(), container, this, getArguments());
    }

    @Override
    public void showAttachments(List<BinderEntity> files) {
        if (listAdapter != null) {
            listAdapter.setMembers(files);
        }
    }

    @Override
    public void updateCompletion(boolean isUndo) {
        if (listAdapter != null) {
            listAdapter.showUndo(isUndo);
        }
    }

    @Override
    public void refreshAttachments() {
        Log.i("TodoDetailsFragment", "updateUI");
        if (listAdapter != null) {
            listAdapter.bindTodo(entity);
        }
    }

    /**
     * Comment menu actions: 1020 copies the comment's display name, 1013 deletes the referenced
     * file, and 1021 enters edit mode. 1022 deletes the reply, asking first only when the
     * confirm-delete flag is on.
     */
    @Override
    protected void onExtraMenuAction(MenuItem item, DecoratedFeed menuFeed) {
        if (menuFeed == null) {
            return;
        }
        Post oldMessage = menuFeed.getFeed().getTodoComment();

        switch (item.getItemId()) {
            case 1020:
                String textMessage = BinderCommentUtil.getDisplayName(oldMessage);
                ToastUtil.copyToClipboard(getActivity(), textMessage);
                break;
            case 1013:
                BinderEntity file = menuFeed.getFeed().getTodoReference();
                deleteAttachment(file);
                break;
            case 1021:
                // The reply feed, the edited comment and mode 5 are set before showEditMode, which
                // depends on them.
                replyFeed = menuFeed.getFeed();
                editingComment = oldMessage;
                this.feedMode = 5;

                showEditMode();
                break;
            case 1022:
                if (FlagManager.getInstance().isEnabled(ChatFeature.confirmDeleteReply)) {
                    confirmDeleteReply(menuFeed.getFeed());
                } else {
                    pendingDeleteFeed(menuFeed.getFeed());
                }
                break;
        }
    }

    /**
     * Deletes the comment through the presenter straight away, without a local pending state.
     */
    @Override
    protected void pendingDeleteFeed(BinderFeed feedToDelete) {
        super.presenter.deleteComment3(feedToDelete);
    }

    public void deleteAttachment(BinderEntity attachment) {
        if (presenter != null) {
            presenter.deleteAttachment(attachment);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(actionKillReceiver);
    }

    @Override
    protected TodoDetailPresenter createPresenter() {
        return new TodoDetailPresenter();
    }

    @Override
    public void showDueDate(long dueDate) {
        Log.i("TodoDetailsFragment", "setReminderDate: time={}", dueDate);
        if (listAdapter != null) {
            listAdapter.setDueDate(dueDate);
        }
        // The menu is rebuilt because its items depend on the to-do's state.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Opens the binder picker for copy or move. The current binder is listed only for a copy, and
     * the source binder id is added when a to-do is present.
     */
    @Override
    public void showCopyOrMove(boolean isMoveMode) {
        Bundle args = new Bundle();
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !isMoveMode);
        args.putBoolean("show_flow_conversation", false);

        Task todo = entity;
        if (null != todo) {
            args.putString("sourceBoardId", todo.getBinderId());
        }

        UiUtils.startFragmentActivity(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class, args);
    }

    @Override
    public void onTodoCopied() {
        Toast.makeText(getActivity(), StringRes.todoCopied, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoading() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Each refresh rebuilds the menu. A closed flow also reloads the binder, using the step's
     * temporary view token.
     */
    @Override
    public void showEmptyState() {
        Log.d("TodoDetailsFragment", "notifyBaseObjectUpdate mBaseObject = ", entity);
        super.showEmptyState();
        requireActivity().invalidateOptionsMenu();

        if (isFlowClosed()) {
            presenter.loadBinder(entity.getWorkflowStep().getTmpBoardViewToken());
        }
    }

    /**
     * The picked reminder time goes to the presenter's onCounterUpdated.
     */
    private void onReminderPicked(long remindDate) {
        if (presenter != null) {
            presenter.onCounterUpdated(remindDate);
        }
    }

    @Override
    public void onCopyMoveCompleted() {
        Toast.makeText(getActivity(), StringRes.copyMoveCompleted, Toast.LENGTH_LONG).show();
    }

    /**
     * replyFeed is cleared after sending, so the next comment is not sent as a reply to the same
     * feed.
     */
    public void submitComment(String newComment) {
        super.presenter.updateComment(replyFeed, newComment, null);
        replyFeed = null;
    }

    /**
     * Retrying relaunches the reassign picker.
     */
    @Override
    public void onRetry() {
        BinderEntity binderEntity = new BinderEntity();
        binderEntity.setObjectId(entity.getBinderId());
        openTodoDetails();
    }

    /**
     * The title and confirm labels depend on whether the binder is user-type, so binder must be
     * set. Confirming starts NewActionActivity in normal edit mode.
     */
    private void showEditDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitleRes(binder.isTypeUser() ? StringRes.editTodoTitleUser : StringRes.editTodoTitle)
                .setMessageRes(StringRes.editTodoMessage)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(binder.isTypeUser() ? StringRes.editTodoConfirmUser : StringRes.editTodoConfirm, this::onNewActionChosen)
                .show();
    }

    /**
     * This is the reopen confirmation; confirming starts NewActionActivity in edit-all mode.
     */
    private void showDeleteDialog() {
        new AlertDialogBuilder(requireActivity())
                .setTitleRes(StringRes.reopenTitle)
                .setMessageRes(StringRes.reopenMessage)
                .setPositiveButton(StringRes.reopenConfirm, this::onEditAllChosen)
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    /**
     * Deletion runs only if the to-do still exists and is not deleted when the user confirms.
     */
    private void onDeleteConfirmed(DialogInterface di, int which) {
        Task todo = entity;
        if (todo == null || todo.isDeleted()) {
            Log.w("TodoDetailsFragment", "clickOnDelete: click positive button, invalid to-do object!");
            return;
        }

        if (null != super.presenter) {
            super.presenter.deleteTodo();
        }
    }

    /**
     * A result that arrives with no to-do is dropped. Otherwise BinderActionUtil handles it, and
     * ContactSelectCallback keeps the raw result to read the picked contact.
     */
    private void onActivityResult(ActivityResult data) {
        Task todo = entity;
        if (todo == null) return;
        BinderActionUtil.handleInviteResult(data, todo.getObjectId(), new ContactSelectCallback(this, data));
    }

    private void onNewActionChosen(DialogInterface dialog, int which) {
        startNewAction(false);
    }

    private void onEditAllChosen(DialogInterface dialog, int which) {
        startNewAction(true);
    }

    /**
     * A user-type binder uses the to-do's binder id. Otherwise the binder's object id is used, or
     * the empty string when binder is null.
     */
    private void startNewAction(boolean isEditAllMode) {
        if (binder != null && binder.isTypeUser()) {
            startActivity(NewActionActivity.todoObjectIntent(requireContext(), this.getBinderId(), entity, isEditAllMode));
        } else {
            startActivity(NewActionActivity.todoObjectIntent(requireContext(), binder != null ? binder.getObjectId() : "", entity, isEditAllMode));
        }
    }

    /**
     * Runs one second after showTodoObject to reveal the input bar.
     */
    private void refreshAfterDelay() {
        setInputBarVisible(true);
    }
}
