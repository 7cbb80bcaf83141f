/*
 * Shows a user's pending action items in a RecyclerView, one row per UserBinder, with an optional
 * dismissible guide row at the top. setBinders fills the list and puts an id-less UserBinder at
 * index 0 while the "show_guide_message" preference is false; getItemViewType maps that id-less
 * entry to the guide layout and every other entry to an item row. onBindViewHolder chooses a
 * signature, transaction or task binding from the binder's item type, and each binding sets a
 * click handler that calls MepClient.openChat with one of three callbacks. On success a callback
 * queues a BaseActivityTask on TaskQueue. Once a chat or freemium project activity is current,
 * that task waits briefly and then opens the signature or to-do through a cached ChatController,
 * or tells the TransactionClickListener. An object-not-found error shows an error dialog.
 */
package com.belrazo.mepsdk.binderlist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.util2.BaseActivityTask;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.TaskQueue;

import feed.text.FeedItemFactoryImpl;
import feed.text.FeedIconStyle;
import feed.text.HandlerRegistry;

import analytics.AnalyticsTracker;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.callback.ResultCallback;
import dialog.AlertDialogBuilder;
import app.meet.error.MeetErrorCode;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;
import app.util2.StringUtils;

import com.belrazo.binder.ui.freemium.FreemiumProjectActivity;

import java.util.ArrayList;
import java.util.List;

class BinderListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Backing list for every row, guide placeholder included; setBinders refills it in place, and
     * onGuideDismissed removes its first entry.
     */
    public List<UserBinder> binders = new ArrayList<>();
    /**
     * May be null; it is read only when BinderChatOpener's delayed step runs, so a listener set or
     * replaced before then is the one that gets called.
     */
    TransactionClickListener listener;

    public BinderListAdapter3(Context context) {
        this.context = context;

    }

    /**
     * The view argument is unused; the tap is handled the same as any binder open, and the
     * listener is told about the transaction later.
     */
    private void onBinderClick(UserBinder binder, View v) {
        openBinderChat(binder);
    }

    /**
     * Builds a BinderTransaction keyed by the inner board id and item id, so the icon and titles
     * come from that object's getters rather than from the binder. Integration transactions load
     * their icon through FeedItemFactoryImpl; others use a static resource chosen by
     * BinderActionUtil.
     */
    private void bindTransactionItem(RecyclerView.ViewHolder holder, UserBinder binder) {
        BinderTransaction transaction = new BinderTransaction();
        transaction.setObjectId(binder.getInnerBoardId());
        transaction.setId(binder.getItemId());
        BinderViewHolder vh = (BinderViewHolder) holder;
        if (FeedItemFactoryImpl.isIntegration(transaction)) {
            FeedItemFactoryImpl.loadIcon(context, transaction, vh.typeIcon, FeedIconStyle.ACTION_ICON);
        } else {
            vh.typeIcon.setImageResource(BinderActionUtil.getTransactionTitleRes(transaction));
        }
        String title = getTransactionTitle(transaction);
        vh.titleText.setText(title);
        vh.subtitleText.setText(transaction.getTitle());
        vh.dateText.setText(CountFormatter.formatTime(binder.getEnabledTime()));
        holder.itemView.setOnClickListener(v -> onBinderClick(binder, v));
    }

    private String getTransactionTitle(BinderTransaction transaction) {
        String title;
        // An expiration date of zero or less counts as "no date", so such a transaction never gets
        // a due-soon title.
        boolean dueSoon = transaction.getExpirationDate() > 0 && CountFormatter.isDueSoon(transaction.getExpirationDate());
        int type = transaction.getType();
        // Types 50, 75, 77, 20 and 10 map to fixed strings, each with a due-soon variant; any
        // other type takes its text from the HandlerRegistry handler's expiry feed. Example: type
        // 77 with expiration 0 gives dueSoon false, so the title is type77Title. Type 75 not due
        // soon reuses signatureTitle.
        if (type != 50) {
            if (type == 75) {
                title = dueSoon ? context.getResources().getString(StringRes.type75DueSoonTitle) : context.getResources().getString(StringRes.signatureTitle);
            } else if (type == 77) {
                title = dueSoon ? context.getResources().getString(StringRes.type77DueSoonTitle) : context.getResources().getString(StringRes.type77Title);
            } else if (type == 20) {
                title = dueSoon ? context.getResources().getString(StringRes.type20DueSoonTitle) : context.getResources().getString(StringRes.type20Title);
            } else if (type == 10) {
                title = dueSoon ? context.getResources().getString(StringRes.type10DueSoonTitle) : context.getResources().getString(StringRes.type10Title);
            } else {
                title = HandlerRegistry.INSTANCE.handlerForType(type).createExpiryFeed(context, transaction).getText();
            }
        } else {
            title = dueSoon ? context.getResources().getString(StringRes.type50DueSoonTitle) : context.getResources().getString(StringRes.type50Title);
        }
        return title;
    }

    /**
     * Has only a dismiss button with no listener. All three open callbacks call this, and only for
     * MEPObjectNotFoundError.
     */
    void showErrorDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.withTitle(StringRes.errorDialogTitle);
        builder.withMessage(StringRes.errorDialogMessage);
        builder.setNegativeButton(StringRes.errorDialogDismiss, null);
        builder.showDialog();
    }

    /**
     * Saving true stops setBinders from putting the guide row back. Removing index 0 relies on the
     * guide row sitting there, which is where setBinders inserts it.
     */
    private void onGuideDismissed(View v) {
        PreferenceUtil.putPreference(context, "show_guide_message", true);
        binders.remove(0);
        notifyDataSetChanged();
    }

    /**
     * Fallback for any item type other than "signature" or "transaction". The due-soon title needs
     * a positive due date that CountFormatter.isDueSoon accepts. The same Task object goes to the
     * click handler, so openTodo later receives this task's sequence.
     */
    private void bindDefaultItem(RecyclerView.ViewHolder holder, UserBinder binder) {
        BinderViewHolder vh = (BinderViewHolder) holder;
        vh.typeIcon.setImageResource(ResourceIdsMain.taskIcon);
        Task task = new Task();
        task.setObjectId(binder.getInnerBoardId());
        task.setId(binder.getItemId());
        if ((task.getDueDate() > 0) && CountFormatter.isDueSoon(task.getDueDate())) {
            vh.titleText.setText(StringRes.taskDueSoonTitle);
        } else {
            vh.titleText.setText(StringRes.taskTitle);
        }
        vh.subtitleText.setText(task.getName());
        vh.dateText.setText(CountFormatter.formatTime(binder.getEnabledTime()));
        holder.itemView.setOnClickListener((v) -> openTransactionChat(binder, task, v));
    }

    /**
     * Board-type-100 binders open at feed sequence 0, and other binders open at their stored feed
     * sequence. Example: a binder that is not type 100 with feed sequence 42 opens at 42. The same
     * rule is repeated in the two other open methods below.
     */
    private void openBinderChat(UserBinder binder) {
        MepClient.openChat(binder.getBoardId(), binder.isBoardType100() ? 0 : binder.getFeedSequence(), new OpenBinderCallback(this, binder));
    }

    /**
     * The analytics event is logged right after the open request is issued, without waiting for
     * the callback result.
     */
    private void openSignatureFile(UserBinder binder, View v) {
        MepClient.openChat(binder.getBoardId(), binder.isBoardType100() ? 0 : binder.getFeedSequence(), new OpenSignatureCallback(this, binder));
        AnalyticsTracker.getInstance().logEvent("action_items", "action_item");
    }

    private void openTransactionChat(UserBinder binder, Task task, View v) {
        MepClient.openChat(binder.getBoardId(), binder.isBoardType100() ? 0 : binder.getFeedSequence(), new OpenTransactionCallback(this, binder, task));
        AnalyticsTracker.getInstance().logEvent("action_items", "action_item");
    }

    /**
     * The dark-mode check only runs on Android 10 and later; older versions always clear the
     * filter. Clearing it matters because a recycled holder would otherwise keep a white tint from
     * an earlier bind.
     */
    private void bindGuideViewHolder(GuideViewHolder vh) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this.context)) {
            vh.closeIcon.setColorFilter(Color.WHITE);
        } else {
            vh.closeIcon.setColorFilter(null);
        }

        vh.closeIcon.setOnClickListener((v) -> onGuideDismissed(v));
    }

    /**
     * Like bindDefaultItem, but the item is a SignatureFile built from the inner board id and item
     * id, and a tap goes through openSignatureFile.
     */
    private void bindSignatureItem(RecyclerView.ViewHolder holder, UserBinder binder) {
        BinderViewHolder vh = (BinderViewHolder) holder;
        vh.typeIcon.setImageResource(ResourceIdsMain.signatureIcon);
        SignatureFile signatureFile = new SignatureFile();
        signatureFile.setObjectId(binder.getInnerBoardId());
        signatureFile.setId(binder.getItemId());
        if ((signatureFile.getDueDate() > 0) && CountFormatter.isDueSoon(signatureFile.getDueDate())) {
            vh.titleText.setText(StringRes.signatureDueSoonTitle);
        } else {
            vh.titleText.setText(StringRes.signatureTitle);
        }
        vh.subtitleText.setText(signatureFile.getName());
        vh.dateText.setText(CountFormatter.formatTime(binder.getEnabledTime()));
        holder.itemView.setOnClickListener((v) -> openSignatureFile(binder, v));
    }

    /**
     * Type 1 (guide) is any binder with a null or empty id, and type 2 is everything else;
     * onCreateViewHolder relies on these same two values.
     */
    @Override
    public int getItemViewType(int position) {
        // The guide message placeholder is a binder without an id
        String id = binders.get(position).getId();
        int type = StringUtils.isNullOrEmpty(id) ? 1 : 2;
        return type;
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GuideViewHolder) {
            bindGuideViewHolder((GuideViewHolder) holder);
        } else if (holder instanceof BinderViewHolder) {
            UserBinder binder = binders.get(position);
            BinderViewHolder vh = (BinderViewHolder) holder;
            // The binder title is formatted through binderNameFormat and prefixed with a fixed
            // separator character.
            vh.nameText.setText("\u30fb" + this.context.getString(StringRes.binderNameFormat, BinderUtil.getBinderTitle(binder)));
            // The alert icon shows when the item became enabled at or after the profile's last
            // action-accessed time. Example: enabled 1000 and accessed 900 shows it; enabled 800
            // hides it. INVISIBLE keeps its space so rows stay aligned.
            boolean ask = binder.getEnabledTime() >= MyProfileInteractorImpl.getInstance().getSettings().getActionAccessedTime();
            if (ask) {
                vh.alertIcon.setVisibility(View.VISIBLE);
            } else {
                vh.alertIcon.setVisibility(View.INVISIBLE);
            }

            // The workflow indicator appears only for board type 100; GONE removes its space from
            // the row.
            if (binder.isBoardType100()) {
                vh.workflowIndicator.setVisibility(View.VISIBLE);
            } else {
                vh.workflowIndicator.setVisibility(View.GONE);
            }

            // Each branch overwrites the icon, title, subtitle, date and click handler, so a
            // recycled holder never keeps values from a different item type.
            if (binder.getItemType().equals("signature")) {
                bindSignatureItem(holder, binder);
            } else if (binder.getItemType().equals("transaction")) {
                bindTransactionItem(holder, binder);
            } else {
                bindDefaultItem(holder, binder);
            }
            // The final row hides its divider. After a removal, notifyDataSetChanged rebinds the
            // rows, so the new last row is updated too.
            if (position == (getItemCount() - 1)) {
                vh.divider.setVisibility(View.GONE);
            } else {
                vh.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 1 inflates the guide layout and any other value inflates the item layout,
        // matching the two values from getItemViewType.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(LayoutRes.guideItem, parent, false);
            return new GuideViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(LayoutRes.binderItem, parent, false);
            return new BinderViewHolder(view);
        }
    }

    /**
     * Keeps the adapter and binder so the queued task can reach them after openChat finishes.
     * Error codes other than object-not-found are ignored.
     */
    class OpenSignatureCallback implements ResultCallback<Void> {
        final UserBinder binder;
        final BinderListAdapter3 adapter;

        OpenSignatureCallback(BinderListAdapter3 adapter, UserBinder binder) {
            this.adapter = adapter;
            this.binder = binder;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                adapter.showErrorDialog();
            }
        }

        @Override
        public void onSuccess(Void result) {
            TaskQueue.getInstance().addTask(new SignatureChatOpener(this));
        }

        /**
         * TaskQueue holds this task until canRun accepts the current activity, so the signature
         * opens only inside a chat or freemium project screen.
         */
        class SignatureChatOpener extends BaseActivityTask {
            final OpenSignatureCallback callback;

            SignatureChatOpener(OpenSignatureCallback callback) {
                this.callback = callback;
            }

            /**
             * Unlike the row binding, this uses the outer board id. The ChatController is fetched
             * from SharedCache under that board id and the "ChatController" key; if no controller
             * has been cached yet, nothing happens.
             */
            private void sendSignatureMessage(UserBinder binder) {
                SignatureFile signatureFile = new SignatureFile();
                signatureFile.setObjectId(binder.getBoardId());
                signatureFile.setId(binder.getItemId());
                ChatController controler = (ChatController) SharedCache.getInstance().get(binder.getBoardId(), "ChatController");
                if (controler != null) {
                    controler.openSignature(signatureFile.getSequence() + "");
                }
            }

            @Override
            public boolean canRun(Activity activity) {
                if (activity instanceof OpenChat.ChatActivity || activity instanceof FreemiumProjectActivity) {
                    return true;
                }

                return false;
            }

            @Override
            public void run(Activity activity) {
                // A Handler created with no arguments posts to the looper of the thread calling
                // run. The 1000 ms delay runs before the cached controller is looked up.
                Handler handler = new Handler();
                final UserBinder binder = callback.binder;
                handler.postDelayed(() -> sendSignatureMessage(binder), 1000);
            }
        }
    }

    /**
     * Used for transaction rows. On success it queues BinderChatOpener, which reports the
     * transaction to the adapter's listener instead of opening it directly.
     */
    class OpenBinderCallback implements ResultCallback<Void> {
        final UserBinder binder;
        final BinderListAdapter3 adapter;

        OpenBinderCallback(BinderListAdapter3 adapter, UserBinder binder) {
            this.adapter = adapter;
            this.binder = binder;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                adapter.showErrorDialog();
            }
        }

        @Override
        public void onSuccess(Void result) {
            TaskQueue.getInstance().addTask(new BinderChatOpener(this));
        }

        class BinderChatOpener extends BaseActivityTask {
            final OpenBinderCallback callback;

            BinderChatOpener(OpenBinderCallback callback) {
                this.callback = callback;
            }

            /**
             * The BinderTransaction is rebuilt from the board id and item id; with no listener
             * set, the call does nothing.
             */
            private void notifyTransactionSelected(UserBinder binder) {
                if (callback.adapter.listener != null) {
                    BinderTransaction transaction = new BinderTransaction();
                    transaction.setObjectId(binder.getBoardId());
                    transaction.setId(binder.getItemId());
                    callback.adapter.listener.onTransactionClick(transaction);
                }
            }

            @Override
            public boolean canRun(Activity activity) {
                if (activity instanceof OpenChat.ChatActivity || activity instanceof FreemiumProjectActivity) {
                    return true;
                }

                return false;
            }

            @Override
            public void run(Activity activity) {
                Handler handler = new Handler();
                final UserBinder binder = callback.binder;
                // This waits 500 ms, half the delay used for signatures, before the listener is
                // called.
                handler.postDelayed(() -> notifyTransactionSelected(binder), 500);
            }
        }
    }

    /**
     * Carries the Task built at bind time, so the to-do that opens is the one shown on the tapped
     * row.
     */
    class OpenTransactionCallback implements ResultCallback<Void> {
        final UserBinder binder;
        final Task task;
        final BinderListAdapter3 adapter;

        OpenTransactionCallback(BinderListAdapter3 adapter, UserBinder binder, Task t) {
            this.adapter = adapter;
            this.binder = binder;
            this.task = t;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                adapter.showErrorDialog();
            }
        }

        @Override
        public void onSuccess(Void result) {
            TaskQueue.getInstance().addTask(new TransactionChatOpener(this));
        }

        class TransactionChatOpener extends BaseActivityTask {
            final OpenTransactionCallback callback;

            TransactionChatOpener(OpenTransactionCallback callback) {
                this.callback = callback;
            }

            /**
             * Opens the to-do by the task's sequence converted to a string; it does nothing when
             * the board has no cached ChatController.
             */
            private void sendTransactionMessage(UserBinder binder, Task task) {

                ChatController controler = (ChatController) SharedCache.getInstance().get(binder.getBoardId(), "ChatController");
                if (controler != null) {
                    controler.openTodo(task.getSequence() + "");
                }
            }

            @Override
            public boolean canRun(Activity activity) {
                if (activity instanceof OpenChat.ChatActivity || activity instanceof FreemiumProjectActivity) {
                    return true;
                }

                return false;
            }

            @Override
            public void run(Activity activity) {
                Handler handler = new Handler();
                final UserBinder binder = callback.binder;
                final Task task = callback.task;
                handler.postDelayed(() -> sendTransactionMessage(binder, task), 500);
            }
        }
    }

    /**
     * Holds only the close icon; guide text comes from the layout and is never bound.
     */
    class GuideViewHolder extends RecyclerView.ViewHolder {
        private ImageView closeIcon;

        public GuideViewHolder(View view) {
            super(view);
            closeIcon = view.findViewById(ViewIds.guideCloseIcon);
        }
    }

    /**
     * View references are looked up once per inflated row and reused on every rebind.
     */
    class BinderViewHolder extends RecyclerView.ViewHolder {
        private ImageView alertIcon;
        private TextView nameText;
        private TextView dateText;
        private TextView subtitleText;
        private TextView titleText;
        private ImageView typeIcon;
        private View divider;
        private ImageView tintIcon;
        private WorkFlowIndicator workflowIndicator;

        public BinderViewHolder(View view) {
            super(view);

            alertIcon = view.findViewById(ViewIds.alertIcon);
            typeIcon = view.findViewById(ViewIds.typeIcon);
            titleText = view.findViewById(ViewIds.titleText);
            subtitleText = view.findViewById(ViewIds.subtitleText);
            dateText = view.findViewById(ViewIds.dateText);
            nameText = view.findViewById(ViewIds.nameText);
            divider = view.findViewById(ViewIds.divider);
            tintIcon = view.findViewById(ViewIds.tintIcon);
            // The tint is resolved from the theme once, at creation, so a theme change applies
            // only to newly created holders.
            tintIcon.setColorFilter(ThemeColors.resolveColor(tintIcon, ColorIds.iconTint));
            workflowIndicator = view.findViewById(ViewIds.workflowIndicator);
        }
    }

    /**
     * Implemented outside the adapter; it receives a transaction once its chat has opened.
     */
    interface TransactionClickListener {
        void onTransactionClick(BinderTransaction transaction);
    }

    public void setListener(TransactionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show. Example: three binders with the preference never set give four rows, with the guide at
     * row 0.
     */
    public void setBinders(List<UserBinder> binders) {

        this.binders.clear();
        this.binders.addAll(binders);
        boolean bShow = (boolean) PreferenceUtil.getPreference(context, "show_guide_message", false);
        if (!bShow) {
            // Empty binder acts as the guide message header
            this.binders.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }
}
