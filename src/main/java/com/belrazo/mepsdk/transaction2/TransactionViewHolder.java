/*
 * Renders one transaction (a multi-step workflow) as a feed row and turns the user's button taps
 * into step actions. The constructor looks up views that a layout may or may not have and wires
 * long presses to the row; bind() then fills the shared parts and hands off to the subclass's
 * bindContent(). bindProgress() walks the steps to count finished ones, find the first open order
 * group and the user's own step, and shows action buttons only when those line up. A tap goes
 * through handleActionClick(), which either opens the step detail screen (saving the selection
 * that retryAction() replays) or starts processing through TransactionProcessor.
 */
package com.belrazo.mepsdk.transaction2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;

import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.chat.TransactionProcessor;
import app.feed2.BaseFeedViewHolder;
import app.util.CollectionUtils;
import app.util.FileUtils2;
import richtext.ItemEntry;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import cardrender.RichTextRenderer;
import webapp.WebAppConfig;
import theme.ThemeColors;

import org.parceler.Parcels;

import java.util.List;

public abstract class TransactionViewHolder extends BaseFeedViewHolder<BinderTransaction> {
    protected LinearLayout itemsContainer;
    protected TextView amountText;
    private final FlexibleRichTextView messageView;

    protected LinearLayout stepsList;
    protected TextView titleText;
    protected TextView noteText;
    protected FlexibleRichTextView commentView;
    protected TransactionStatusView2 statusView;

    /** @NonNull */
    protected TextView statusText;
    /** @NonNull */
    protected TransactionProgressView progressView;
    /** @NonNull */
    protected LinearLayout actionsPanel;
    /** @NonNull */
    protected LinearLayout actionButtons;

    private LinearLayout linkContainer;

    protected ViewGroup contentContainer2;

    /**
     * Selection saved by openStepDetail() so retryAction() can replay the same step, action and
     * view; all three stay null until openStepDetail() has run once.
     */
    protected BinderTransaction.Step selectedStep;
    protected BinderTransaction.StepAction selectedAction;
    protected View selectedView;

    /** @NonNull */
    protected ProcessingView processingView;

    /**
     * Set to true just before performAction() from a button tap; while it is true, further taps
     * without mandatory reads return early in handleActionClick(). It is public, so code outside
     * the class can read or reset it.
     */
    public boolean actionInProgress = false;
    protected boolean pendingRefresh = false;
    protected ChatController chatController;
    protected TextView timeText;
    /**
     * Forwarded to the detail screen as "extra_is_from_transaction_overview".
     */
    protected boolean fromOverview;
    /**
     * Stored from the constructor; this class calls none of its methods itself.
     */
    protected TransactionActionListener actionListener;
    /**
     * Passed to processViaCallback() only for view type 200, so setCompletionListener() must run
     * before such an action, or null is passed.
     */
    private TransactionProcessor.ProcessListener completionListener;

