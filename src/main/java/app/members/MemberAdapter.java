/*
 * Shows member rows in a RecyclerView and filters them by a case-insensitive match on display
 * name. Callers hand over the full list with setItems and the query and hideAll flag with
 * applyFilter. The nested filter builds a new list on a worker thread while holding lock, puts an
 * empty header item in front, then swaps it into visibleItems on the UI thread and reports the
 * count to the fragment's listener. Per-row action states set through setPendingState are kept in
 * a map keyed by item equality and applied each time a row is bound. Taps on a row's button go to
 * the listener.
 */
package app.members;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.livechat.MEPClientDelegate;
import app.resources.ChatCallbacks;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {
    /**
     * Guards allItems and hideAll while the worker thread reads them, and the swap of visibleItems
     * when results are published.
     */
    protected final Object lock = new Object();

    protected Filter filter;
    /**
     * When true, an empty query yields no rows and no header is added, so the list is empty until
     * a query is typed.
     */
    private boolean hideAll;
    private String query;
    private List<MemberItem> allItems = new ArrayList<>();
    private final List<MemberItem> visibleItems = new ArrayList<>();
    /**
     * Action state per item, holding only 1 or 3, read by bindStatus. Lookups use
     * MemberItem.equals/hashCode, so a newly built item for the same relation or binder finds the
     * same entry.
     */
    private final Map<MemberItem, Integer> pendingStates = new HashMap<>();
    private List<BizGroupMember> groupMembers;
    private SelectionListener selectionListener;
    private MemberListFragment.AdapterListener adapterListener;

    class MemberFilter extends Filter {
        /**
         * Runs on the filter's worker thread. Matching reads the query field through matchesQuery
         * rather than the prefix argument, so applyFilter must set the field before filtering
         * starts.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            List<MemberItem> filtered = new ArrayList<>();
            // With an empty prefix, every item is kept unless hideAll is set. In that case the
            // result stays empty.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    if (!hideAll) {
                        filtered.addAll(allItems);
                    }
                }
            } else {
                synchronized (lock) {
                    // Keeps items whose display name contains the stored query. Items with an
                    // empty name never match.
                    for (int index = 0; index < allItems.size(); index++) {
                        MemberItem item = allItems.get(index);
                        if (matchesQuery(item)) {
                            filtered.add(item);
                        }
                    }
                }
            }
            // Prepend an empty item that is shown as the header row.
            if (filtered.size() > 0 && !hideAll) {
                filtered.add(0, new MemberItem());
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        /**
         * Runs on the UI thread. It replaces the visible rows and redraws them before telling the
         * listener, so the listener sees the new list.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                visibleItems.clear();
                visibleItems.addAll((List<MemberItem>) results.values);
                notifyDataSetChanged();
                if (adapterListener != null) {
                    // The second argument is true only when nothing matched a non-empty query,
                    // which lets the fragment tell "no search results" apart from "no members".
                    adapterListener.onEmptyStateChanged(results.count, results.count == 0 && !TextUtils.isEmpty(query));
                }
            }
        }
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private MaterialButton actionButton;
        private final ViewGroup container;

        private CircularProgressIndicator progressIndicator;
        private MaterialButton retryButton;

        public MemberViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(ViewIds.eq);
            timeText = itemView.findViewById(ViewIds.dq);
            actionButton = itemView.findViewById(ViewIds.RE);
            container = itemView.findViewById(ViewIds.Yc);

            progressIndicator = itemView.findViewById(ViewIds.Wp);
            retryButton = itemView.findViewById(ViewIds.iq);
        }
    }

    private void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Every row button goes here. The view argument is not consulted, and the selection decision
     * is left to the listener.
     */
    private void onItemAction(MemberItem item, View view) {
        if (adapterListener != null) {
            adapterListener.onItemSelected(item);
        }
    }

    /**
     * Maps the row's pending state to the button and progress indicator. A missing state counts as
     * 0 and uses the default text.
     */
    private void bindStatus(MemberViewHolder viewHolder, MemberItem item) {
        ChatCallbacks.UnreadCountListener listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getResendInvitationListener();
        // The status container is shown only while the client delegate supplies a
        // resend-invitation listener.
        viewHolder.container.setVisibility(listener != null ? View.VISIBLE : View.GONE);

        // An entry holding 0 is dropped when read. setPendingState itself only ever stores 1 or 3.
        Integer status = pendingStates.get(item);
        if (status == null) {
            status = 0;
        } else if (status == 0) {
            pendingStates.remove(item);
        }

        // State 1 gives a blank, non-checkable button with the progress indicator showing. State 3
        // swaps in the other string and disables the button. Any other state uses the default
        // string, enabled.
        String statusString = status == 1
                ? ""
                : viewHolder.actionButton.getContext().getString(StringRes.rm);
        viewHolder.actionButton.setText(status == 3 ? viewHolder.actionButton.getContext().getString(StringRes.eo) : statusString);
        viewHolder.actionButton.setEnabled(status != 3);
        viewHolder.actionButton.setCheckable(status != 1);

        viewHolder.progressIndicator.setVisibility(status == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Scans groupMembers for the first entry with this user id and returns true only if its status
     * is 40. A null or empty list, or no match, gives false.
     */
    private boolean isAdmin(String userId) {
        boolean isAdmin = false;
        if (groupMembers != null && !groupMembers.isEmpty()) {
            for (BizGroupMember member : groupMembers) {
                if (member.getUserId().equals(userId)) {
                    isAdmin = member.getStatus() == 40;
                    break;
                }
            }
        }
        return isAdmin;
    }

    /**
     * Header rows (type 1) are not bound. Member rows get name, time label, button handler and
     * status. The retry button is always hidden.
     */
    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            return;
        }

        MemberItem item = visibleItems.get(position);

        UserRelation relation = item.getRelation();
        UserBinder userBinder = item.getUserBinder();
        String name = item.getDisplayName();
        holder.nameText.setText(name);
        long sortTime = item.getSortTime();
        holder.timeText.setText(ApplicationDelegate.getStringWithArgs(StringRes.De, CountFormatter.formatTime(sortTime)));
        // A sort time of 0 means no timestamp is known, so the label is hidden instead of showing
        // a formatted zero.
        holder.timeText.setVisibility(sortTime == 0 ? View.GONE : View.VISIBLE);

        // The listener is replaced on each bind, so a recycled holder always acts on the item it
        // currently shows.
        holder.actionButton.setOnClickListener(v -> onItemAction(item, v));

        bindStatus(holder, item);

        if (userBinder != null && BinderUtil.hasChannelType(userBinder)) {
            relation = CoreManager.getInstance().getSyncStatus().findRelationOf(userBinder);
            if (relation != null && relation.getRelationStatus() != 200) {
                isAdmin(relation.getUserId());
            }
        }

        MepUiUtil.isSsoConfigured(MyProfileInteractorImpl.getInstance().getSettings());
        CoreManager.getInstance().getUserManager().getCurrentGroup().isReady();

        holder.retryButton.setVisibility(View.GONE);
    }

    /**
     * Type 1 inflates the header layout and any other type inflates the row layout. Both use the
     * same holder class, whose views are only touched when a member row is bound.
     */
    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.q5, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.p5, parent, false);
        }
        return new MemberViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * The header is the only item with neither relation nor binder. It counts as a header only
     * while hideAll is false, matching the cases where the filter inserts it.
     */
    @Override
    public int getItemViewType(int position) {
        MemberItem item = visibleItems.get(position);
        return item.getRelation() == null && item.getUserBinder() == null && !hideAll ? 1 : 2;
    }

    /**
     * Created once and reused, so repeated filter calls go through one Filter, which handles one
     * request at a time.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new MemberFilter();
        }
        return filter;
    }

    /**
     * States 1 and 3 are stored. Any other value clears the entry, so the row falls back to the
     * default button. For example, 2 removes the entry.
     */
    public void setPendingState(MemberItem item, int status) {
        if (status == 1 || status == 3) {
            pendingStates.put(item, status);
        } else {
            pendingStates.remove(item);
        }
        // The redraw is posted 200 ms later on a Handler bound to the calling thread's Looper, so
        // this must be called from a Looper thread such as the main thread.
        new Handler().postDelayed(this::refresh, 200);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    interface SelectionListener {
    }

    public void setAdapterListener(MemberListFragment.AdapterListener listener) {
        this.adapterListener = listener;
    }

    /**
     * Both fields are stored before filtering because performFiltering and matchesQuery read them,
     * not the argument alone. Results arrive later through publishResults.
     */
    public void applyFilter(String query, boolean hideAll) {
        this.query = query;
        this.hideAll = hideAll;
        Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setGroupMembers(List<BizGroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }

    /**
     * Compares in the English locale so casing does not depend on the device language. For
     * example, "Anna" matches the query "NN", because "anna" contains "nn".
     */
    protected boolean matchesQuery(MemberItem item) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        String title = item.getDisplayName();
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        return title.toLowerCase(java.util.Locale.ENGLISH).contains(query.toLowerCase(java.util.Locale.ENGLISH));
    }

    /**
     * Returns the live list, header row included, so callers see changes made by later filter
     * runs.
     */
    public List<MemberItem> getVisibleItems() {
        return visibleItems;
    }

    /**
     * The list is held by reference. Setting items keeps the current query and hideAll.
     */
    public void setItems(List<MemberItem> items) {
        // Re-running the filter rebuilds visibleItems. Until publishResults runs, getItemCount
        // still reports the previous rows.
        this.allItems = items;
        applyFilter(query, hideAll);
    }
}
