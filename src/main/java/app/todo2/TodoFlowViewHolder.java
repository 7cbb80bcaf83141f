/*
 * Renders one Task as a workflow or to-do card in a feed and keeps its action area in step with a
 * small tap, undo and auto-hide cycle. The private constructor looks up the card's views and reads
 * the preview view type from the bundle, defaulting to 102. bind() runs the base bind and then
 * bindTodo, which sets the title, note, action area, status text, due date, references and
 * reminder, and finally resolveAssignee. resolveAssignee picks the assignee's display name by view
 * type and hands it to bindAssignee, which inflates a single row into previewContainer. Tapping
 * the action button sets processing. showUndo sets hidePending and posts message 101, which
 * hideHandler handles 3000 ms later, and the next bindTodo clears whichever flag is still set.
 */
package app.todo2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.ApplicationDelegate;
import app.chat.TransactionItemHelper;
import app.feed2.BaseFeedViewHolder;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import richtext.ItemEntry;

import binder.steps.StepRowViews;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.WorkflowRole;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.action.ActionAttachmentUtils;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import theme.ThemeColors;

import java.util.List;
import java.util.Map;

/**
 * Feed view holder whose model is a Task; it shares model, context, listener, viewType,
 * permissionSet and visible with BaseFeedViewHolder and reads them throughout its binding and
 * permission checks.
 */
public class TodoFlowViewHolder extends BaseFeedViewHolder<Task> {
    private ImageView avatarView;
    private TextView statusView;
    private TextView titleView;
    private FlexibleRichTextView noteView;
    private TextView deadlineView;
    private Space bottomSpace;
    private TextView roleLabel;
    private TextView dueDateView;
    private ViewGroup rolesContainer;
    private LinearLayout membersLayout;
    private Button actionButton;
    private View actionContainer;
    private ProcessingView processingView;
    private TextView undoText;
    private LinearLayout previewContainer;
    private TextView statusText;

    /**
     * True from an action-button tap until showUndo or a rebind clears it; while it is set,
     * bindTodo shows the spinner instead of the button.
     */
    private boolean processing = false;
    /**
     * Set by showUndo while the undo notice is up, and cleared either by hideHandler when the
     * delayed message arrives or by the next bindTodo, which also drops that message.
     */
    private boolean hidePending = false;
    /**
     * Reset at the start of each bindTodo, set by the branches that show actions and by setDueDate
     * when a reminder shows; it decides whether bottomSpace is visible.
     */
    private boolean hasActions = false;
    /**
     * Constructor bundle; resolveAssignee unwraps parcelled role maps from it for view types 100
     * and 101.
     */
    private Bundle arguments;

    /**
     * Public entry point; it always passes false for readOnOrPlainCard to the private constructor.
     */
    public TodoFlowViewHolder(Context context, View view, BaseFeedViewHolder.FeedItemListener listener, Bundle bundle) {
        this(context, view, listener, false, bundle);
    }

    /**
     * setMembers calls this once per reference, and the helper adds that reference's first
     * attachment to membersLayout.
     */
    private void addMemberView(BinderEntity binder) {
        ActionAttachmentUtils.showFirstAttachment(binder, this.context, this.membersLayout, this.listener);
    }

    /**
     * Hides dueDateView when the due date is zero or negative. A mock task shows a duration phrase
     * in the secondary colour, and view type 102 uses its own step string. A real task shows a
     * relative label that is coloured overdue when it is not completed and the due date is today
     * or already past, and secondary otherwise.
     */
    private void updateDueDate(final Task task) {
        long dueDate = task.getDueDate();
        // Read once so that every comparison in this pass uses the same instant.
        final long currentTimeMillis = System.currentTimeMillis();
        View view = this.dueDateView;
        if (view != null) {
            view.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
            if (dueDate > 0) {
                if (this.model.isMock()) {
                    this.dueDateView.setTextColor(ThemeColors.resolveColor(this.dueDateView, ColorIds.text_secondary));
                    if (this.viewType == 102) {
                        // For mock tasks the due date value is passed to formatDuration rather
                        // than to a relative-date formatter, so it is shown as a span of time.
                        this.dueDateView.setText(this.context.getResources().getString(StringRes.step_preview_due_in, DateFormatter.formatDuration(this.context, dueDate)));
                    } else {
                        this.dueDateView.setText(this.context.getResources().getString(StringRes.preview_due_in, DateFormatter.formatDuration(this.context, dueDate)));
                    }
                } else {
                    this.dueDateView.setText(DateFormatter.formatRelativeLabel(this.context, dueDate, task.isCompleted()));
                    if (!task.isCompleted()) {
                        // The today check comes first, so a task due later today gets the overdue
                        // colour just as one due yesterday does; a task due tomorrow falls through
                        // to the secondary colour.
                        if (DateFormatter.isToday(dueDate)) {
                            this.dueDateView.setTextColor(ContextCompat.getColor(this.context, ColorRes.overdue));
                        } else if (dueDate < currentTimeMillis) {
                            this.dueDateView.setTextColor(ContextCompat.getColor(this.context, ColorRes.overdue));
                        } else {
                            this.dueDateView.setTextColor(ThemeColors.resolveColor(this.dueDateView, ColorIds.text_secondary));
                        }
                    } else {
                        this.dueDateView.setTextColor(ThemeColors.resolveColor(this.dueDateView, ColorIds.text_secondary));
                    }
                }
            }
        }
    }

