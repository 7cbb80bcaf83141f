/*
 * Feeds a RecyclerView with global search results, where position 0 is always a header row and
 * each later position p shows items.get(p - 1). getItemViewType picks a layout from the item's
 * type string, onCreateViewHolder inflates it, and onBindViewHolder dispatches to a per-type bind
 * method that fills whichever views that layout contains. A tap goes through handleItemClick,
 * which either opens a meeting session directly or queries the binder and lets
 * SearchItemClickCallback call back into this adapter's open methods. Those methods forward events
 * to listeners held by the shared GlobalSearchController, and file rows share one text width
 * measured after the first layout pass.
 */
package com.belrazo.binder.ui.search.global;

import com.bumptech.glide.util.Util;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.request.RequestOptions;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.binder.controller.GlobalSearchController;
import app.binder.support.InteractorFactory;
import app.binder.support.SharedCache;
import app.feed.CoreManager;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.DrawableRes;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui2.HighlightBuilder;

import app.util2.StringUtils;
import app.util2.TraceLogger;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.freemium.FreemiumProjectActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BaseActivityTask;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.TaskQueue;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.model.TodoImpl;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import chat.ChatLocation;

import feed.text.FeedIconStyle;
import feed.text.FeedItemFactoryImpl;


import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import theme.ThemeColors;

import dialog.AlertDialogBuilder;

