/*
 * Feeds a RecyclerView with member rows built from two sources: a base member list and a list of
 * search results. updateList merges them into mItems, the list actually shown. Along the way it
 * can filter search results by keyword, sorts the merged list, and appends add and invite action
 * rows. Positions map to three row kinds: members, actions, and a load-more footer that always
 * takes the last position. Binding dims disabled rows, applies either multi-check or single-mark
 * selection, and sends taps to OnMemberActionListener. MemberListCallback then gets a last chance
 * to adjust each member row.
 */
package com.belrazo.mepsdk.contactlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.resources.ColorIds;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import util.StringUtils2;
import app.theme.ThemeColors;

public class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "com.belrazo.mepsdk.y1.g";
    /**
     * Appended after mMembers on each rebuild. While this list is non-empty, the merged list is
     * also sorted.
     */
    private List<MemberItem> mSearchResults;
    private List<MemberItem> mMembers;
    /**
     * The displayed list. updateList replaces it wholesale, so direct edits such as addMember last
     * only until the next rebuild.
     */
    private List<MemberItem> mItems;
    /**
     * Placeholders with no entity, so their identity-based equality keeps list.remove from
     * matching any real member.
     */
    MemberItem mAddItem;
    MemberItem mInviteItem;
    private MemberListCallback mCallback;
    private OnMemberActionListener mListener;
    private Context mContext;
    private MemberItem mSelectedItem;
    /**
     * 1 means multi-check with checkboxes; 0 means single choice tracked in mSelectedItem. The
     * default -1 and any other value only report clicks.
     */
    private int mSelectionMode;
    private boolean mFilterEnabled;
    private boolean mEditable = true;
    /**
     * While true, rebuilds drop trailing teams and both action rows, and the footer spinner is
     * shown.
     */
    private boolean mLoadingMore;
    private boolean mAddItemEnabled;
    private boolean mInviteItemEnabled;
    private String mSearchKeyword;
    private String mGroupName;
    private boolean mShowLoadMoreProgress;

    public interface OnMemberActionListener {
        void onMemberClicked(MemberItem item);
        void onAddMemberClicked();
        void onInviteMemberClicked();
        void onMemberCheckChanged(MemberItem item, boolean check);
        boolean isSelectionLimitReached();
        boolean canSelectMember(MemberItem item);
        void onMemberSelectionChanged(Object obj, boolean check);
    }

    public interface MemberListCallback {
        void onBindMember(MemberViewHolder holder, MemberItem item);
        void onDataChanged(List<MemberItem> list);
    }

    class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        private View footerView;
        private ProgressBar progressBar;

        public LoadMoreViewHolder(View view) {
            super(view);
            this.progressBar = view.findViewById(ViewIds.progress_bar);
            this.footerView = view.findViewById(ViewIds.load_more_footer);
        }
    }

    class ActionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView iconView;

        public ActionViewHolder(View view) {
            super(view);
            this.titleText = view.findViewById(ViewIds.tv_name);
            this.iconView = view.findViewById(ViewIds.iv_icon);
        }
    }

    public void setListener(OnMemberActionListener memberActionListener) {
        this.mListener = memberActionListener;
    }

    public void clearMembers() {
        List<MemberItem> list = this.mMembers;
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Neither this nor clearMembers rebuilds the display; call refresh afterwards.
     */
    public void setMembers(List<MemberItem> list) {
        this.mMembers.clear();
        this.mMembers.addAll(list);
    }

    /**
     * Sorts case-insensitively by name while the name cache is on. During the sort, names come
     * from the cache and are built only for items whose cache is empty. Caching is switched off at
     * the end, so later getName calls rebuild.
     */
    private void sortWithTeams(List<MemberItem> list) {
        Log.d(TAG, "sortWithTeams start");
        for (MemberItem item : list) {
            item.setUseCachedName(true);
        }
        Collections.sort(list, (first, second) -> compareSortNames(first, second));
        // While more results are loading, the teams at the end of the sorted list are held back.
        if (this.mLoadingMore) {
            ArrayList trailingTeams = new ArrayList();
            // Walks back from the end and stops at the first non-team. Example: the sorted list
            // [Ann, Bob, TeamX, TeamY] collects TeamY, then TeamX. removeAll matches with
            // MemberItem.equals, so any other item with the same group id is removed too.
            for (int size = list.size() - 1; size >= 0 && (list.get(size).getEntity() instanceof UserTeam); size--) {
                trailingTeams.add(list.get(size));
            }
            list.removeAll(trailingTeams);
        }
        for (MemberItem item2 : list) {
            item2.setUseCachedName(false);
        }
        Log.d(TAG, "sortWithTeams end");
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return 4;
        }
        if (this.mItems.get(position) == this.mAddItem || this.mItems.get(position) == this.mInviteItem) {
            return 8;
        }
        return 2;
    }

    private static int compareMembers(MemberItem memberItem, MemberItem memberItem2) {
        return memberItem.getName().compareToIgnoreCase(memberItem2.getName());
    }

    public List<MemberItem> getSearchResults() {
        return this.mSearchResults;
    }

    private static int compareSortNames(MemberItem memberItem, MemberItem memberItem2) {
        return memberItem.getName().compareToIgnoreCase(memberItem2.getName());
    }

    /**
     * Creates the three lists once. mItems is later replaced by updateList, while the other two
     * are only cleared and refilled.
     */
    public MemberListAdapter(Context context, MemberListCallback callback) {
        this.mMembers = new ArrayList<>();
        this.mItems = new ArrayList<>();
        this.mSearchResults = new ArrayList<>();
        this.mAddItem = new MemberItem<>();
        this.mInviteItem = new MemberItem<>();
        this.mFilterEnabled = false;
        this.mLoadingMore = false;
        this.mAddItemEnabled = false;
        this.mInviteItemEnabled = false;
        this.mSearchKeyword = "";
        this.mShowLoadMoreProgress = false;
        this.mSelectionMode = -1;
        this.mContext = context;
        this.mCallback = callback;
    }

    public void setSearchResults(List<MemberItem> list) {
        this.mSearchResults.clear();
        this.mSearchResults.addAll(list);
        updateList();
    }

    /**
     * Rebinds only the footer row, which is always the last position.
     */
    public void setShowLoadMoreProgress(boolean show) {
        this.mShowLoadMoreProgress = show;
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * Sorting here orders only mMembers. When search results exist, updateList sorts the merged
     * list again.
     */
    public void addMembers(List<MemberItem> list, boolean sorted) {
        this.mMembers.addAll(list);
        if (sorted) {
            Collections.sort(this.mMembers, (first, second) -> compareMembers(first, second));
        }
        updateList();
    }

    /**
     * Like setFilterEnabled, this only stores the value; it takes effect on the next updateList.
     */
    public void setSearchKeyword(String keyword) {
        this.mSearchKeyword = keyword;
    }

    public void setFilterEnabled(boolean enabled) {
        this.mFilterEnabled = enabled;
    }

    public boolean isFilterEnabled() {
        return this.mFilterEnabled;
    }

    /**
     * Puts the row at position 0 of the displayed list without touching mMembers, so the next
     * rebuild drops it. Both branches leave the item first.
     */
    public void addMember(MemberItem memberItem) {
        if (this.mItems.size() >= 1) {
            this.mItems.add(0, memberItem);
        } else {
            this.mItems.add(memberItem);
        }
        notifyDataSetChanged();
    }

    /**
     * True when nothing is shown or only action rows are. remove works by equals, which for the
     * placeholders means identity, so no real member is taken out of the copy.
     */
    public boolean isEmptyList() {
        List<MemberItem> items = this.mItems;
        if (items == null || items.isEmpty()) {
            return true;
        }
        ArrayList list = new ArrayList();
        list.addAll(this.mItems);
        list.remove(this.mAddItem);
        list.remove(this.mInviteItem);
        return list.isEmpty();
    }

    /**
     * The rebuild order matters: members, then search results, then one sort over both, then
     * action rows at the end so they stay below every member. With no search results, members keep
     * the order addMembers left them in.
     */
    public void updateList() {
        Log.d(TAG, "updateDataChange");
        List<MemberItem> items = new ArrayList<>();
        ArrayList merged = new ArrayList(this.mMembers);
        if (!this.mSearchResults.isEmpty()) {
            if (isFilterEnabled() && !TextUtils.isEmpty(this.mSearchKeyword)) {
                for (MemberItem memberItem : this.mSearchResults) {
                    // With filtering on and a keyword set, only matching search results are
                    // merged. Entries from mMembers are never filtered.
                    if (StringUtils2.containsKeyword(memberItem.getName(), this.mSearchKeyword)) {
                        merged.add(memberItem);
                    }
                }
            } else {
                merged.addAll(this.mSearchResults);
            }
            sortWithTeams(merged);
        }
        if (!merged.isEmpty()) {
            items.addAll(merged);
        }
        this.mItems = items;
        // Action rows are added only when enabled, not loading more, and at least one member is
        // present. An empty list stays empty, so getItemCount returns 0.
        if (this.mAddItemEnabled && !this.mLoadingMore && !items.isEmpty()) {
            this.mItems.add(this.mAddItem);
        }
        if (this.mInviteItemEnabled && !this.mLoadingMore && !this.mItems.isEmpty()) {
            this.mItems.add(this.mInviteItem);
        }
        MemberListCallback callback = this.mCallback;
        if (callback != null) {
            // The callback receives the displayed list, including any action rows.
            callback.onDataChanged(this.mItems);
        }
        notifyDataSetChanged();
    }

    public void setSelectionMode(int selectionMode) {
        this.mSelectionMode = selectionMode;
    }

    /**
     * Rebuilds only on a real change, because the flag alters which rows updateList keeps.
     */
    public void setLoadingMore(boolean isLoadMore) {
        Log.d(TAG, "showLoadMore isLoadMore = {}", Boolean.valueOf(isLoadMore));
        if (this.mLoadingMore != isLoadMore) {
            this.mLoadingMore = isLoadMore;
            updateList();
        }
    }

    public void setAddItemEnabled(boolean enabled) {
        this.mAddItemEnabled = enabled;
    }

    public void setInviteItemEnabled(boolean enabled) {
        this.mInviteItemEnabled = enabled;
    }

    @Override
    public int getItemCount() {
        // One extra row for the load-more footer.
        if (this.mItems.size() != 0) {
            return this.mItems.size() + 1;
        }
        return 0;
    }

    class AddItemClickListener implements View.OnClickListener {
        AddItemClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (MemberListAdapter.this.mListener != null) {
                MemberListAdapter.this.mListener.onAddMemberClicked();
            }
        }
    }

    class InviteItemClickListener implements View.OnClickListener {
        InviteItemClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (MemberListAdapter.this.mListener != null) {
                MemberListAdapter.this.mListener.onInviteMemberClicked();
            }
        }
    }

    /**
     * Rows are recycled, so each member bind resets alpha, checkbox, background, click listener,
     * status icon and detail visibility. Only then is the holder handed to the callback, which can
     * override any of them.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String str;
        if (viewHolder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadMoreHolder = (LoadMoreViewHolder) viewHolder;
            // The spinner follows mLoadingMore and the footer view follows mShowLoadMoreProgress;
            // the two are independent.
            loadMoreHolder.progressBar.setVisibility(this.mLoadingMore ? View.VISIBLE : View.GONE);
            loadMoreHolder.footerView.setVisibility(this.mShowLoadMoreProgress ? View.VISIBLE : View.GONE);
        } else if (viewHolder instanceof ActionViewHolder) {
            MemberItem actionItem = this.mItems.get(position);
            if (actionItem == this.mAddItem) {
                ActionViewHolder actionHolder = (ActionViewHolder) viewHolder;
                actionHolder.titleText.setText(StringRes.add_member);
                actionHolder.iconView.setImageResource(ResourceIdsMain.ic_add_member);
                viewHolder.itemView.setOnClickListener(new AddItemClickListener());
            } else if (actionItem == this.mInviteItem) {
                ActionViewHolder actionHolder = (ActionViewHolder) viewHolder;
                actionHolder.titleText.setText(StringRes.invite_member);
                actionHolder.iconView.setImageResource(ResourceIdsMain.ic_invite_member);
                viewHolder.itemView.setOnClickListener(new InviteItemClickListener());
            }
        } else {
            MemberViewHolder holder = (MemberViewHolder) viewHolder;
            MemberItem item = this.mItems.get(position);
            // Disabled rows are drawn at 30% opacity and ignore taps in both selection modes.
            if (item.isEnabled()) {
                holder.coverView.setAlpha(1.0f);
                holder.nameText.setAlpha(1.0f);
                holder.detailText.setAlpha(1.0f);
            } else {
                holder.coverView.setAlpha(0.3f);
                holder.nameText.setAlpha(0.3f);
                holder.detailText.setAlpha(0.3f);
            }
            boolean multiSelect = this.mSelectionMode == 1;
            holder.checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
            if (multiSelect) {
                holder.checkBox.setChecked(item.isSelected());
                if (item.isSelected() && item.isEnabled()) {
                    ConstraintLayout constraintLayout = holder.container;
                    constraintLayout.setBackgroundColor(ThemeColors.getColor(constraintLayout, ColorIds.selected_background));
                } else {
                    ConstraintLayout constraintLayout2 = holder.container;
                    constraintLayout2.setBackgroundColor(ThemeColors.getColor(constraintLayout2, ColorIds.default_background));
                }
                // A tap does nothing on a disabled row, while not editable, or when the listener
                // refuses the member. Unchecking is always allowed; checking needs the selection
                // limit not to be reached. The row is rebound at its current binding position,
                // then both listener callbacks get the new state.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!item.isEnabled() || !MemberListAdapter.this.mEditable) {
                            return;
                        }
                        if (MemberListAdapter.this.mListener == null || MemberListAdapter.this.mListener.canSelectMember(item)) {
                            if (item.isSelected() || MemberListAdapter.this.mListener == null || !MemberListAdapter.this.mListener.isSelectionLimitReached()) {
                                item.setSelected(!item.isSelected());
                                MemberListAdapter.this.notifyItemChanged(holder.getBindingAdapterPosition());
                                if (MemberListAdapter.this.mListener != null) {
                                    MemberListAdapter.this.mListener.onMemberCheckChanged(item, item.isSelected());
                                }
                                if (MemberListAdapter.this.mListener != null) {
                                    MemberListAdapter.this.mListener.onMemberSelectionChanged(item, item.isSelected());
                                }
                            }
                        }
                    }
                });
            } else {
                MemberItem selectedItem = this.mSelectedItem;
                // Compared with equals, so another MemberItem wrapping the same user or group id
                // also counts as the selected one.
                boolean isSelectedItem = selectedItem != null && selectedItem.equals(item);
                holder.selectedMark.setVisibility(isSelectedItem ? View.VISIBLE : View.GONE);
                if (isSelectedItem && item.isEnabled()) {
                    ConstraintLayout constraintLayout3 = holder.container;
                    constraintLayout3.setBackgroundColor(ThemeColors.getColor(constraintLayout3, ColorIds.highlight_background));
                    // Drawable alpha runs from 0 to 255, so 26 gives roughly 10% opacity of the
                    // highlight colour.
                    holder.container.getBackground().setAlpha(26);
                } else {
                    ConstraintLayout constraintLayout4 = holder.container;
                    constraintLayout4.setBackgroundColor(ThemeColors.getColor(constraintLayout4, ColorIds.default_background));
                }
                // Uses the same disabled, editable and canSelectMember checks as multi-check. Only
                // mode 0 keeps a selection; any other mode just reports the click.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!item.isEnabled() || !MemberListAdapter.this.mEditable) {
                            return;
                        }
                        if (MemberListAdapter.this.mListener == null || MemberListAdapter.this.mListener.canSelectMember(item)) {
                            if (MemberListAdapter.this.mSelectionMode == 0) {
                                // Records the item and rebinds so the mark moves to the tapped
                                // row.
                                MemberListAdapter.this.mSelectedItem = item;
                                MemberListAdapter.this.notifyDataSetChanged();
                            }
                            if (MemberListAdapter.this.mListener != null) {
                                MemberListAdapter.this.mListener.onMemberClicked(item);
                            }
                        }
                    }
                });
            }
            Object entity = item.getEntity();
            if (entity instanceof User2) {
                User2 contact = (User2) entity;
                holder.nameText.setText(ActorNames.getNameOrEmpty(contact));
                boolean isExternalRestricted = MepUiUtil.isExternalRestricted(contact);
                holder.badgeView.setVisibility(isExternalRestricted ? View.VISIBLE : View.GONE);
                // The cover indicator needs the cover flag on, the limited-access flag off, and a
                // non-guest contact.
                boolean showIndicator = FeatureFlags.isCoverFeatureEnabled() && !FeatureFlags.isLimitedAccessEnabled() && !contact.isGuest();
                CoverViews.showMemberAvatarOrSelf(holder.coverView, contact, showIndicator);
                holder.detailText.setText(MepUiUtil.getFullDisplayName(contact));
            } else if (entity instanceof UserTeam) {
                UserTeam userTeam = (UserTeam) entity;
                holder.nameText.setText(userTeam.getGroupName());
                // Type 20 teams use their own plural resource. The member count both picks the
                // plural form and fills its placeholder.
                if (userTeam.getType() == 20) {
                    str = this.mContext.getResources().getQuantityString(PluralRes.member_count_type_20, userTeam.getMembersCount(), Integer.valueOf(userTeam.getMembersCount()));
                } else {
                    str = this.mContext.getResources().getQuantityString(PluralRes.member_count, userTeam.getMembersCount(), Integer.valueOf(userTeam.getMembersCount()));
                }
                holder.detailText.setText(str);
                holder.badgeView.setVisibility(MepUiUtil.isRestrictedItem(userTeam) ? View.VISIBLE : View.GONE);
                CoverViews.showEntityCover(holder.coverView, userTeam);
            }
            // The null check covers layouts without a status icon. The icon is hidden on every
            // bind, so only the callback can reveal it.
            ImageView imageView = holder.statusIcon;
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
            holder.detailText.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(item.isEnabled());
            MemberListCallback callback = this.mCallback;
            if (callback != null) {
                callback.onBindMember(holder, item);
            }
        }
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {
        final MemberListCallback callback;
        ConstraintLayout container;
        MXCoverView coverView;
        TextView detailText;
        CheckBox checkBox;
        ViewStub extraStub;
        ImageView badgeView;
        AppCompatImageView selectedMark;
        TextView nameText;
        ImageView statusIcon;

        public MemberViewHolder(View view, MemberListCallback callback) {
            super(view);
            this.callback = callback;
            this.container = view.findViewById(ViewIds.item_container);
            this.badgeView = view.findViewById(ViewIds.iv_badge);
            this.nameText = view.findViewById(ViewIds.tv_name);
            this.detailText = view.findViewById(ViewIds.tv_detail);
            this.coverView = view.findViewById(ViewIds.cover_view);
            this.checkBox = view.findViewById(ViewIds.checkbox);
            this.statusIcon = view.findViewById(ViewIds.iv_status);
            this.extraStub = view.findViewById(ViewIds.view_stub);
            this.selectedMark = this.itemView.findViewById(ViewIds.iv_selected_mark);
        }
    }

    /**
     * Inflates by the type from getItemViewType: 4 is the footer, 8 an action row, anything else a
     * member row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 4) {
            return new LoadMoreViewHolder(LayoutInflater.from(this.mContext).inflate(LayoutRes.item_load_more, parent, false));
        }
        if (viewType == 8) {
            return new ActionViewHolder(LayoutInflater.from(this.mContext).inflate(LayoutRes.item_member_action, parent, false));
        }
        return new MemberViewHolder(LayoutInflater.from(this.mContext).inflate(LayoutRes.item_member, parent, false), this.mCallback);
    }

    /**
     * Does not rebuild, so the old results stay shown until updateList runs.
     */
    public void clearSearchResults() {
        this.mSearchResults.clear();
    }

    /**
     * Returns a new list holding the displayed rows minus both action rows. Members kept out of
     * the display by the keyword filter are not included.
     */
    public List<MemberItem> getMembers() {
        ArrayList list = new ArrayList();
        list.addAll(this.mItems);
        list.remove(this.mAddItem);
        list.remove(this.mInviteItem);
        return list;
    }

    /**
     * Removes by equals, so items wrapping the same user or group id go even when they are
     * different instances. Search results are left untouched.
     */
    public void removeMembers(List<MemberItem> list) {
        this.mMembers.removeAll(list);
        updateList();
    }

    public void refresh() {
        updateList();
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }

    /**
     * Does not rebind; call refresh or another notify method to show the mark.
     */
    public void setSelectedItem(MemberItem memberItem) {
        this.mSelectedItem = memberItem;
    }

    /**
     * While not editable, taps on rows change nothing.
     */
    public void setEditable(boolean editable) {
        this.mEditable = editable;
        notifyDataSetChanged();
    }

    /**
     * True when a row is checked, or, in single choice, when one was picked.
     */
    public boolean hasSelection() {
        if (this.mSelectedItem != null) {
            return true;
        }
        // Only displayed rows are checked, through getMembers.
        for (MemberItem item : getMembers()) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }
}
