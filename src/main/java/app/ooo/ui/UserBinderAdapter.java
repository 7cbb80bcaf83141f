/*
 * Lists user binders filtered by a search string. setUsers replaces the full list under the lock
 * and re-applies the current search. NameFilter copies that list under the same lock on the
 * filter's worker thread and keeps the binders whose title contains the search text. It then
 * publishes the result into filteredUsers, which backs the row count and binding. A row click
 * passes the binder stored as the item view's tag to the listener.
 */
package app.ooo.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserBinderAdapter extends RecyclerView.Adapter<UserBinderAdapter.UserViewHolder> {
    public interface OnUserClickListener {
        void onUserClicked(View v, UserBinder userBinder);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView avatar;
        private TextView nameText;
        private ImageView badge;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(ViewIds.user_item_avatar);
            nameText = itemView.findViewById(ViewIds.user_item_name);
            badge = itemView.findViewById(ViewIds.user_item_badge);
        }
    }

    private OnUserClickListener listener;
    /**
     * Replaced by a new list on every filter pass rather than changed in place.
     */
    private List<UserBinder> filteredUsers = new ArrayList<>();

    protected String searchText;
    private List<UserBinder> allUsers = new ArrayList<>();
    /**
     * Guards allUsers between setUsers and the filter's background copy.
     */
    protected final Object lock = new Object();
    protected Filter filter;

    public UserBinderAdapter(OnUserClickListener listener) {
        this.listener = listener;
    }

    /**
     * The tag set in onBindViewHolder is what identifies the clicked user.
     */
    private void onItemClick(View v) {
        final UserBinder user = (UserBinder) v.getTag();
        if (listener != null) {
            listener.onUserClicked(v, user);
        }
    }

    @Override
    public int getItemCount() {
        return filteredUsers.size();
    }

    /**
     * Created lazily once and reused, so successive searches go through one Filter.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new NameFilter();
        }
        return filter;
    }

    public void applySearch(String searchText) {
        this.searchText = searchText;
        final Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.searchText);
        }
    }

    /**
     * Replaces the full user list and re-applies the current search.
     *
     * @param users the list of UserBinders
     */
    public void setUsers(List<UserBinder> users) {
        synchronized (lock) {
            allUsers.clear();
            if (users != null) {
                allUsers.addAll(users);
            }
        }
        applySearch(searchText);
    }

    /**
     * Reads the searchText field, not the filter constraint, and compares case-insensitively in
     * the English locale. An empty search accepts everyone, while a binder with an empty title
     * never matches a non-empty search. For example, the search "Ann" against the title "Joanne"
     * becomes "joanne" containing "ann", which is a match.
     */
    protected boolean matches(UserBinder user) {
        if (TextUtils.isEmpty(searchText)) {
            return true;
        }
        final String userNameLC = BinderUtil.getBinderTitle(user);
        if (TextUtils.isEmpty(userNameLC)) {
            return false;
        }
        return userNameLC.toLowerCase(Locale.ENGLISH).contains(searchText.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final UserBinder user = filteredUsers.get(position);

        CoverViews.showBinderDefault(holder.avatar, user);

        final String binderName = BinderUtil.getBinderTitle(user);
        holder.nameText.setText(binderName);
        // The badge appears when the channel status is either of two specific values.
        boolean isStarOrPostbox = BinderUtil.getChannelStatus(user) == 20 || BinderUtil.getChannelStatus(user) == 10;
        holder.badge.setVisibility(isStarOrPostbox ? View.VISIBLE : View.GONE);

        holder.itemView.setTag(user);
        holder.itemView.setOnClickListener(this::onItemClick);
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_user_binder, parent, false);
        return new UserViewHolder(v);
    }

    private class NameFilter extends Filter {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return BinderUtil.getBinderTitle((UserBinder)resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults filterResults = new FilterResults();
            // Both branches work on a copy taken under the lock, so setUsers cannot change the
            // list during iteration. An empty or null constraint returns every user.
            if (constraint != null && constraint.length() != 0) {
                final List<UserBinder> list;
                synchronized (lock) {
                    list = new ArrayList<>(allUsers);
                }

                final int count = list.size();
                final List<UserBinder> matchedUsers = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    final UserBinder user = list.get(i);
                    if (matches(user)) {
                        matchedUsers.add(user);
                    }
                }

                filterResults.values = matchedUsers;
                filterResults.count = matchedUsers.size();
            } else {
                final List<UserBinder> list;
                synchronized (lock) {
                    list = new ArrayList<>(allUsers);
                }

                filterResults.values = list;
                filterResults.count = list.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Runs on the main thread, where swapping the reference and notifying keeps the count
            // and the bound rows consistent.
            filteredUsers = (List<UserBinder>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