    public TransactionViewHolder(
            Context ctx,
            View itemView,
            FeedItemListener listener,
            TransactionActionListener l,
            boolean fromOverview) {
        // The row starts hidden at the end of this constructor and only bind() makes it visible
        // again, so an unbound or deleted transaction never shows an empty card.
        super(ctx, itemView, listener);
        this.fromOverview = fromOverview;
        this.actionListener = l;
        contentContainer2 = itemView.findViewById(ViewIds.linked_items_container);
        //1. for binding content
        this.itemsContainer = itemView.findViewById(ViewIds.linked_items_list);
        //2.bind amount
        this.amountText = itemView.findViewById(ViewIds.tv_amount);

        //3.initialize message control
        this.messageView = itemView.findViewById(ViewIds.tv_message);
        if (messageView != null) {
            messageView.setImgClickable(true);
            messageView.setTextColor(ThemeColors.getThemeColor(messageView, ColorIds.text_primary));
            // Content width is screen width minus 32dp of margins; for example a 1080px screen at
            // density 3 gives 1080 - 96 = 984px.
            messageView.setContentWidth(
                    (int) UiUtils.getScreenSize(context).width - UiUtils.dpToPx(ctx, 32.0F));
            messageView.setOnViewClickListener(
                    new FlexibleRichTextView.OnRichTextClickListener() {
                        @Override
                        public void onButtonClick(View view) {}

                        @Override
                        public void onViewClick(View view) {}

                        // Forwards a long press on the rich text to the row, so the row's own
                        // long-click handling runs; returning true marks the event handled so the
                        // text view does nothing more with it.
                        @Override
                        public boolean onViewLongClick(View view) {
                            if (itemView != null) {
                                itemView.performLongClick();
                            }
                            return true;
                        }

                        @Override
                        public void onSpanClick(ItemEntry richSpan) {}

                        @Override
                        public void onImageClick(ImageView iv) {}
                    });
            // Plain long presses on the view itself are forwarded the same way as rich-text long
            // presses.
            messageView.setOnLongClickListener(v -> onDescriptionLongClick(itemView, v));
        }

        //4.step list
        this.stepsList = itemView.findViewById(ViewIds.steps_list);
        //5.bind title
        this.titleText = itemView.findViewById(ViewIds.tv_title);
        //5.1 bind note
        this.noteText = itemView.findViewById(ViewIds.tv_note);
        //6 bind comment view
        commentView = itemView.findViewById(ViewIds.tv_comment);
        // Set up the same way as the message view: theme text color, the same content width and
        // long presses passed on to the row.
        if (commentView != null) {
            commentView.setImgClickable(true);
            commentView.setTextColor(ThemeColors.getThemeColor(commentView, ColorIds.text_primary));
            commentView.setContentWidth(
                    (int) UiUtils.getScreenSize(context).width - UiUtils.dpToPx(ctx, 32.0F));
            commentView.setOnViewClickListener(
                    new FlexibleRichTextView.OnRichTextClickListener() {
                        @Override
                        public void onButtonClick(View view) {}

                        @Override
                        public void onViewClick(View view) {}

                        @Override
                        public boolean onViewLongClick(View view) {
                            if (itemView != null) {
                                itemView.performLongClick();
                            }
                            return true;
                        }

                        @Override
                        public void onSpanClick(ItemEntry richSpan) {}

                        @Override
                        public void onImageClick(ImageView iv) {}
                    });
            commentView.setOnLongClickListener(v -> onCommentLongClick(itemView, v));
        }

        this.statusView = itemView.findViewById(ViewIds.transaction_status);
        // Background is applied once here; bindStatus() only toggles visibility and content.
        if (statusView != null) {
            statusView.setBackgroundResource(ResourceIdsMain.bg_transaction_status);
        }
        this.statusText = itemView.findViewById(ViewIds.tv_status);
        this.progressView = itemView.findViewById(ViewIds.transaction_progress);
        this.actionsPanel = itemView.findViewById(ViewIds.actions_panel);
        this.actionButtons = itemView.findViewById(ViewIds.action_buttons);
        this.linkContainer = itemView.findViewById(ViewIds.link_container);
        this.processingView = itemView.findViewById(ViewIds.processing_view);

        // bind time text view
        this.timeText = itemView.findViewById(ViewIds.tv_time);
        itemView.setVisibility(View.GONE);
    }

    /**
     * Sends a long press on the description to the row and returns true so the event counts as
     * handled; onCommentLongClick does the same for the comment view.
     */
    private static boolean onDescriptionLongClick(View itemView, View view) {
        if (itemView != null) {
            itemView.performLongClick();
        }
        return true;
    }

    private static boolean onCommentLongClick(View itemView, View view) {
        if (itemView != null) {
            itemView.performLongClick();
        }
        return true;
    }

    /**
     * nameView comes from the base class; the name is made bold, then the creator and creation
     * time are bound through the base class's bindTime().
     */
    private void bindUserName() {
        if (nameView != null) {
            nameView.setNameTextBold(true);
        }
        bindTime(model.getCreator(), model.getCreatedTime());
    }