    /**
     * Only wired up for board-member-type BoardUser assignees in bindAssignee, which is what makes
     * the cast hold; it opens the member list of that user's group.
     */
    private void openTeamMemberList(EntityBase entity, View view) {
        UserTeam group = ((BoardUser) entity).getUserGroup();
        this.context.startActivity(TeamMemberListActivity.newIntent(this.context, group));
    }

    /**
     * Opens the member list for a team assignee; bindAssignee attaches it to the members button of
     * UserTeam rows.
     */
    private void openMemberList(final UserTeam team, View view) {
        this.context.startActivity(TeamMemberListActivity.newIntent(this.context, team));
    }

    /**
     * Acts only on item 2022, the single item showPopupMenu adds. A workflow-restricted user gets
     * onMoreClicked and anyone else gets onRetry. It returns true for every item, so every click
     * counts as handled.
     */
    private boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == 2022) {
            if (isWorkflowRestricted()) {
                if (this.listener != null) {
                    this.listener.onMoreClicked();
                }
            } else if (this.listener != null) {
                this.listener.onRetry();
            }
        }
        return true;
    }

    /**
     * Passes a long press on the note up to the card's root view so that the card's own long-press
     * handling runs, and always reports the event as consumed.
     */
    private static boolean forwardLongClick(View view, View clickedView) {
        if (view != null) {
            view.performLongClick();
        }
        return true;
    }

    /**
     * Checks run in order: a completed task gets no actions; a task without a workflow step gets
     * none if canClaim holds; a step whose assignee is present but not assignable gets none;
     * otherwise actions show unless the member role is 30. bindTodo calls this up to three times
     * per bind.
     */
    private boolean canShowActions() {
        if (this.model.isCompleted()) {
            return false;
        } else if (this.model.getWorkflowStep() == null && this.canClaim()) {
            return false;
        } else if (this.model.getWorkflowStep() != null && this.model.getAssignee() != null && !StepRowViews.isAssignable(this.model.getAssignee())) {
            return false;
        } else {
            return this.getMemberRole() != 30;
        }
    }

    /**
     * Builds a one-item menu anchored to the row's more button and sends the selection to
     * onMenuItemClick.
     */
    private void showPopupMenu(ImageView imageView, View view) {
        PopupMenu popupMenu = new PopupMenu(this.context, imageView);
        popupMenu.getMenu().add(0, 2022, 0, StringRes.assignee_menu_action);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return TodoFlowViewHolder.this.onMenuItemClick(menuItem);
            }
        });
        popupMenu.show();
    }

    /**
     * Rebuilds the single assignee row. It picks the enabled or disabled layout, sets the cover
     * and its icons by entity type, shows the more button only when assignable, chooses one tag by
     * priority, lets a status line replace that tag for teams and inactive users, and dims the row
     * last. When roleLabel is true, assigneeName is a workflow role label rather than a person's
     * name.
     */
    protected void bindAssignee(EntityBase entityBase, String assigneeName, boolean roleLabel) {
        // Cleared first so that repeated binds replace the row instead of stacking a new one under
        // it.
        this.previewContainer.removeAllViews();
        boolean enabled = true;
        // Stays set unless the assignee turns out to be an active, enabled contact below
        boolean disabled = true;
        WorkflowStep currentStep = this.model.getWorkflowStep();
        // A workflow step with status 50 is the case bindTodo and the tag below label step_open.
        boolean isOpen = (currentStep != null && currentStep.getStatus() == 50);
        View assigneeView = null;
        // The enabled layout needs every one of these: not completed, not mock, member role other
        // than 30, and step not open. Any one of them failing picks the disabled layout.
        if (!this.model.isCompleted() && !this.model.isMock() && this.getMemberRole() != 30 && !isOpen) {
            enabled = true;
            // Inflated without a parent, so any layout params on the XML root are dropped and
            // addView gives the row default params.
            assigneeView = LayoutInflater.from(this.context).inflate(LayoutRes.todo_assignee_item, null, false);
        } else {
            assigneeView = LayoutInflater.from(this.context).inflate(LayoutRes.todo_assignee_item_disabled, null, false);
            enabled = false;
        }
        this.previewContainer.addView(assigneeView);
        View progress = assigneeView.findViewById(ViewIds.assignee_progress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        MXCoverView mxCoverView = assigneeView.findViewById(ViewIds.assignee_cover);
        // Provisional alpha; the final alpha step at the end of the method overwrites it.
        mxCoverView.setAlpha(enabled ? 1.0f : 0.6f);
        TextView nameView = assigneeView.findViewById(ViewIds.assignee_name);
        TextView tvYouView = assigneeView.findViewById(ViewIds.assignee_you);
        TextView assigneeTagView = assigneeView.findViewById(ViewIds.assignee_tag);
        TextView assigneeStatusView = assigneeView.findViewById(ViewIds.assignee_status);
        ImageView moreButton = assigneeView.findViewById(ViewIds.assignee_more);
        ImageView restrictedIcon = assigneeView.findViewById(ViewIds.assignee_restricted);
        ImageView membersButton = assigneeView.findViewById(ViewIds.assignee_members);
        nameView.setText(assigneeName);
        mxCoverView.setVisibility(View.VISIBLE);
        restrictedIcon.setVisibility(View.GONE);
        membersButton.setVisibility(View.GONE);
        tvYouView.setVisibility(View.GONE);
        // Cover checks run in order: UserTeam, then board-member BoardUser, then the roleLabel
        // flag, then User2, then a blank User2. So a role label given with a BoardUser that is not
        // of board-member type gets the role-style cover, and a null entity gets the blank cover.
        if (entityBase instanceof UserTeam) {
            final UserTeam userTeam = (UserTeam) entityBase;
            CoverViews.showEntityCover(mxCoverView, userTeam);
            restrictedIcon.setVisibility(MepUiUtil.isRestrictedItem(userTeam) ? View.VISIBLE : View.GONE);
            membersButton.setVisibility(View.VISIBLE);
            membersButton.setOnClickListener(v -> {
                openMemberList(userTeam, v);
            });
        } else if (entityBase instanceof BoardUser && ((BoardUser) entityBase).isBoardMemberType()) {
            BoardUser boardUser = (BoardUser) entityBase;
            CoverViews.showItemCover(mxCoverView, boardUser);
            membersButton.setVisibility(View.VISIBLE);
            membersButton.setOnClickListener(v -> {
                openTeamMemberList(entityBase, v);
            });
            restrictedIcon.setVisibility(MepUiUtil.isRestrictedItem(boardUser.getUserGroup()) ? View.VISIBLE : View.GONE);
        } else if (roleLabel) {
            //for workflow role label
            CoverViews.showMemberCover(mxCoverView, new WorkflowRole("", assigneeName, null));
        } else if (entityBase instanceof User2) {
            User2 user2 = (User2) entityBase;
            CoverViews.showMemberAvatarOrSelf(mxCoverView, user2, false);
            tvYouView.setVisibility(user2.isMyself2() ? View.VISIBLE : View.GONE);
            restrictedIcon.setVisibility(MepUiUtil.isExternalRestricted(user2) ? View.VISIBLE : View.GONE);
        } else {
            CoverViews.showMemberAvatarOrSelf(mxCoverView, new User2(), false);
        }

        BinderEntity binder = new BinderEntity();
        binder.setObjectId(this.model.getBinderId());

        // View types 100 and 101, the two preview branches of resolveAssignee, never show the more
        // button, whatever isAssignable says.
        boolean isPreview = ((viewType == 100) || (viewType == 101));
        if (isPreview || !this.isAssignable()) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setImageResource(ResourceIdsMain.ic_more);
            moreButton.setOnClickListener(v -> {
                showPopupMenu(moreButton, v);
            });
        }
        // Falls back to 0 when the theme has no primary colour.
        int primaryColor = ThemeColors.resolveColorOrDefault(this.context, ColorIds.primary, 0);
        int tagBackgroundColor = this.context.getResources().getColor(ColorRes.tag_background);
        // The zero-member tag outranks every other tag. It applies to a board-member BoardUser
        // with a group count of 0 or a UserTeam with 0 members, and uses the quantity-0 plural:
        // acd_group_members when the group is an ACD group type, team_members otherwise.
        if ((entityBase instanceof BoardUser && ((BoardUser) entityBase).isBoardMemberType() && ((BoardUser) entityBase).getUserGroupCount() == 0) || (entityBase instanceof UserTeam && ((UserTeam) entityBase).getMembersCount() == 0)) {
            int res = PluralRes.team_members;
            if (entityBase instanceof BoardUser) {
                UserTeam userGroup = ((BoardUser) entityBase).getUserGroup();
                if (userGroup.isAcdGroupType()) {
                    res = PluralRes.acd_group_members;
                }
            } else if (entityBase instanceof UserTeam) {
                UserTeam serTeam = (UserTeam) entityBase;
                if (serTeam.isAcdGroupType()) {
                    res = PluralRes.acd_group_members;
                }
            }
            TransactionItemHelper.applyTag(assigneeTagView, this.context.getResources().getQuantityString(res, 0, 0), primaryColor, tagBackgroundColor);
        } else if (this.model.isCompleted()) {
            TransactionItemHelper.applyLightTag(assigneeTagView, this.context.getResources().getString(StringRes.completed), this.context.getResources().getColor(ColorRes.completed));
        } else if (this.getMemberRole() == 30) {
            TransactionItemHelper.applyTag(assigneeTagView, this.context.getResources().getString(StringRes.read_only), primaryColor, tagBackgroundColor);
        } else if (this.model.isMock()) {
            TransactionItemHelper.applyTag(assigneeTagView, this.context.getResources().getString(StringRes.preview), primaryColor, tagBackgroundColor);
        } else if (isOpen) {
            TransactionItemHelper.applyTag(assigneeTagView, this.context.getResources().getString(StringRes.step_open), primaryColor, tagBackgroundColor);
        } else {
            TransactionItemHelper.applyLightTag(assigneeTagView, this.context.getResources().getString(StringRes.pending), ThemeColors.resolveColor(assigneeTagView, ColorIds.tag_text));
        }
        // For an active board-member team the tag is swapped for a status line saying the team or
        // ACD group is assigned, and the name turns primary. disabled stays true, so the cover and
        // restricted icon dim and the members button is turned off.
        if ((entityBase instanceof BoardUser) && ((BoardUser) entityBase).isBoardMemberType() && ((BoardUser) entityBase).isActiveBoardMember()) {
            assigneeTagView.setVisibility(View.GONE);
            assigneeStatusView.setVisibility(View.VISIBLE);
            UserTeam userGroup = ((BoardUser) entityBase).getUserGroup();
            assigneeStatusView.setText(ApplicationDelegate.getStringById(userGroup.isAcdGroupType() ? StringRes.acd_group_assigned : StringRes.team_assigned));
            assigneeStatusView.setTextColor(ThemeColors.resolveColor(assigneeStatusView, ColorIds.primary));
            nameView.setTextColor(ThemeColors.resolveColor(assigneeStatusView, ColorIds.primary));
            disabled = true;
        } else if (entityBase instanceof User2) {
            // When a user is both disabled and deleted, the deleted text wins because it is
            // assigned second.
            if (((User2) entityBase).isDisabled() || ((User2) entityBase).isDeleted()) {
                assigneeTagView.setVisibility(View.GONE);
                assigneeStatusView.setVisibility(View.VISIBLE);
                String status = ApplicationDelegate.getStringById(StringRes.user_disabled);
                if (((User2) entityBase).isDeleted()) {
                    status = ApplicationDelegate.getStringById(StringRes.user_deleted);
                }
                assigneeStatusView.setText(status);
                assigneeStatusView.setTextColor(ThemeColors.resolveColor(assigneeStatusView, ColorIds.primary));
                nameView.setTextColor(ThemeColors.resolveColor(assigneeStatusView, ColorIds.primary));
            } else {
                assigneeTagView.setVisibility(View.VISIBLE);
                assigneeStatusView.setVisibility(View.GONE);
                disabled = false;
            }
        } else {
            assigneeTagView.setVisibility(View.VISIBLE);
            assigneeStatusView.setVisibility(View.GONE);
            disabled = false;
        }
        // Final dimming: 0.6 if the disabled layout was chosen or the assignee counts as disabled.
        // For example, an enabled layout with an active User2 gives 1.0, and an enabled layout
        // with an active board-member team gives 0.6.
        mxCoverView.setAlpha((!enabled || disabled) ? 0.6f : 1.0f);
        membersButton.setEnabled(!disabled);
        restrictedIcon.setAlpha(disabled ? 0.6f : 1.0f);
    }

    /**
     * A null or empty list hides rolesContainer and returns without clearing membersLayout.
     * Otherwise the old views are cleared and one view is added per entry, in list order.
     */
    public void setMembers(List<BinderEntity> list) {
        if (list == null || list.isEmpty()) {
            this.rolesContainer.setVisibility(View.GONE);
            return;
        }
        this.rolesContainer.setVisibility(View.VISIBLE);
        if (this.membersLayout != null) {
            this.membersLayout.removeAllViews();
        }
        for (BinderEntity binder : list) {
            addMemberView(binder);
        }
    }

    /**
     * Null tasks leave the card as it was. The action area takes the first matching case: member
     * role 30 hides everything; a mock shows a disabled button unless it is view type 102 without
     * an assignable assignee; hidePending resets the flags and rebinds; processing shows the
     * spinner; an open task shows the button per canShowActions and isActionEnabled; a completed
     * task hides the container.
     */
    public void bindTodo(Task task) {
        if (task == null) {
            return;
        }
        this.titleView.setText(task.getName());
        if (!TextUtils.isEmpty(task.getNote())) {
            this.noteView.setText(task.getNote());
            this.noteView.setVisibility(View.VISIBLE);
        } else {
            this.noteView.setVisibility(View.GONE);
        }
        this.roleLabel.setText(this.context.getString(StringRes.todo_label));
        this.avatarView.setImageResource(ResourceIdsMain.ic_todo);
        final BoardUser assignee = task.getAssignee();
        // Reset before the branches, because setDueDate further down may also turn it on.
        this.hasActions = false;
        if (this.getMemberRole() == 30) {
            this.actionContainer.setVisibility(View.GONE);
            this.actionButton.setVisibility(View.GONE);
            this.processingView.setVisibility(View.GONE);
            this.undoText.setVisibility(View.GONE);
        } else if (this.model.isMock()) {
            if (this.viewType == 102 && (assignee == null || !StepRowViews.isAssignable(assignee))) {
                this.actionContainer.setVisibility(View.GONE);
                this.actionButton.setVisibility(View.GONE);
                this.processingView.setVisibility(View.GONE);
                this.undoText.setVisibility(View.GONE);
            } else {
                this.actionContainer.setVisibility(View.VISIBLE);
                this.actionButton.setVisibility(View.VISIBLE);
                this.processingView.setVisibility(View.GONE);
                this.undoText.setVisibility(View.GONE);
                this.actionButton.setEnabled(false);
                this.hasActions = true;
            }
        } else if (this.hidePending) {
            this.processing = false;
            this.hidePending = false;
            // Removing message 101 stops the delayed hide from later blanking the action area this
            // rebind sets up. The recursive call ends after one level because hidePending is now
            // false.
            this.hideHandler.removeMessages(101);
            bindTodo(task);
        } else if (this.processing) {
            this.actionContainer.setVisibility(View.VISIBLE);
            this.processingView.setVisibility(View.VISIBLE);
            this.undoText.setVisibility(View.GONE);
            this.actionButton.setVisibility(View.GONE);
            this.hasActions = true;
        } else if (!task.isCompleted()) {
            this.actionButton.setVisibility(this.canShowActions() ? View.VISIBLE : View.GONE);
            this.actionContainer.setVisibility(this.canShowActions() ? View.VISIBLE : View.GONE);
            this.undoText.setVisibility(View.GONE);
            this.processingView.setVisibility(View.GONE);
            this.actionButton.setEnabled(this.isActionEnabled());
            if (this.canShowActions()) {
                this.hasActions = true;
            }
        } else {
            this.actionContainer.setVisibility(View.GONE);
        }
        if (this.model.isCompleted()) {
            this.statusText.setText(this.context.getString(StringRes.completed));
            this.statusText.setTextColor(this.context.getResources().getColor(ColorRes.completed));
        } else if (this.getMemberRole() == 30) {
            this.statusText.setText(this.context.getString(StringRes.read_only));
            this.statusText.setTextColor(this.context.getResources().getColor(ColorRes.read_only));
        } else if (this.model.getWorkflowStep() != null && this.model.getWorkflowStep().getStatus() == 50) {
            this.statusText.setText(this.context.getString(StringRes.step_open));
            this.statusText.setTextColor(ThemeColors.resolveColor(this.statusText, ColorIds.text_secondary));
        } else {
            this.statusText.setTextColor(ThemeColors.resolveColor(this.statusText, ColorIds.text_secondary));
            // Fixed progress text used whenever the task is not completed, not role 30 and not an
            // open step.
            this.statusText.setText("0/1");
        }
        // Order matters: setDueDate can still set hasActions, so bottomSpace must be sized after
        // it. resolveAssignee rebuilds previewContainer on every bind.
        updateDueDate(task);
        this.setMembers(task.getTodoReferences());
        this.setDueDate(task.getMyReminderTime());
        this.resolveAssignee(task.getAssignee());
        this.bottomSpace.setVisibility(this.hasActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when visible is false or there is no undo view. It shows the completed notice
     * in place of the button and spinner, and posts message 101 to fire after 3000 ms. Each call
     * posts another message and leaves any earlier ones queued.
     */
    public void showUndo(boolean visible) {
        if (this.undoText != null && visible) {
            this.hidePending = true;
            this.processing = false;
            this.actionContainer.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.GONE);
            this.processingView.setVisibility(View.GONE);
            this.undoText.setVisibility(View.VISIBLE);
            Message msg = new Message();
            msg.what = 101;
            this.hideHandler.sendMessageDelayed(msg, 3000);
        }
    }

    /**
     * A null model is never assignable. The owner test runs BinderUtil.canInitiateChat on a binder
     * built from the model's binder id and also needs the task to be open. Without a workflow step
     * the user must also not be workflow-restricted; with a step,
     * BinderActionUtil.canReassignAction must allow the owner, creator and assignee.
     */
    protected boolean isAssignable() {
        if (this.model == null) {
            return false;
        }
        boolean isOneOfOwners = false;
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(this.model.getBinderId());

        if (BinderUtil.canInitiateChat(binder) && !this.model.isCompleted()) {
            isOneOfOwners = true;
        }

        if (this.model.getWorkflowStep() == null) {
            return (isOneOfOwners && !this.isWorkflowRestricted());
        }
        return (isOneOfOwners && BinderActionUtil.canReassignAction(binder.getOwner(), this.model.getCreator(), this.model.getAssignee(), true));
    }

    /**
     * Claimable means editor type 10 (internal users only) for an internal user, or editor type
     * 20 when the assignee is absent or not assignable.
     */
    protected boolean canClaim() {
        if (this.model == null) {
            return false;
        }
        int editableEditorType = this.model.getCompletableEditorType();
        // Examples: editor type 20 with no assignee gives true; editor type 10 for a user who is
        // not internal gives false; any other editor type gives false.
        return (editableEditorType == 10 && this.permissionSet.isInternal()) || (editableEditorType == 20 && (this.model.getAssignee() == null || !StepRowViews.isAssignable(this.model.getAssignee())));
    }

    /**
     * Reads getEditableEditorType, whereas canClaim reads getCompletableEditorType; only internal
     * users with editable editor type 10 count as restricted.
     */
    protected boolean isWorkflowRestricted() {
        return this.permissionSet.isInternal() && this.model != null && this.model.getEditableEditorType() == 10;
    }

    /**
     * An invisible card always gives false. With a workflow step it gives false for mock,
     * completed or member role 30 tasks, and otherwise needs a present, assignable assignee.
     * Without a step the button is enabled exactly when the task cannot be claimed.
     */
    public boolean isActionEnabled() {
        if (!this.visible) {
            return false;
        } else if (this.model.getWorkflowStep() != null) {
            if (this.model.isMock()) {
                return false;
            } else if (this.model.isCompleted()) {
                return false;
            } else if (this.getMemberRole() == 30) {
                return false;
            } else {
                return this.model.getAssignee() != null && StepRowViews.isAssignable(this.model.getAssignee());
            }
        } else {
            return !this.canClaim();
        }
    }

    // Hides the undo notice once the delayed message arrives
    Handler hideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 101 is handled. processing is not touched here because showUndo has
            // already cleared it; the handler runs on the main looper, so these view changes
            // happen on the UI thread.
            if (msg.what == 101) {
                if (actionContainer != null) {
                    actionContainer.setVisibility(View.GONE);
                }
                if (undoText != null) {
                    undoText.setVisibility(View.GONE);
                }
                hidePending = false;
            }
        }
    };

    @Override
    public void onPostBind(View view, int type) {
    }

    @Override
    public void bind(int type) {
        if (this.highlighted && type == 0) {
            return;
        }
        super.bind(type);
        this.bindTodo(this.model);

        if (this.model != null && this.model.isMock() && this.viewType == 102 &&
                this.getMemberRole() == 10) {
            this.statusView.setVisibility(View.VISIBLE);
            if (this.model.getAssignee() != null && this.model.getAssignee().isPlaceholderId()) {
                this.statusView.setText(this.context.getString(StringRes.placeholder_assignee_hint));
            } else {
                this.statusView.setText(this.context.getString(StringRes.assignee_hint));
            }
        } else {
            this.statusView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.action_button) {
            processing = true;
            if (listener != null) {
                listener.onSetFlagged(true);
            }
            this.actionButton.setVisibility(View.GONE);
            this.processingView.setVisibility(View.VISIBLE);
        } else {
            super.onClick(view);
        }
    }

    /**
     * bindTodo passes the user's reminder time here, not the task's due date. A positive value
     * shows the formatted reminder and sets hasActions so the bottom space appears; zero or a
     * negative value hides the line.
     */
    public void setDueDate(final long dueDate) {
        if (dueDate > 0) {
            this.deadlineView.setVisibility(View.VISIBLE);
            this.deadlineView.setText(this.context.getString(StringRes.reminder_at, AndroidUtils.formatDate(dueDate)));
            this.hasActions = true;
        } else {
            this.deadlineView.setVisibility(View.GONE);
        }
    }

    /**
     * A null assignee gets the no_assignee text and the blank cover. Otherwise the user id is
     * matched by substring against map keys: for example, an id "step_reviewer_2" contains the key
     * "reviewer" and takes that key's label. View type 100 uses role labels, 101 uses assigned
     * contacts, and any other type checks the step's variable names.
     */
    protected void resolveAssignee(BoardUser assignee) {
        if (assignee != null) {
            final String assigneeName = assignee.getUserId();
            Log.d("TodoFlowViewHolder", "getAssigneeName: userId={}", assigneeName);
            // Cleared before matching, so a preview with no matching key leaves the assignee area
            // empty.
            this.previewContainer.removeAllViews();
            switch (viewType) {
                case 100: {
                    Parcelable p = arguments.getParcelable("workflow_role_labels");
                    final Map<String, String> labels = (Map<String, String>) Parcels.unwrap(p);
                    Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", labels);
                    if (labels != null) {
                        for (final String name : labels.keySet()) {
                            // The first key, in map iteration order, that the user id contains
                            // wins. If no key matches, bindAssignee is never called, and
                            // previewContainer is left empty.
                            if (!TextUtils.isEmpty(assigneeName) && assigneeName.contains(name)) {
                                Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                this.bindAssignee(assignee, labels.get(name), true);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 101: {
                    Parcelable p = arguments.getParcelable("workflow_assigned_roles");
                    final Map<String, ContactInfo> mapAssignedRoles = (Map<String, ContactInfo>) Parcels.unwrap(p);
                    Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", mapAssignedRoles);
                    if (mapAssignedRoles != null) {
                        for (final String name : mapAssignedRoles.keySet()) {
                            if (!TextUtils.isEmpty(assigneeName) && assigneeName.contains(name)) {
                                // A matching key whose ContactInfo is null does not stop the loop,
                                // so a later key may still match.
                                final ContactInfo assignedRole = mapAssignedRoles.get(name);
                                if (assignedRole != null) {
                                    final EntityBase target = (EntityBase) assignedRole.getTarget();
                                    Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                    // The row text is the user's name for a User2 target, the
                                    // group name for a UserTeam target, and empty otherwise.
                                    final String text = (target instanceof User2) ? ActorNames.getNameOrEmpty((User2) target) : ((target instanceof UserTeam) ? ((UserTeam) target).getGroupName() : "");
                                    this.bindAssignee(target, text, false);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    boolean bRole = false;
                    WorkflowStep workflowStep = this.model.getWorkflowStep();
                    if (workflowStep != null) {
                    	// bRole becomes true when the user id contains any of the step's assignee
                    	// variable names; only then does the code look up role labels instead of
                    	// the contact's name.
                    	for (String var : workflowStep.getAssigneesVarName()) {
                    		if (assigneeName.contains(var)) {
                    			bRole = true;
                    			break;
                    		}
                    	}
                    }
                    if (workflowStep == null || !bRole) {
                        this.bindAssignee(assignee, ActorNames.getNameForContact(assignee), false);
                    } else {
                        // The role labels come from the last workflow of a binder built from the
                        // model's binder id; if it has none, or no key matches, no row is bound.
                        final BinderEntity binder = new BinderEntity();
                        binder.setObjectId(this.model.getBinderId());
                        if (binder.getLastWorkflow() != null) {
                            final Map<String, String> roleLabels = binder.getLastWorkflow().getRoleLabels();
                            if (roleLabels != null) {
                                for (final String roleName : roleLabels.keySet()) {
                                    if (!TextUtils.isEmpty(assigneeName) && assigneeName.contains(roleName)) {
                                        Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                        this.bindAssignee(assignee, roleLabels.get(roleName), true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            this.bindAssignee(null, this.context.getString(StringRes.no_assignee), false);
        }
    }

    /**
     * Looks up every view by id. Only noteView is null-checked, so the others are expected in the
     * layout. When the bundle is present, viewType is read from "workflow_preview_type" and
     * defaults to 102 if the key is absent; without a bundle, viewType keeps whatever the base
     * class set.
     */
    private TodoFlowViewHolder(Context context, View view, BaseFeedViewHolder.FeedItemListener listener, boolean readOnOrPlainCard, Bundle bundle) {
        super(context, view, listener, readOnOrPlainCard);
        this.statusView = view.findViewById(ViewIds.todo_status_hint);
        this.roleLabel = view.findViewById(ViewIds.role_label);
        this.avatarView = view.findViewById(ViewIds.avatar);
        this.titleView = view.findViewById(ViewIds.title);
        this.noteView = view.findViewById(ViewIds.note);
        if (this.noteView != null) {
            this.noteView.setImgClickable(true);
            this.noteView.setTextColor(ThemeColors.resolveColor(this.noteView, ColorIds.body_text));
            // Note width is the screen width minus 32 dp; for example, a 1080 px screen at density
            // 3 gives 1080 - 96 = 984 px.
            this.noteView.setContentWidth((int) UiUtils.getScreenSize(this.context).width - UiUtils.dpToPx(context, 32.0f));
            this.noteView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {
                @Override
                public void onImageClick(ImageView imageView) {
                }

                @Override
                public void onViewClick(View clickedView) {
                }

                @Override
                public boolean onViewLongClick(View clickedView) {
                    // A long press inside the rich text goes to the card's root view, which
                    // matches the plain long-click listener set below.
                    if (view != null) {
                        view.performLongClick();
                    }
                    return true;
                }

                @Override
                public void onButtonClick(View clickedView) {
                }

                @Override
                public void onSpanClick(ItemEntry span) {
                }

            });
            this.noteView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View clickedView) {
                    return forwardLongClick(view, clickedView);
                }
            });
        }
        this.dueDateView = view.findViewById(ViewIds.due_date);
        this.rolesContainer = view.findViewById(ViewIds.roles_container);
        this.membersLayout = view.findViewById(ViewIds.members_layout);
        this.actionButton = view.findViewById(ViewIds.action_button);
        // Sends action button taps to this class's onClick, which starts the processing state.
        this.actionButton.setOnClickListener(this);
        this.undoText = view.findViewById(ViewIds.undo_text);
        this.undoText.setTextColor(this.context.getResources().getColor(ColorRes.undo_text));
        // The undo notice text is set once here to the completed string; showUndo and hideHandler
        // only change its visibility.
        this.undoText.setText(this.context.getString(StringRes.completed));
        this.undoText.setBackgroundResource(ResourceIdsMain.bg_undo);
        this.deadlineView = view.findViewById(ViewIds.deadline);
        this.actionContainer = view.findViewById(ViewIds.action_container);
        this.processingView = view.findViewById(ViewIds.processing_view);
        this.previewContainer = view.findViewById(ViewIds.preview_container);
        this.statusText = view.findViewById(ViewIds.status_text);
        this.bottomSpace = view.findViewById(ViewIds.bottom_space);
        this.arguments = bundle;
        if (this.arguments != null) {
            this.viewType = this.arguments.getInt("workflow_preview_type", 102);
        }
        Log.d("TodoFlowViewHolder", "TodoFlowViewHolder: mPreviewType={}", this.viewType);
    }
}
