/*
 * Dashboard section that shows at most three live-chat templates in an ACDAdapter list, plus a
 * "more" card that summarises the rest. setACDData, addAcdItems and removeAcdItems each change
 * acdList, sort it by order number and call refreshViews. refreshViews sets the section's
 * visibility, restarts the once-a-minute poll and feeds the adapter. The poll runs on a
 * main-thread handler: it reads the office-hour status, stores it in ApplicationDelegate's shared
 * state (which ACDAdapter reads when binding) and reschedules itself until the view detaches or
 * the section has nothing to show.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.helpers.DashboardSectionHelper;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.ClientInternal;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class ACDLayout extends FrameLayout implements ACDAdapter.OnItemClickListener {
    /**
     * Opens LiveChatFragment in a stacked activity.
     */
    private static void openAcdList(Context context, View view) {
        UiUtils.startStackActivityWithArg(context, Navigator.getActivityClass(8), LiveChatFragment.class.getName(), null, LiveChatFragment.TAG);
    }

    private View contentView;
    private TextView titleView;
    private RecyclerView recyclerView;
    private MaterialCardView cardView;
    private AppCompatTextView summaryText;
    private ExUnreadBadgeTextView unreadBadge;

    private ACDAdapter adapter;
    /**
     * The full sorted list; the adapter only ever receives the first three entries of it, or all
     * of them when there are three or fewer.
     */
    private List<BinderTemplate> acdList = new ArrayList<>();
    /**
     * Runs on the main looper, so the status callback's notifyDataSetChanged and every reschedule
     * happen on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                // Poll once a minute and refresh the list.
                CoreManager.getInstance().getUserManager().readOfficeHourStatus(new com.belrazo.binder.model.interactor.Callback<Integer>() {
                    @Override
                    public void onSuccess(Integer idleDuration) {
                        ApplicationDelegate.getInstance().getState().setValue(idleDuration);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {

                    }
                });
                // Reschedules as soon as the request is issued rather than when it returns, so
                // polling continues even when readOfficeHourStatus reports an error.
                super.sendEmptyMessageDelayed(1000, 60000);
            }
        }
    };

    private final Comparator<BinderTemplate> comparator = (bt1, bt2) -> {
        return compareByRank(bt1, bt2);
    };

    private static int compareByRank(BinderTemplate bt1, BinderTemplate bt2) {
        try {
            return Integer.compare(Integer.valueOf(bt1.getOrderNum()), Integer.valueOf(bt2.getOrderNum()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ACDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void updateVisibility() {
        if (contentView != null) {
            // Inflating with this view as root returns the root itself, so this shows or hides the
            // whole ACDLayout. It is visible only when ACD is enabled for the current user and the
            // list is non-empty.
            contentView.setVisibility(CoreManager.getInstance().getUserManager().getCurrentUser().isAcdEnabled() && acdList.size() > 0 ? VISIBLE : GONE);
        }
    }

    private void initViews(Context context) {
        contentView = LayoutInflater.from(context).inflate(LayoutRes.layout_acd, this);
        titleView = contentView.findViewById(ViewIds.acd_title);
        recyclerView = contentView.findViewById(ViewIds.acd_list);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        adapter = new ACDAdapter(context);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        cardView = contentView.findViewById(ViewIds.acd_more_card);
        cardView.setOnClickListener(v -> openAcdList(context, v));
        summaryText = contentView.findViewById(ViewIds.acd_more_text);
        unreadBadge = contentView.findViewById(ViewIds.acd_more_badge);
    }

    private void refreshViews() {
        updateVisibility();
        // Clears any pending poll first so that repeated refreshViews calls do not start parallel
        // poll chains; sendEmptyMessage then starts a fresh chain with an immediate poll.
        handler.removeCallbacksAndMessages(null);
        if (CoreManager.getInstance().getUserManager().getCurrentUser().isAcdEnabled() && acdList.size() > 0) {
            handler.sendEmptyMessage(1000);
        } else {
            handler.removeCallbacksAndMessages(null);
        }

        // Example: with 5 templates, rows 0 to 2 are shown, the card reports 2 more, and its badge
        // adds up the unread counts of the binders at indices 3 and 4.
        if (acdList.size() > 3) {
            // Add first 3 conversations to list.
            adapter.setItems(acdList.subList(0, 3));
            adapter.notifyDataSetChanged();

            cardView.setVisibility(ACDLayout.VISIBLE);
            String liveChatName = DashboardSectionHelper.getSectionLabel("livechat");
            // A non-empty "livechat" section label switches the card to the generic "view more"
            // text instead of a count.
            if (!liveChatName.isEmpty()) {
                summaryText.setText(getResources().getString(StringRes.acd_view_more));
            } else {
                summaryText.setText(getResources().getQuantityString(PluralRes.acd_more_count,
                        acdList.size() - 3, (acdList.size() - 3)));
            }
            int unreadCount = 0;
            for (int i = 3; i < acdList.size(); i++) {
                UserBinder binder = acdList.get(i).getBinder();
                if (binder != null) {
                    unreadCount += binder.getFeedUnreadCount();
                }
            }
            unreadBadge.setUnreadCount(unreadCount);
        } else {
            adapter.setItems(acdList);
            adapter.notifyDataSetChanged();

            // With three or fewer templates, all of them are listed and the card is hidden.
            cardView.setVisibility(ACDLayout.GONE);
        }
    }

    private void sortList() {
        Collections.sort(acdList, comparator);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void addAcdItems(List<BinderTemplate> acd) {
        acdList.addAll(acd);
        sortList();
        refreshViews();
    }

    public void removeAcdItems(List<BinderTemplate> acd) {
        acdList.removeAll(acd);
        sortList();
        refreshViews();
    }

    /**
     * The given list's contents are not added. A non-null argument only re-sorts the current
     * acdList before the views are refreshed.
     */
    public void refreshList(List<BinderTemplate> acd) {
        if (acd != null) {
            sortList();
        }
        refreshViews();
    }

    @Override
    public void onItemClick(BinderTemplate item) {
        ClientInternal.openLiveChat(item, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the poll chain so that it does not keep running for a detached view.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces the contents of the list; a null argument leaves it empty, which hides the section
     * and stops the poll.
     */
    public void setACDData(List<BinderTemplate> acd) {
        acdList.clear();
        if (acd != null) {
            acdList.addAll(acd);
            sortList();
        }
        refreshViews();
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