public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag for error traces, used here and by SearchItemClickCallback.
     */
    final static String TAG = "d";

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * HEADER_MODE is only ever returned for position 0.
     */
    private final static int HEADER_MODE = 0;
    private final static int COMMENT_MODE = 1;
    private final static int FILE_MODE = 2;
    private final static int TODO_MODE = 3;
    private final static int SESSION_MODE = 4;
    private final static int TRANSACTION_MODE = 5;
    private final static int USER_BOARD_MODE = 6;

    /**
     * Search results without the header row, so adapter position p maps to index p - 1. setItems
     * swaps in the caller's list itself, while addItems appends to whatever list is current.
     */
    private List<SearchItem> items = new ArrayList<>();
    private View.OnClickListener itemClickListener;
    /**
     * Header badge state, written by setCountBadge and read by bindHeader to choose between the
     * accent style with a visible badge and the plain style with an arrow.
     */
    private boolean countVisible;
    private int badgeCount;
    /**
     * Set as the header title view's tag, so the shared itemClickListener can tell which header
     * was tapped.
     */
    private String tag;
    /**
     * Search term highlighted inside each row's text through imageOptions; a null or stale keyword
     * is passed through to HighlightBuilder as is.
     */
    private String keyword;
    private TransactionSelectListener transactionListener;
    private Activity activity;
    /**
     * Highlight colours are fixed once in the constructor and reused for every row.
     */
    private HighlightBuilder imageOptions;
    /**
     * Shown in the header count text; only setItems updates it, so items appended with addItems do
     * not change the count.
     */
    private int resultCount = 0;
    /**
     * Looked up once from SharedCache at construction and may be null, which is why every open
     * method checks it before forwarding an event.
     */
    private GlobalSearchController controller;

    /**
     * Pixel width of a file row's name view, shared by all file rows; 0 means not yet measured,
     * and setEllipsizedText skips shortening while it is 0.
     */
    private int textWidth;

    /**
     * Receives a transaction after the chat screen has come to the front; see
     * notifyTransactionSelected.
     */
    interface TransactionSelectListener {
        void onTransactionSelected(BinderTransaction transaction);
    }

    /**
     * Needs an Activity rather than a plain Context because it is used for dialogs, progress,
     * Glide loads and the destroyed check.
     */
    public GlobalSearchAdapter(Activity activity) {
        this.activity = activity;
        this.controller = (GlobalSearchController) SharedCache.getInstance().get(null, "GlobalSearchController");
        imageOptions = new HighlightBuilder();

        // Dark mode is only consulted on Android 10 (Q) and later; older devices always get the
        // light highlight background with black text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this.activity)) {
            imageOptions.setBackgroundColor(activity.getResources().getColor(ColorRes.highlight_background_dark)).setForegroundColor(Color.WHITE);
        } else {
            imageOptions.setBackgroundColor(activity.getResources().getColor(ColorRes.highlight_background_light)).setForegroundColor(Color.BLACK);
        }
    }

    /**
     * Appends and rebinds every row, including the header.
     */
    public void addItems(List<SearchItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Notifying only the range starting at 0 with length 1 rebinds just the header, so result rows
     * are not redrawn when the badge changes.
     */
    public void setCountBadge(boolean visible, int count) {
        this.countVisible = visible;
        this.badgeCount = count;
        notifyItemRangeChanged(0, 1);
    }

    /**
     * Replaces the list and resets the header count to its size; a later addItems mutates this
     * same list object.
     */
    public void setItems(List<SearchItem> items) {
        this.items = items;
        this.resultCount = items.size();
        notifyDataSetChanged();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty result list still yields a count of 1 and
        // shows the header.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is reserved for the header; every other position is shifted down by one to
        // index items, e.g. position 3 reads items.get(2).
        if (position == 0) {
            return HEADER_MODE;
        } else {
            SearchItem item = items.get(position - 1);
            if (isCommentType(item.getType())) {
                return COMMENT_MODE;
            } else if ("file".equals(item.getType()) || "signature".equals(item.getType()) ||
                    "folder".equals(item.getType())) {
                return FILE_MODE;
            } else if ("todo".equals(item.getType())) {
                return TODO_MODE;
            } else if ("session".equals(item.getType())) {
                return SESSION_MODE;
            } else if ("transaction".equals(item.getType())) {
                return TRANSACTION_MODE;
            } else if ("user_board".equals(item.getType())) {
                return USER_BOARD_MODE;
            }
            // Any type not listed above, including null, falls back to the comment layout.
            return COMMENT_MODE;
        }
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is by holder class, so the header never touches items; result rows re-read the
        // type string to pick a bind method.
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
        } else if (holder instanceof SearchItemViewHolder) {
            SearchItem item = items.get(position - 1);
            String type = item.getType();
            if (isCommentType(type)) {
                bindCommentItem((SearchItemViewHolder) holder, item);
            } else if ("file".equals(type) || "signature".equals(type)) {
                bindFileSearchItem((SearchItemViewHolder) holder, item);
            } else if ("todo".equals(type)) {
                bindTodoItem((SearchItemViewHolder) holder, item);
            } else if ("session".equals(type)) {
                bindSessionItem((SearchItemViewHolder) holder, item);
            } else if ("transaction".equals(type)) {
                bindTransactionItem((SearchItemViewHolder) holder, item);
            } else if ("user_board".equals(type)) {
                bindUserBoardItem((SearchItemViewHolder) holder, item);
            }
            // Every non-header row gets the click listener, whatever its type, and it is
            // reattached on each bind so the lambda captures the current item.
            bindClickListener(holder, type, item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Layout choice mirrors getItemViewType; all non-header layouts share
        // SearchItemViewHolder, whose views are null where a layout lacks an id.
        if (viewType == HEADER_MODE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view;
            if (viewType == COMMENT_MODE) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_item_comment, parent, false);
            } else if (viewType == FILE_MODE) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_item_file, parent, false);
            } else if (viewType == TODO_MODE) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_item_todo, parent, false);
            } else if (viewType == SESSION_MODE) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_item_session, parent, false);
            } else if (viewType == TRANSACTION_MODE) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_item_transaction, parent, false);
            } else if (viewType == USER_BOARD_MODE) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_item_user_board, parent, false);
            } else {
                // Unknown view types get the comment layout, matching the fallback in
                // getItemViewType.
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.search_item_comment, parent, false);
            }
            return new SearchItemViewHolder(view);
        }
    }

    public void setTransactionListener(TransactionSelectListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    /**
     * Sessions are opened straight from the meeting key; every other type first needs the binder
     * loaded by object id, and SearchItemClickCallback then routes by type.
     */
    private void handleItemClick(String type, SearchItem item, View view) {
        if ("session".equals(type)) {
            openSession(item);
        } else {
            // The progress indicator shown here is dismissed by SearchItemClickCallback on both
            // success and error.
            ProgressHelper.showSimple(activity);
            CoreManager.getInstance().getSessionManager().queryBinder(item.getObjectId(), new SearchItemClickCallback(this, type, item));
        }
    }

    void showAlertDialog() {
        new AlertDialogBuilder(activity).title(StringRes.access_denied_title)
                .message(StringRes.access_denied_message).setNegativeButton(StringRes.dismiss, null)
                .showDialog();
    }

    void openTodoItem(UserBinder binder, SearchItem item) {
        if (controller != null && controller.getTabListener() != null) {
            // A hidden feed sends "0" instead of the item's feed sequence, so no particular feed
            // entry is targeted.
            controller.getTabListener().onEvent(null, new ChatLocation(new ChatImpl(binder), binder.isFeedHidden() ? "0" : String.valueOf(item.getFeedSequence())));
        }
        if (controller != null && controller.getTodoListener() != null) {
            controller.getTodoListener().onEvent(null, new TodoImpl((Task) item.getEntity()));
        }
    }

    /**
     * The four comment variants share one layout and one bind method; null returns false.
     */
    static boolean isCommentType(String type) {
        return "comment".equals(type)
                || "page_comment".equals(type)
                || "todo_comment".equals(type)
                || "reply_comment".equals(type);
    }

    /**
     * Opens the chat immediately but delivers the transaction later through TaskQueue, only once a
     * chat or freemium project activity is in front.
     */
    void notifyTransactionSelected(UserBinder binder, SearchItem item) {
        if (controller != null && controller.getTabListener() != null) {
            // A hidden feed sends an empty string here, whereas the other open methods send "0".
            controller.getTabListener().onEvent(null, new ChatLocation(new ChatImpl(binder), binder.isFeedHidden() ? "" : String.valueOf(item.getFeedSequence())));
        }
        // Deliver the transaction once the chat screen is in front.
        TaskQueue.getInstance().addTask(new BaseActivityTask() {
            @Override
            public boolean canRun(Activity activity) {
                // The task waits in the queue until one of these two activity types is current.
                return activity instanceof OpenChat.ChatActivity
                        || activity instanceof FreemiumProjectActivity;
            }

            @Override
            public void run(Activity activity) {
                // The listener is read when the task runs, not when it is queued, so a listener
                // set or cleared in between is the one that counts.
                if (transactionListener != null) {
                    BinderTransaction trans = (BinderTransaction) item.getEntity();
                    // The transaction's object id is overwritten with the binder's board id before
                    // it is handed to the listener.
                    trans.setObjectId(binder.getBoardId());
                    transactionListener.onTransactionSelected(trans);
                }
            }
        });
    }

    /**
     * Comments always target their own feed sequence, even when the binder's feed is hidden.
     */
    void onCommentClicked(UserBinder binder, SearchItem item) {
        if (controller != null && controller.getTabListener() != null) {
            controller.getTabListener().onEvent(null, new ChatLocation(new ChatImpl(binder), String.valueOf(item.getFeedSequence())));
        }
    }

    /**
     * Opens the chat and then hands the document to the host listener.
     */
    void onFileOrSignatureClicked(UserBinder binder, SearchItem item, String type) {
        if (controller != null && controller.getTabListener() != null) {
            // Only plain files with a visible feed jump to their feed entry; signatures and hidden
            // feeds send "0".
            boolean highLight = !binder.isFeedHidden() && "file".equals(type);
            controller.getTabListener().onEvent(null, new ChatLocation(new ChatImpl(binder), highLight ? String.valueOf(item.getFeedSequence()) : "0"));
        }
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(item.getObjectId());
        EntityBase doc = item.getEntity();
        // Signature entities get the search item's object id before being passed on; plain file
        // entities are passed unchanged.
        if ("signature".equals(type)) {
            doc.setObjectId(item.getObjectId());
        }
        if (controller != null && controller.getHostListener() != null) {
            controller.getHostListener().onEvent(null, (Document2) doc);
        }
    }

    /**
     * Looks up the meeting binder by its session key and object id, and only opens it when the
     * current user is among its participants.
     */
    private void openSession(SearchItem item) {
        InteractorFactory.getInstance().getBinderInteractor().findBinder(((UserBinder) item.getEntity()).getMeetSessionKey(), item.getObjectId(), null, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder data) {
                // Scans participants for the current user; the loop stops at the first match.
                boolean isMember = false;
                if (data != null) {
                    for (BoardUser user : data.getParticipants()) {
                        if (user.isMyself()) {
                            isMember = true;
                            break;
                        }
                    }
                }
                // A missing binder and a binder the user is not part of both end in the same
                // access-denied dialog.
                if (data == null || !isMember) {
                    showAlertDialog();
                } else {
                    if (controller != null && controller.getUserBinderListener() != null) {
                        controller.getUserBinderListener().onEvent(null, data);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                // Lookup errors also show the access-denied dialog, and the code and message are
                // logged.
                showAlertDialog();
                TraceLogger.logError(TAG, "queryMeet errorCode==" + code + " ,message==" + message);
            }
        });
    }

    /**
     * Styles the header in one of two modes depending on countVisible, then sets its tag, click
     * listener and result count.
     */
    private void bindHeader(HeaderViewHolder headerViewHolder) {
        if (countVisible) {
            // Active mode: title, badge, container background and right icon are all tinted with
            // the theme accent colour.
            headerViewHolder.titleView.setTextColor(ThemeColors.getThemeColor(headerViewHolder.titleView, ColorIds.accent_color));
            headerViewHolder.badgeView.setTextColor(ThemeColors.getThemeColor(headerViewHolder.titleView, ColorIds.accent_color));
            headerViewHolder.badgeView.setVisibility(View.VISIBLE);
            headerViewHolder.badgeView.setText(badgeCount + "");

            Drawable[] drawables = headerViewHolder.titleView.getCompoundDrawables();
            Drawable background = ApplicationDelegate.getDrawable(DrawableRes.header_active_background);
            // LightingColorFilter multiplies each channel by black, which zeroes the RGB, then
            // adds the accent, so the drawable takes on the accent colour while keeping its alpha.
            background.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getThemeColor(headerViewHolder.titleView, ColorIds.accent_color)));
            headerViewHolder.containerView.setBackground(background);

            if (drawables != null) {
                // Index 2 of getCompoundDrawables is the right-hand drawable (order left, top,
                // right, bottom); bounds must be set before setCompoundDrawables, or the drawable
                // would not be drawn.
                Drawable rightDrawable = drawables[2];
                if (rightDrawable != null) {
                    int size = ApplicationDelegate.getDimensionPixelSize(DimenRes.header_icon_size);
                    rightDrawable.setBounds(0, 0, size, size);
                    rightDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getThemeColor(headerViewHolder.containerView, ColorIds.accent_color)));
                    headerViewHolder.titleView.setCompoundDrawables(null, null, rightDrawable, null);
                }
            }
        } else {
            // Inactive mode uses the text colour instead of the accent, always shows the arrow
            // drawable, hides the badge and clears the container background.
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, ThemeColors.getThemeColor(headerViewHolder.titleView, ColorIds.text_color));
            headerViewHolder.titleView.setTextColor(ThemeColors.getThemeColor(headerViewHolder.titleView, ColorIds.text_color));
            Drawable drawable = ApplicationDelegate.getDrawable(DrawableRes.header_arrow);
            drawable.setColorFilter(colorFilter);
            int size = ApplicationDelegate.getDimensionPixelSize(DimenRes.header_icon_size);
            drawable.setBounds(0, 0, size, size);
            headerViewHolder.titleView.setCompoundDrawables(null, null, drawable, null);
            headerViewHolder.badgeView.setVisibility(View.GONE);
            headerViewHolder.containerView.setBackground(null);
        }

        headerViewHolder.titleView.setTag(tag);
        headerViewHolder.titleView.setOnClickListener(itemClickListener);
        if (headerViewHolder.countView != null) {
            // Exactly 1 uses the singular string; other counts use the plural string, capped at
            // "20+", e.g. 25 shows "20+" and 0 shows "0".
            if (resultCount == 1) {
                headerViewHolder.countView.setText(String.format(ApplicationDelegate.getStringById(StringRes.search_result_count_one), resultCount + ""));
            } else {
                headerViewHolder.countView.setText(String.format(ApplicationDelegate.getStringById(StringRes.search_result_count_other), resultCount > 20 ? "20+" : resultCount + ""));
            }
        }

    }

    /**
     * Shows a binder row: default cover, timeout icon, highlighted title, and a "members •
     * created" line.
     */
    private void bindUserBoardItem(SearchItemViewHolder holder, SearchItem item) {
        UserBinder binder = (UserBinder) item.getEntity();
        if (holder.avatarCoverView != null) {
            CoverViews.showBinderDefault(holder.avatarCoverView, binder);
        }
        if (holder.statusIconView != null) {
            // The status icon is visible only when a timeout applies to this binder.
            holder.statusIconView.setVisibility(MepUiUtil.isTimeoutAppliedToBinder(binder) ? View.VISIBLE : View.GONE);
        }
        if (holder.binderTitleView != null) {
            imageOptions.highlight(BinderUtil.getBinderTitle(binder), keyword).into(holder.binderTitleView);
        }
        if (holder.memberCountView != null) {
            // The plural form is chosen by the total member count, which is also the value
            // formatted in, followed by a bullet and the short creation date.
            String meetingCount = ApplicationDelegate.getQuantityString(PluralRes.member_count, binder.getTotalMembers(), binder.getTotalMembers()) +
                    " \u2022 " + ApplicationDelegate.getStringWithArgs(StringRes.created_at, DateFormatter.formatDateShort(binder.getCreatedTime()));
            holder.memberCountView.setText(meetingCount);
        }
    }

    /**
     * Shows a transaction row: action icon, owning binder name, highlighted title, and a "creator
     * • date" line.
     */
    private void bindTransactionItem(SearchItemViewHolder holder, SearchItem item) {
        BinderTransaction trans = (BinderTransaction) item.getEntity();
        if (holder.iconView != null) {
            // Integration transactions load their icon asynchronously; others use a fixed drawable
            // resource chosen from the transaction.
            if (FeedItemFactoryImpl.isIntegration(trans)) {
                FeedItemFactoryImpl.loadIcon(activity, trans, holder.iconView, FeedIconStyle.ACTION_ICON);
            } else {
                holder.iconView.setImageResource(BinderActionUtil.getTransactionTitleRes(trans));
            }
        }
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getEntityDisplayName(item.getInnerBoard()));
        }
        if (holder.highlightView != null) {
            imageOptions.highlight(trans.getTitle(), keyword).into(holder.highlightView);
        }

        if (holder.detailView != null) {
            holder.detailView.setText(ActorNames.getFallbackName(trans.getCreator()) + " \u2022 " + DateFormatter.formatDateShort(trans.getCreatedTime()));
        }

        // The workflow indicator is visible only when the entity built from the transaction's
        // object id reports isTypeUser.
        BinderEntity binderEntity = new BinderEntity(trans.getObjectId());
        if (holder.workflowIndicator != null) {
            holder.workflowIndicator.setVisibility(binderEntity.isTypeUser() ? View.VISIBLE : View.GONE);
        }
    }

    private void bindClickListener(RecyclerView.ViewHolder holder, String type, SearchItem item) {
        holder.itemView.setOnClickListener(view -> {
            handleItemClick(type, item, view);
        });
    }

    /**
     * Shows a meeting row: a time range line, a month/day calendar badge from the start time, and
     * the highlighted session name.
     */
    private void bindSessionItem(SearchItemViewHolder holder, SearchItem item) {
        UserBinder binder = (UserBinder) item.getEntity();
        long startTime = BinderUtil.getStartTime(binder);
        long endTime = BinderUtil.getEndTime(binder);
        // Times are formatted with the time shown plus the flag AndroidUtils returns for this
        // activity.
        String start = DateUtils.formatDateTime(activity, startTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(activity));
        String end = DateUtils.formatDateTime(activity, endTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(activity));
        if (holder.subtitleView != null) {
            holder.subtitleView.setText(ApplicationDelegate.getStringWithArgs(StringRes.time_range, start, end));
        }
        // The start time is placed in a Calendar so the Formatter date conversions can read it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        if (holder.monthView != null) {
            // %tb gives the locale's abbreviated month name; %td gives the two-digit day of month,
            // e.g. the 5th prints "05".
            holder.monthView.setText(String.format("%tb", calendar));
        }
        if (holder.dayView != null) {
            holder.dayView.setText(String.format("%td", calendar));
        }
        if (holder.highlightView != null) {
            imageOptions.highlight(binder.getDisplayName(), keyword).into(holder.highlightView);
        }
    }

    /**
     * Shows a task row: owning binder name, highlighted task name, and a "creator • date" line.
     */
    private void bindTodoItem(SearchItemViewHolder holder, SearchItem item) {
        Task task = (Task) item.getEntity();
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getEntityDisplayName(item.getInnerBoard()));
        }

        if (holder.highlightView != null) {
            imageOptions.highlight(task.getName(), keyword).into(holder.highlightView);
        }

        if (holder.subtitleView != null) {
            holder.subtitleView.setText(ActorNames.getFallbackName(task.getCreator()) + " \u2022 " + DateFormatter.formatDateShort(task.getCreatedTime()));
        }

        // Same workflow indicator rule as for transactions, using the task's object id.
        BinderEntity binderEntity = new BinderEntity(task.getObjectId());
        if (holder.workflowIndicator != null) {
            holder.workflowIndicator.setVisibility(binderEntity.isTypeUser() ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Shows a comment row: binder name, author avatar, update time, author name as seen in that
     * binder, and the highlighted comment text.
     */
    private void bindCommentItem(SearchItemViewHolder holder, SearchItem item) {
        Post post = (Post) item.getEntity();
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getEntityDisplayName(item.getInnerBoard()));
        }
        if (holder.coverView != null) {
            CoverViews.showMemberAvatarOrSelf(holder.coverView, post.getActor(), false);
        }
        if (holder.subtitleView != null) {
            holder.subtitleView.setText(DateFormatter.formatTimeOrDate(post.getUpdatedTime()));
        }
        if (holder.nameView != null) {
            holder.nameView.setText(ActorNames.getDisplayNameForUser(post.getActor(), item.getInnerBoard()));
        }
        if (holder.detailView != null) {
            imageOptions.highlight(post.getText(), keyword).into(holder.detailView);
        }
    }

    /**
     * Folder items also reach FILE_MODE, but only "file" and "signature" are matched here.
     */
    private void bindFileSearchItem(@NonNull SearchItemViewHolder holder, SearchItem item) {
        if ("file".equals(item.getType())) {
            bindFileItem(holder, item);
        } else if ("signature".equals(item.getType())) {
            bindSignatureItem(holder, item);
        }
    }

    /**
     * Signatures have no preview, so the thumbnail view is sized for signatures and given a fixed
     * icon.
     */
    private void bindSignatureItem(@NonNull SearchItemViewHolder holder, SearchItem item) {
        SignatureFile file = (SignatureFile) item.getEntity();
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getEntityDisplayName(item.getInnerBoard()));
        }
        if (holder.highlightView != null) {
            imageOptions.highlight(file.getName(), keyword).into(holder.highlightView);
        }
        if (holder.subtitleView != null) {
            holder.subtitleView.setText(ActorNames.getFallbackName(file.getCreator()) + " \u2022 " + DateFormatter.formatDateShort(file.getCreatedTime()));
        }
        if (holder.thumbnailView != null) {
            // Layout params are changed in place and set back, because the same thumbnail view is
            // recycled between file and signature rows with different sizes.
            ViewGroup.LayoutParams lp = holder.thumbnailView.getLayoutParams();
            lp.width = ApplicationDelegate.getDimensionPixelSize(DimenRes.signature_thumbnail_size);
            lp.height = ApplicationDelegate.getDimensionPixelSize(DimenRes.signature_thumbnail_size);
            holder.thumbnailView.setLayoutParams(lp);
            holder.thumbnailView.setImageResource(DrawableRes.signature_file_icon);

            // The workflow indicator is only updated inside the thumbnail branch, so a layout
            // without a thumbnail view leaves it as it was.
            BinderEntity binderEntity = new BinderEntity(file.getObjectId());
            if (holder.workflowIndicator != null) {
                holder.workflowIndicator.setVisibility(binderEntity.isTypeUser() ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Shows a file row: binder name, a one-line file name with its extension kept, "creator •
     * date", and a rounded thumbnail.
     */
    private void bindFileItem(@NonNull SearchItemViewHolder holder, SearchItem item) {
        Document2 document = (Document2) item.getEntity();

        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getEntityDisplayName(item.getInnerBoard()));
        }

        if (holder.highlightView != null) {
            // A one-shot layout listener is added on every bind, but updateTextWidth acts only while
            // textWidth is still 0. After that the first measurement stands for all file rows.
            holder.highlightView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.highlightView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateTextWidth(holder);
                }
            });
            // On the first bind textWidth is still 0, so the name is shown unshortened until the
            // measured width triggers a full rebind.
            setEllipsizedText(holder.highlightView, document);
        }

        if (holder.subtitleView != null) {
            holder.subtitleView.setText(ActorNames.getDisplayNameForUser(document.getCreator(), item.getInnerBoard()) + " \u2022 " + DateFormatter.formatDateShort(document.getCreatedTime()));
        }

        if (holder.thumbnailView != null) {
            ViewGroup.LayoutParams lp = holder.thumbnailView.getLayoutParams();
            lp.width = ApplicationDelegate.getDimensionPixelSize(DimenRes.file_thumbnail_size);
            lp.height = ApplicationDelegate.getDimensionPixelSize(DimenRes.file_thumbnail_size);
            holder.thumbnailView.setLayoutParams(lp);
            // The document id is stored as the view's tag so asynchronous loads can check that
            // this recycled view still shows the same document.
            holder.thumbnailView.setTag(document.getId());

            // A first page with no thumbnail path and page type 0 gets a generated page
            // placeholder; every other case goes through the thumbnail-path loader.
            if (document.getFirstPage() != null && StringUtils.isNullOrEmpty(document.getFirstPage().getThumbnailPath())
                    && document.getFirstPage().getPageType() == 0) {
                bindPageThumbnail(holder, document);
            } else {
                bindThumbnailWithListener(holder, document);
            }
        }

        // The workflow indicator is always hidden for plain files.
        if (holder.workflowIndicator != null) {
            holder.workflowIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first measurement is kept; the full rebind lets every visible file row redo its
     * ellipsizing with the real width.
     */
    private void updateTextWidth(@NonNull SearchItemViewHolder holder) {
        if (textWidth == 0) {
            textWidth = holder.highlightView.getWidth();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the character offset where the first line ends when the text is laid out at this
     * width with this paint, i.e. how many characters fit on one line; empty or null text gives 0.
     */
    private int measureLineEnd(String text, TextPaint paint, int width) {
        if (StringUtils.isNullOrEmpty(text)) {
            return 0;
        }

        // Line spacing multiplier 1 with no extra spacing and no font padding, so only the line
        // break position matters.
        StaticLayout measure = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return measure.getLineEnd(0);
    }

    // Shortens the name to one line while keeping the file extension visible.
    private void setEllipsizedText(TextView textView, Document2 document) {
        String name = document.getName() != null ? document.getName() : "";
        String ext;

        // While textWidth is 0 no measuring happens and the full name is highlighted as is.
        if (textWidth != 0) {
            TextPaint paint = textView.getPaint();
            // A name that fits on one line has length equal to lineEnd and is left unchanged.
            int lineEnd = measureLineEnd(name, paint, textWidth);

            if (name.length() > lineEnd) {
                ext = BinderFileUtil.getExtension(document);
                int extLen = StringUtils.isNullOrEmpty(ext) ? 0 : ext.length();
                // Room for the kept head is the first line minus three for the dots minus the
                // extension length, e.g. lineEnd 30 and "pdf" give 24 characters, then "...", then
                // ".pdf"; if this is 0 or less the name stays whole.
                int strLen = lineEnd - 3 - extLen;
                if (strLen > 0) {
                    name = name.substring(0, strLen) + "..."
                            + (StringUtils.isNullOrEmpty(ext) ? "" : "." + ext);
                }
            }
        }

        // Highlighting runs on the possibly shortened name, so a keyword inside the cut part is
        // not marked.
        imageOptions.highlight(name, keyword).into(textView);
    }

    /**
     * Loads the first page's thumbnail with Glide into the row, using the file-type icon as
     * placeholder and error image.
     */
    private void loadThumbnail(@NonNull SearchItemViewHolder holder, Document2 document) {
        // Skips the load when the view has been rebound to another document, so a late callback
        // cannot paint the wrong thumbnail.
        if (holder.thumbnailView.getTag().equals(document.getId())) {
            RequestOptions options = new RequestOptions();
            // Placeholder and error both use the icon for the document's extension, so a failed or
            // empty path still shows a type icon.
            options.placeholder(BinderFileUtil.getFileTypeByExtension(BinderFileUtil.getExtension(document)))
                    .error(BinderFileUtil.getFileTypeByExtension(BinderFileUtil.getExtension(document)))
                    .transform(new RoundedCornersTransformation(ApplicationDelegate.getDimensionPixelSize(DimenRes.thumbnail_corner_radius)));
            // Glide refuses to start a load for a destroyed activity, so nothing is requested
            // after the screen is gone.
            if (!activity.isDestroyed()) {
                Glide.with(activity).load(document.getFirstPage() != null ? document.getFirstPage().getThumbnailPath() : "")
                        .apply(options)
                        .into(holder.thumbnailView);
            }
        }
    }

    /**
     * Loads straight away; if the first page exists but has no thumbnail path yet, it also asks
     * the page to create one and reloads when the page reports a property change.
     */
    private void bindThumbnailWithListener(@NonNull SearchItemViewHolder holder, Document2 document) {
        Page page = document.getFirstPage();
        String thumbnailPath = page != null ? page.getThumbnailPath() : "";
        // With a path already present, or with no first page at all, a single load is enough.
        if (!StringUtils.isNullOrEmpty(thumbnailPath) || page == null) {
            loadThumbnail(holder, document);
        } else {
            loadThumbnail(holder, document);
            // String and int property callbacks both trigger a reload, which rechecks the view
            // tag; long property callbacks are ignored.
            page.createThumbnailPath(new EntityBase.PropertyListener() {
                @Override
                public void onStringProperty(String propName, String propValue) {
                    loadThumbnail(holder, document);
                }

                @Override
                public void onLongProperty(String propName, long propValue, long beforeValue) {
                }

                @Override
                public void onIntProperty(String propName, int propValue, String valueType) {
                    loadThumbnail(holder, document);
                }
            });
        }
    }

    /**
     * Loads a placeholder generated from the first page itself as the image, rounded like real
     * thumbnails and with the same placeholder as fallback.
     */
    private void bindPageThumbnail(@NonNull SearchItemViewHolder holder, Document2 document) {
        if (holder.thumbnailView.getTag().equals(document.getId())) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.transform(new RoundedCornersTransformation(ApplicationDelegate.getDimensionPixelSize(DimenRes.thumbnail_corner_radius)))
                    .placeholder(PageHelper.createPagePlaceholder(document.getFirstPage()))
                    .error(PageHelper.createPagePlaceholder(document.getFirstPage()));
            if (!activity.isDestroyed()) {
                // skipMemoryCache(false) keeps Glide's memory cache in use for this request.
                Glide.with(activity).load(PageHelper.createPagePlaceholder(document.getFirstPage()))
                        .apply(requestOptions)
                        .skipMemoryCache(false)
                        .into(holder.thumbnailView);
            }
        }
    }

    /**
     * Holds the header views; countView may be null if the header layout lacks it, which
     * bindHeader checks.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView badgeView;
        TextView countView;
        ConstraintLayout containerView;

        public HeaderViewHolder(@NonNull View convertView) {
            super(convertView);
            titleView = convertView.findViewById(ViewIds.header_title);
            containerView = convertView.findViewById(ViewIds.header_container);
            badgeView = convertView.findViewById(ViewIds.header_badge);
            countView = convertView.findViewById(ViewIds.header_count);
        }
    }

    /**
     * One holder type for every result layout; each field stays null when its id is absent from
     * the inflated layout, so bind methods null-check each view before use.
     */
    class SearchItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, nameView, monthView, dayView;
        TextView subtitleView;
        ImageView thumbnailView, iconView;
        TextView detailView;
        TextView highlightView;
        View dividerView;
        MXCoverView coverView;
        WorkFlowIndicator workflowIndicator;
        MXCoverView avatarCoverView;
        AppCompatImageView statusIconView;
        TextView binderTitleView;
        TextView memberCountView;

        public SearchItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds.title);
            nameView = view.findViewById(ViewIds.name);
            subtitleView = view.findViewById(ViewIds.subtitle);
            detailView = view.findViewById(ViewIds.detail);
            thumbnailView = view.findViewById(ViewIds.thumbnail);
            coverView = view.findViewById(ViewIds.cover);
            highlightView = view.findViewById(ViewIds.highlight);
            dividerView = view.findViewById(ViewIds.divider);
            // The divider background is tinted once per holder with the accent colour, not on
            // every bind.
            if (dividerView != null) {
                dividerView.getBackground().setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getThemeColor(dividerView, ColorIds.accent_color)));
            }
            monthView = view.findViewById(ViewIds.month);
            dayView = view.findViewById(ViewIds.day);
            iconView = view.findViewById(ViewIds.icon);
            workflowIndicator = view.findViewById(ViewIds.workflow_indicator);
            avatarCoverView = view.findViewById(ViewIds.avatar);
            statusIconView = view.findViewById(ViewIds.status_icon);
            binderTitleView = view.findViewById(ViewIds.binder_title);
            memberCountView = view.findViewById(ViewIds.member_count);
        }
    }

    /**
     * Glide transformation that center-crops to the target size and then rounds the corners with a
     * fixed pixel radius.
     */
    class RoundedCornersTransformation extends BitmapTransformation {
        /**
         * Constant bytes mixed into the disk cache key, so cached results are tied to this
         * transformation.
         */
        private final byte[] keyBytes = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);
        private int radius;

        public RoundedCornersTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            // The key is the constant bytes plus the radius as four big-endian bytes, so different
            // radii are cached separately.
            messageDigest.update(keyBytes);
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Cropping first makes the rounded corners fall on the final visible edges of the
            // target size.
            return TransformationUtils.roundedCorners(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight), radius);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RoundedCornersTransformation &&
                    radius == ((RoundedCornersTransformation) o).radius;
        }

        @Override
        public int hashCode() {
            // The hash depends only on the radius, matching equals.
            return Util.hashCode(
                    -569625254,
                    Util.hashCode(radius));
        }
    }

}
