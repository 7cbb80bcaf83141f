/*
 * Shows UserBinder rows in a RecyclerView. onCreateViewHolder inflates a row, and its holder looks
 * up the cover, title and badge views once. onBindViewHolder fills those views from the binder at
 * each position and makes a tap open that binder's chat by board id. The rows come from whatever
 * list setBinders last handed over.
 */
package com.belrazo.mepsdk.binderlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class FlowListAdapter extends RecyclerView.Adapter<FlowListAdapter.UserBinderViewHolder> {

    private Context context;

    /**
     * Starts empty, so getItemCount is 0 until setBinders supplies a list.
     */
    private List<UserBinder> binders = new ArrayList<>();

    public FlowListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public UserBinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.userBinderItem, parent, false);
        return new UserBinderViewHolder(view);
    }

    private static void openBinder(UserBinder userBinder, View v) {
        // The view argument goes unused; only the board id decides which chat opens.
        MepClient.openChat(userBinder.getBoardId(), 0L, null);
    }

    @Override
    public void onBindViewHolder(UserBinderViewHolder holder, int position) {
        UserBinder userBinder = binders.get(position);

        // Each child view is optional: findViewById gives null when the row layout lacks that id,
        // and that part is then skipped.
        if (holder.titleView != null) {
            holder.titleView.setText(BinderUtil.getBinderTitle(userBinder));
        }

        if (holder.coverView != null) {
            CoverViews.showBinderDefault(holder.coverView, userBinder);
        }

        if (holder.unreadBadge != null) {
            holder.unreadBadge.setUnreadCount(userBinder.getFeedUnreadCount());
        }

        // Set again on every bind because holders are reused for other positions; the lambda
        // captures this position's binder, so a tap opens the row now shown.
        holder.itemView.setOnClickListener(v -> openBinder(userBinder, v));
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    public void setBinders(List<UserBinder> binders) {
        // The caller's list is kept, not copied, so later changes to it are seen by getItemCount
        // and onBindViewHolder.
        this.binders = binders;
    }

    class UserBinderViewHolder extends RecyclerView.ViewHolder {

        private MXCoverView coverView;
        private TextView titleView;
        private ExUnreadBadgeTextView unreadBadge;

        public UserBinderViewHolder(View view) {
            super(view);
            coverView = view.findViewById(ViewIds.userBinderCover);
            titleView = view.findViewById(ViewIds.userBinderTitle);
            unreadBadge = view.findViewById(ViewIds.userBinderUnreadBadge);
        }
    }


}
