/*
 * Renders binders in a RecyclerView as a recent section sorted newest first and an other section,
 * each led by a header row, followed by one footer row holding a progress bar. setBinders fills
 * both lists, sorts the recents, then puts a blank UserBinder at index 0 of each non-empty list.
 * getItemViewType shows any entry whose board id is empty as a header, and maps positions to
 * recents first, then to others offset by recentBinders.size(). The keyword from setKeyword is
 * highlighted in recent titles and in the member names of other rows. It shows only on the next
 * rebind, because setKeyword triggers no refresh.
 */
package com.belrazo.mepsdk.binderlist;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.ApplicationDelegate;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;
import app.ui2.HighlightBuilder;

/**
 * The view type codes shared by onCreateViewHolder and getItemViewType are 0 for a header, 1 for a
 * recent binder, 2 for an other binder and 3 for the footer, which always takes the last position.
 */
public class BinderListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Index 0 holds the header placeholder whenever the list is non-empty; rows appear in list
     * order, so the list has to be sorted before that placeholder goes in.
     */
    List<UserBinder> recentBinders = new ArrayList();
    /**
     * Positions past the recent section index into this list after subtracting
     * recentBinders.size(); index 0 is again the header placeholder when the list is non-empty.
     */
    List<UserBinder> otherBinders = new ArrayList();
    /**
     * Orders newest first by the time getSortTime picks for each binder.
     */
    private final Comparator<UserBinder> comparator = (o1, o2) -> compareByTime(o1, o2);
    /**
     * Read only when the footer is bound, to show or hide its progress bar.
     */
    private boolean loading;
    /**
     * Built once in the constructor and reused for every row; matched text gets the theme's
     * highlight colour over a transparent background.
     */
    private HighlightBuilder highlighter;
    /**
     * Starts empty; with an empty keyword every member counts as a match in matchesKeyword, since
     * any name contains the empty string.
     */
    private String keyword = "";
    private Context context;

    public BinderListAdapter2(Context context) {
        this.context = context;
        highlighter = new HighlightBuilder();
        highlighter.setBackgroundColor(Color.TRANSPARENT)
                .setForegroundColor(ThemeColors.getThemeColor(context, ColorIds.highlight_color,
                        Color.TRANSPARENT));
    }

    /**
     * Returns a negative value when o1 is newer, so larger times sort first; times 200 and 100
     * give -1 and o1 goes ahead. Equal times give 0, and Collections.sort keeps such binders in
     * their current relative order.
     */
    private int compareByTime(UserBinder o1, UserBinder o2) {
        long time1 = getSortTime(o1);
        long time2 = getSortTime(o2);
        if (time1 < time2)
            return 1;
        else if (time1 > time2)
            return -1;
        else
            return 0;
    }

    /**
     * A started meeting uses its start time and an unstarted one its creation time; any other
     * binder uses its last feed timestamp, falling back to the inner board's updated time when
     * that is zero or negative.
     */
    private long getSortTime(UserBinder ic) {
        long time;
        if (ic.isMeet()) {
            if (ic.isMeetStarted())
                time = ic.getMeetStartTime();
            else
                time = ic.getCreatedTime();
        } else {
            time = ic.getLastFeedTimestamp();
            if (time <= 0) {
                time = ic.getInnerBoard().getUpdatedTime();
            }
        }

        return time;
    }

    /**
     * Creates a new OpenChat for each tap with the adapter's context; the clicked view is not
     * used.
     */
    private void openChat(UserBinder item, View view) {
        OpenChat oc = new OpenChat(context, null);
        oc.openChat(item);
    }

    /**
     * More than three members shows a label for the members beyond three, so 5 members pass 2 to
     * the more_members string; three or fewer hide it. A binder without its own cover gets a grid
     * avatar, otherwise the default cover.
     */
    private void bindOtherAvatar(OtherViewHolder holder, UserBinder item) {
        int total = item.getTotalMembers();
        if (total > 3) {
            String count = ApplicationDelegate.getStringWithArgs(StringRes.more_members, total - 3);
            holder.countView.setText(count);
            holder.countView.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setVisibility(View.GONE);
        }

        holder.avatarView.setVisibility(View.VISIBLE);
        if (!item.hasCover())
            CoverViews.showBinderGrid(holder.avatarView, item, false);
        else
            CoverViews.showBinderDefault(holder.avatarView, item);
    }

    /**
     * Builds the member line of an other row with keyword matches listed first and the remaining
     * members after them, all comma separated.
     */
    private void bindOtherItem(OtherViewHolder holder, UserBinder item, int position) {
        holder.nameView.setText(BinderUtil.getBinderTitle(item));

        List<BoardUser> list = item.getInnerBoard().getMembers();
        Iterator<BoardUser> it = list.iterator();
        String names = "";
        // Each match is appended and then removed through the iterator from the list getMembers
        // returned, so the second pass sees only non-matching members; members A, B, C with only B
        // matching give "B, A, C".
        while (it.hasNext()) {
            BoardUser user = it.next();
            if (matchesKeyword(user, keyword)) {
                names += ActorNames.getDisplayName(user) + ", ";
                it.remove();
            }
        }
        Iterator<BoardUser> it2 = list.iterator();
        while (it2.hasNext()) {
            BoardUser user = it2.next();
            names += ActorNames.getDisplayName(user) + ", ";
        }
        // Cuts the trailing ", " left by the last append; an empty string here means the member
        // list was empty.
        if (!TextUtils.isEmpty(names)) {
            names = names.substring(0, names.length() - 2);
            holder.infoView.setVisibility(View.VISIBLE);
            // Highlights the keyword within the joined names while setting them on infoView.
            highlighter.highlightWords(names, keyword, true).into(holder.infoView);
        } else {
            holder.infoView.setText("");
        }

        holder.badgeView.setUnreadCount(item.getFeedUnreadCount());
        bindOtherAvatar(holder, item);
        // The listener is replaced on every bind, so a recycled view opens the binder it currently
        // shows.
        holder.itemView.setOnClickListener(v -> openChat(item, v));
    }

    /**
     * Same member count label and cover choice as bindOtherAvatar, applied to a recent row's
     * views.
     */
    private void bindRecentAvatar(RecentViewHolder holder, UserBinder item) {
        int total = item.getTotalMembers();
        if (total > 3) {
            String count = ApplicationDelegate.getStringWithArgs(StringRes.more_members, total - 3);
            holder.countView.setText(count);
            holder.countView.setVisibility(View.VISIBLE);
        } else {
            holder.countView.setVisibility(View.GONE);
        }

        holder.avatarView.setVisibility(View.VISIBLE);
        if (!item.hasCover())
            CoverViews.showBinderGrid(holder.avatarView, item, false);
        else
            CoverViews.showBinderDefault(holder.avatarView, item);
    }

    /**
     * Recent rows highlight the keyword in the title rather than in member names, and show a
     * last-updated line instead of members.
     */
    private void bindRecentItem(RecentViewHolder holder, UserBinder item, int position) {
        highlighter.highlight(BinderUtil.getBinderTitle(item), keyword).into(holder.nameView);

        // Formats the same time that placed this row in sortRecent, so the shown time agrees with
        // the row order.
        String timestamp = CountFormatter.formatCount(getSortTime(item), false);
        String lastUpdate = ApplicationDelegate.getStringWithArgs(StringRes.last_updated, timestamp);
        holder.infoView.setText(lastUpdate);

        holder.badgeView.setUnreadCount(item.getFeedUnreadCount());
        bindRecentAvatar(holder, item);
        holder.itemView.setOnClickListener(v -> openRecentChat(item, v));
    }

    private void openRecentChat(UserBinder item, View view) {
        OpenChat oc = new OpenChat(context, null);
        oc.openChat(item);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 1 and 2 inflate the same item layout but wrap it in different holder classes,
        // which onBindViewHolder uses to pick the data list; any other type falls through to the
        // footer.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.binder_list_header,
                    parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.binder_list_item,
                    parent, false);
            return new RecentViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.binder_list_item,
                    parent, false);
            return new OtherViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    LayoutRes.binder_list_footer, parent, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checked first so the last position is always the footer; with both lists empty the count
        // is 1 and position 0 is the footer.
        if (position == getItemCount() - 1)
            return 3;
        // With recents of a header plus 2 binders and others of a header plus 4, there are 9 rows:
        // position 3 maps to otherBinders index 0, a header, and position 8 is the footer.
        if (!recentBinders.isEmpty() && position < recentBinders.size()) {
            return TextUtils.isEmpty(recentBinders.get(position).getBoardId()) ? 0 : 1;
        } else {
            return TextUtils.isEmpty(otherBinders.get(position - recentBinders.size()).getBoardId())
                    ? 0 : 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A header's title depends on which section its position falls in.
        if (holder instanceof HeaderViewHolder) {
            if (!recentBinders.isEmpty() && position < recentBinders.size())
                ((HeaderViewHolder) holder).titleView.setText(StringRes.recent_chats);
            else
                ((HeaderViewHolder) holder).titleView.setText(StringRes.other_chats);
        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setVisibility(loading ?
                    View.VISIBLE : View.GONE);
        } else if (holder instanceof RecentViewHolder) {
            // Recent rows index recentBinders directly because that section starts at position 0.
            bindRecentItem((RecentViewHolder) holder, recentBinders.get(position), position);
        } else if (holder instanceof OtherViewHolder) {
            // Other rows subtract the full size of the recent section, its header included.
            bindOtherItem((OtherViewHolder) holder, otherBinders.get(position - recentBinders.size()), position);
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the footer row, present even when both lists are empty.
        return recentBinders.size() + otherBinders.size() + 1;
    }

    /**
     * 重新排序Recentbinders列表
     */
    public void sortRecent() {
        // Caching is switched on for every recent binder only while the sort runs and switched off
        // right after it.
        for (UserBinder userBinder : recentBinders) {
            userBinder.setCacheEnabled(true);
        }

        Collections.sort(recentBinders, comparator);
        for (UserBinder userBinder : recentBinders) {
            userBinder.setCacheEnabled(false);
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Sorting runs before the header placeholder is inserted, so the placeholder is never compared
     * by time and stays at index 0. The caller's lists are copied into the adapter's own lists, so
     * later adds or removes on them change nothing shown until the next call.
     */
    public void setBinders(List<UserBinder> recents, List<UserBinder> others) {
        recentBinders.clear();
        recentBinders.addAll(recents);
        sortRecent();
        if (recentBinders != null && !recentBinders.isEmpty()) // recent chats header
            recentBinders.add(0, new UserBinder());

        otherBinders.clear();
        otherBinders.addAll(others);
        if (!otherBinders.isEmpty())
            otherBinders.add(0, new UserBinder());

        // Redraws every row, since the positions of both sections can shift.
        notifyDataSetChanged();
    }

    /**
     * Only turning loading on refreshes the list; turning it off just stores the flag, and the
     * progress bar hides on the footer's next bind.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading)
            notifyDataSetChanged();
    }

    /**
     * 匹配NAME,EMAIL, PHONE, ID
     */
    private boolean matchesKeyword(BoardUser user, String keyword) {
        // The display name is compared case-insensitively with the keyword as given, spaces
        // included.
        if (ActorNames.getDisplayName(user).toLowerCase().contains(keyword.toLowerCase()))
            return true;

        // Spaces are stripped for the remaining fields, so a keyword of "555 12" matches a phone
        // number of "5551234".
        if (!TextUtils.isEmpty(keyword))
            keyword = keyword.replace(" ", "");

        String email = user.getEmail();
        if (!TextUtils.isEmpty(email) && email.toLowerCase().contains(keyword.toLowerCase()))
            return true;

        email = user.getDisplayEmail();
        if (!TextUtils.isEmpty(email) && email.toLowerCase().contains(keyword.toLowerCase()))
            return true;

        // Phone numbers are compared as stored; only the keyword is lower-cased.
        String phone = user.getPhoneNumber();
        if (!TextUtils.isEmpty(phone) && phone.contains(keyword.toLowerCase()))
            return true;

        phone = user.getDisplayPhoneNumber();
        if (!TextUtils.isEmpty(phone) && phone.contains(keyword.toLowerCase()))
            return true;

        // Both ids are compared case-insensitively; the first field that contains the keyword ends
        // the search with true.
        String id = user.getUniqueId();
        if (!TextUtils.isEmpty(id) && id.toLowerCase().contains(keyword.toLowerCase()))
            return true;

        id = user.getDisplayId();
        if (!TextUtils.isEmpty(id) && id.toLowerCase().contains(keyword.toLowerCase()))
            return true;

        return false;
    }

    /**
     * Holds the title view of a section header row.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.header_title);
        }
    }

    /**
     * Looks up the row's views once per inflated view so binding needs no repeated findViewById
     * calls.
     */
    class RecentViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView infoView;
        private ExUnreadBadgeTextView badgeView;
        public MXCoverView avatarView;
        public TextView countView;

        public RecentViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds.binder_name);
            infoView = itemView.findViewById(ViewIds.binder_info);
            badgeView = itemView.findViewById(ViewIds.unread_badge);
            avatarView = itemView.findViewById(ViewIds.binder_cover);
            countView = itemView.findViewById(ViewIds.member_count);
        }
    }

    /**
     * Same views and ids as RecentViewHolder; a separate class so onBindViewHolder can tell the
     * two sections apart by holder type.
     */
    class OtherViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView infoView;
        private ExUnreadBadgeTextView badgeView;
        public MXCoverView avatarView;
        public TextView countView;

        public OtherViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ViewIds.binder_name);
            infoView = itemView.findViewById(ViewIds.binder_info);
            badgeView = itemView.findViewById(ViewIds.unread_badge);
            avatarView = itemView.findViewById(ViewIds.binder_cover);
            countView = itemView.findViewById(ViewIds.member_count);
        }
    }

    /**
     * Holds the footer's progress bar, shown or hidden from the loading flag.
     */
    class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(ViewIds.loading_progress);
        }
    }
}