    /**
     * Only type 0 is handled; for any other type neither the message view nor the link container
     * is touched, so they keep whatever visibility a previous bind left.
     */
    private void bindDescription() {
        if (model.getType() == 0) {
            String cardJson = model.getCard();
            if (!TextUtils.isEmpty(cardJson)) {
                if (this.messageView != null) {
                    this.messageView.setVisibility(View.GONE);
                }
                // The link color is set on the renderer before each render; if the theme has no
                // link color, 0 is passed.
                RichTextRenderer.setLinkColor(
                        ThemeColors.getThemeColorOrDefault(this.context, ColorIds.text_link, 0));
                View cardView =
                        RichTextRenderer.render(
                                this.context,
                                cardJson,
                                true,
                                new RichTextRenderer.RenderListener() {
                                    @Override
                                    public void onViewClick(View v, String tag) {}

                                    @Override
                                    public void onImageClick(ImageView iv, String url) {}

                                    @Override
                                    public void onButtonClick(
                                            CardsDef.ButtonType buttonType, String tag) {}

                                    // A link inside the rendered card opens QuickLinkBrowser with
                                    // a WebApp whose URL is the clicked one.
                                    @Override
                                    public void onUrlLinkClick(String url) {
                                        WebApp webApp = new WebApp();
                                        webApp.setUrl(url);
                                        Intent intent =
                                                QuickLinkBrowser.newIntent(
                                                        TransactionViewHolder.this.context,
                                                        webApp);
                                        TransactionViewHolder.this.context.startActivity(intent);
                                    }
                                });
                if (this.linkContainer != null) {
                    // Cleared before adding so a recycled holder shows only the current card, not
                    // cards stacked from earlier binds.
                    this.linkContainer.removeAllViews();
                    this.linkContainer.addView(cardView);
                    this.linkContainer.setVisibility(View.VISIBLE);
                }
            } else {
                // Without card JSON the plain content text is shown and the card container is
                // hidden.
                if (this.messageView != null) {
                    this.messageView.setVisibility(View.VISIBLE);
                    this.messageView.setText(model.getContent());
                }
                if (this.linkContainer != null) {
                    this.linkContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindTitle() {
        if (titleText != null) {
            titleText.setText(model.getTitle());
        }
    }

    private void onItemClick(EntityBase entity, View view) {
        if (listener != null) {
            listener.onEntityOpened(entity);
        }
    }

    /**
     * Swaps the buttons for the spinner: the buttons are removed, not just hidden, so
     * bindActionButtons() must rebuild them to show them again.
     */
    private void showProcessing(View btn) {
        actionButtons.removeAllViews();
        actionButtons.setVisibility(View.GONE);
        processingView.setVisibility(View.VISIBLE);
        processingView.startAnimation();
    }

    /**
     * Shows the spinner, then sends the action to the shared TransactionProcessor; view type 200
     * goes through processViaCallback() with completionListener, every other type through
     * process(). The action is logged right after dispatch in both cases, not after it completes.
     */
    private void performAction(
            View v, BinderTransaction.Step step, BinderTransaction.StepAction action) {
        showProcessing(v);
        if (model.getViewType() == 200) {
            TransactionProcessor.getInstance()
                    .processViaCallback(model, step, action, completionListener);
        } else {
            TransactionProcessor.getInstance().process(model, step, action);
        }
        PostActivityUtil.logTransactionActed(model);
    }

    /**
     * Shows at most one linked file per entity: only the first reference file is used, and a null
     * entity or an empty list adds nothing to the container.
     */
    protected void addLinkedItem(BinderEntity binder, ViewGroup container, String card) {
        EntityBase mBinderObject = null;
        List<EntityBase> objects = binder != null ? binder.getReferenceFiles() : null;
        if (objects != null && !objects.isEmpty()) {
            mBinderObject = objects.get(0);
        }
        if (mBinderObject != null) {
            View view = LayoutInflater.from(context).inflate(LayoutRes.item_linked_file, null);
            container.addView(view);
            TextView name = view.findViewById(ViewIds.tv_file_name);
            ImageView thumbnail = view.findViewById(ViewIds.iv_file_thumbnail);

            // The lambda needs an effectively final copy, since mBinderObject is reassigned above.
            EntityBase finalMBinderObject = mBinderObject;
            view.setOnClickListener(v -> onItemClick(finalMBinderObject, v));
            String content = null;
            Page page = null;
            if (mBinderObject instanceof Document2) {
                Document2 doc = (Document2) mBinderObject;
                page = doc.getFirstPage();
                content = doc.getName();
            } else if (mBinderObject instanceof Page) {
                page = (Page) mBinderObject;
                content = page.getName();
            }
            // The name falls back from the document or page name to the page's type label; if that
            // is also empty, the text is set to "" so a recycled view does not keep an old name.
            if (TextUtils.isEmpty(content)) {
                content = PageHelper.getTypeLabel(page);
            }
            if (!TextUtils.isEmpty(content)) {
                name.setText(content);
            } else {
                name.setText("");
            }
            int type;
            // A page gives a real thumbnail with a placeholder while it loads; a document with no
            // first page gets an icon chosen from its file extension; any other entity leaves the
            // thumbnail as inflated.
            if (page != null) {
                ImageLoader.loadPageThumbnailWithPlaceholder(
                        page, thumbnail, ResourceIdsMain.ic_file_placeholder);
            } else if (mBinderObject instanceof Document2) {
                Document2 file = (Document2) mBinderObject;
                String ext = FileUtils2.getFileExtension(file);
                type = BinderFileUtil.getFileTypeByExtension(ext);
                thumbnail.setImageResource(type);
            }
        }
    }

    private void onActionButtonClick(
            Button button,
            BinderTransaction transaction,
            BinderTransaction.Step step,
            BinderTransaction.StepAction action,
            View view) {
        handleActionClick(button, transaction, step, action);
    }

    /**
     * Rebuilds the button row from scratch, one button per action of the given step; for example,
     * a step with two actions gives two buttons. An action whose style is "branding" uses the
     * branding layout, and each button carries its action as its tag.
     */
    public void bindActionButtons(
            BinderTransaction transaction, BinderTransaction.Step step, boolean enabled) {
        actionButtons.removeAllViews();
        for (BinderTransaction.StepAction action : step.getActions()) {
            int layout = LayoutRes.item_action_button;
            if (TextUtils.equals(action.style, "branding")) {
                layout = LayoutRes.item_action_button_branding;
            }
            View view = LayoutInflater.from(context).inflate(layout, null, false);
            Button button = view.findViewById(ViewIds.btn_action);
            button.setText(action.text);
            button.setTag(action);
            button.setEnabled(enabled);
            // Every button routes through handleActionClick(), which applies the cancelled,
            // mandatory-read and in-progress checks.
            button.setOnClickListener(v -> onActionButtonClick(button, transaction, step, action, v));
            actionButtons.addView(view);
        }
        actionButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Replays the step, action and view saved by openStepDetail(); the uids argument plays no
     * part.
     */
    public void retryAction(List<Long> uids) {
        performAction(selectedView, selectedStep, selectedAction);
    }

    public void setCompletionListener(TransactionProcessor.ProcessListener listener) {
        this.completionListener = listener;
    }

    /**
     * items must not be null because isEmpty() is called on it. The outer container is hidden for
     * an empty list, and the inner list is cleared first so rebinding does not duplicate entries.
     */
    public void bindLinkedItems(List<BinderEntity> items) {
        if (!items.isEmpty()) {
            contentContainer2.setVisibility(View.VISIBLE);
        } else {
            contentContainer2.setVisibility(View.GONE);
        }
        if (itemsContainer != null) {
            itemsContainer.removeAllViews();
        }
        if (!items.isEmpty()) {
            for (BinderEntity item : items) {
                addLinkedItem(item, itemsContainer, null);
            }
        }
    }

    public abstract void bindContent();

    /**
     * Shows the expiration date label in amountText only when the expiration date is greater than
     * 0; for 0 or a negative value the view is hidden.
     */
    protected void bindAmount() {
        long expirationDate = model.getExpirationDate();
        if (amountText != null) {
            amountText.setVisibility(expirationDate > 0L ? View.VISIBLE : View.GONE);
        }
        if (expirationDate > 0L && amountText != null) {
            amountText.setText(
                    ApplicationDelegate.getStringWithArgs(
                            StringRes.expiration_date_label, CountFormatter.formatTime(expirationDate, false)));
        }
    }

    /**
     * First pass over the steps: a step counts as done when it has at least one action log.
     * activeNum and activeOrder come from the first step without a log, myOrderNum and myStepIndex
     * from the first step assigned to the current user. Steps with the same consecutive order
     * number form one group. Example: order numbers [1,1,2] with the first two logged and the
     * third assigned to me give doneSteps=2, activeNum=3, activeOrder=2, myOrderNum=2,
     * myStepIndex=3 and currentOrderIndex=2.
     */
    public void bindProgress() {
        List<BinderTransaction.Step> steps = model.getSteps();
        // Integer.MIN_VALUE marks "not found yet"; the first matching step wins and later matches
        // are ignored.
        int activeNum = Integer.MIN_VALUE;
        int activeOrder = Integer.MIN_VALUE;
        int myOrderIndex = 0;
        int myOrderNum = Integer.MIN_VALUE;
        int myStepIndex = 0;
        int currentStepIndex = 0;
        int currentOrderIndex = 0;
        boolean hasMyStep = true;
        int doneSteps = 0;
        int doneNum = Integer.MIN_VALUE;
        for (BinderTransaction.Step s : steps) {
            currentStepIndex++;
            List<BinderTransaction.ActionLog> logs = s.getActionLogs();
            BinderTransaction.ActionLog log = null;
            if (!CollectionUtils.isEmpty(logs)) {
                log = logs.get(logs.size() - 1);
            }
            if (log != null) {
                doneSteps++;
            } else {
                if (activeNum == Integer.MIN_VALUE) {
                    activeOrder = s.getOrderNumber();
                    activeNum = currentStepIndex;
                }
            }
            BoardUser assignee = s.getAssignee();
            if (assignee != null && assignee.isMyself()) {
                if (myOrderNum == Integer.MIN_VALUE) {
                    myOrderNum = s.getOrderNumber();
                    myStepIndex = currentStepIndex;
                }
            }
            // Group counter is 1-based and goes up each time the order number changes from the
            // previous step, so non-adjacent steps with equal numbers count as separate groups.
            if (s.getOrderNumber() != doneNum) {
                myOrderIndex++;
                doneNum = s.getOrderNumber();
            }
            // Checked after activeOrder may have been set in this same pass, so the active step's
            // own group is recorded; later steps in that group set the same index again.
            if (s.getOrderNumber() == activeOrder) {
                currentOrderIndex = myOrderIndex;
            }
        }
        progressView.setMaxNum(steps.size());
        progressView.setProgressNum(doneSteps);
        progressView.setStartAngle(-90);
        // Status 50 is shown as cancelled (it selects the canceled text and color). Otherwise the
        // ring is DONE only when every step has a log; with no steps at all, 0 == 0 also gives
        // DONE and the text "0/0".
        if (model.getStatus() == 50) {
            progressView.setStatus(TransactionProgressView.Status.CANCEL);
            statusText.setText(context.getString(StringRes.transaction_canceled));
            statusText.setTextColor(
                    context.getResources().getColor(ColorRes.text_canceled));
        } else {
            if (doneSteps == steps.size()) {
                progressView.setStatus(TransactionProgressView.Status.DONE);
            } else {
                progressView.setStatus(TransactionProgressView.Status.PROGRESS);
            }
            statusText.setText(doneSteps + "/" + steps.size());
            statusText.setTextColor(ThemeColors.getThemeColor(statusText, ColorIds.text_secondary));
        }

        // Buttons appear only when an open step exists, its order number matches the user's first
        // assigned step, and status is 10. myStepIndex is 1-based, hence the - 1. hasMyStep is
        // always true here, so the enabled flag reduces to status 10.
        if (activeNum != Integer.MIN_VALUE && activeOrder == myOrderNum && model.getStatus() == 10) {
            actionsPanel.setVisibility(View.VISIBLE);
            BinderTransaction.Step myStep = steps.get(myStepIndex - 1);
            bindActionButtons(model, myStep, hasMyStep && model.getStatus() == 10);
        } else {
            actionsPanel.setVisibility(View.GONE);
        }

        // Second pass rebuilds the participant rows, recounting groups the same way so each row
        // gets its 1-based group index along with the active order and the active group index.
        int stepIndex = Integer.MIN_VALUE;
        int orderIndex = 0;
        if (stepsList != null) {
            stepsList.removeAllViews();
            for (BinderTransaction.Step s : steps) {
                if (s.getOrderNumber() != stepIndex) {
                    orderIndex++;
                    stepIndex = s.getOrderNumber();
                }

                BinderFlowUtil.addParticipantView(
                        context,
                        stepsList,
                        model,
                        s,
                        activeOrder,
                        orderIndex,
                        currentOrderIndex,
                        true);
            }
        }
    }

    /**
     * The note view is shown with the subtitle when it is non-empty and hidden otherwise.
     */
    public void bindNote() {
        if (!TextUtils.isEmpty(model.getSubTitle())) {
            if (noteText != null) {
                noteText.setText(model.getSubTitle());
                noteText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noteText != null) {
                noteText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Status 50 always shows the info status; otherwise the status view is shown only when a
     * display status with non-empty text exists.
     */
    protected void bindStatus() {
        if (model == null || statusView == null) {
            return;
        }
        if (model.getStatus() == 50) {
            statusView.setVisibility(View.VISIBLE);
            statusView.showInfoStatus();
        } else {
            BinderTransaction.DisplayStatus displayStatus = model.getDisplayStatus();
            if (displayStatus != null) {
                if (TextUtils.isEmpty(displayStatus.text)) {
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setStatus(displayStatus);
                }
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or deleted model hides the row and returns before any view is bound. The common parts
     * are bound in a fixed order, and the subclass's bindContent() runs after all of them.
     */
    @Override
    public void bind(int fromTop) {
        super.bind(fromTop);
        if (model == null || model.isDeleted()) {
            itemView.setVisibility(View.GONE);
            return;
        }
        // Looks up the chat controller cached under this transaction's object id and the key
        // "ChatController"; the cast result is stored as is and may be null if nothing is cached.
        chatController = (ChatController) SharedCache.getInstance().get(model.getObjectId(), "ChatController");
        itemView.setVisibility(View.VISIBLE);
        bindUserName();
        bindAmount();
        bindTitle();
        bindNote();
        bindDescription();
        bindStatus();
        bindContent();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    /**
     * Saves the selection for retryAction(), copies the current model (not the transaction
     * argument) into a view object wrapped with Parceler, and opens TransactionFragment in a stack
     * activity with the step and action ids.
     */
    public void openStepDetail(
            View view,
            BinderTransaction transaction,
            BinderTransaction.Step step,
            BinderTransaction.StepAction action) {
        selectedStep = step;
        selectedAction = action;
        selectedView = view;
        Bundle args = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(model);
        args.putParcelable("arg_binder_transaction", Parcels.wrap(vo));
        args.putString("arg_transaction_step_id", step.getId());
        args.putString("arg_transaction_stepaction_id", action.id);
        args.putBoolean("extra_is_from_transaction_overview", fromOverview);
        UiUtils.startStackActivity(context, MXStackActivity.class, TransactionFragment.class.getName(), args);
    }

    /**
     * Order matters: a cancelled transaction (status 50) only shows an alert; actions with
     * mandatory-read attachments open the detail screen without checking or setting
     * actionInProgress; only the remaining actions are guarded so a second tap while processing
     * does nothing.
     */
    protected void handleActionClick(
            Button button,
            BinderTransaction transaction,
            BinderTransaction.Step step,
            BinderTransaction.StepAction action) {
        if (transaction.getStatus() == 50) {
            BinderFlowUtil.showAlertDialog(context);
            return;
        }
        List<BinderTransaction.MandatoryReadAttachment> mra = transaction.getMandatoryReadAttachments(step, action);
        if (mra != null && !mra.isEmpty()) {
            openStepDetail(button, transaction, step, action);
        } else {
            if (actionInProgress) {
                return;
            }
            actionInProgress = true;
            performAction(button, step, action);
        }
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    public void onItemsChanged(List<Long> uids) {
    }

    /**
     * Callbacks for step and action outcomes (done, completed with a value, result, error, updated
     * steps); an implementation is passed to the constructor and kept in actionListener.
     */
    public interface TransactionActionListener {
        void onStepDone(BinderTransaction.Step step, Callback<Void> callback);

        void onActionCompleted(BinderTransaction.Step step, BinderTransaction.StepAction action, String value);

        void onCallback(Callback<Void> callback);

        void onActionResult(BinderTransaction.Step step, BinderTransaction.StepAction action, int states, WebAppConfig cardVO);

        void onActionError(BinderTransaction.Step step, BinderTransaction.StepAction action, int states, String message, String log);

        void onStepsUpdated(List<BinderTransaction.Step> steps, BinderTransaction.Step assignedStep, BinderTransaction.StepAction action);
    }
}
