/*
 * Renders a list of contacts by inflating every adapter item straight into a LinearLayout
 * container, and handles taps and long presses on those item views. The adapter holds and sorts
 * the items. Each change, whether from setItems, addMembers or a removal, re-sorts the adapter and
 * then rebuilds all child views through refreshViews. A tap toggles the item's checkbox in select
 * mode, or otherwise opens a user or team profile; a long press can show a remove menu, and
 * choosing it drops the item and reports it to the MemberListListener. Nothing is drawn until
 * setContainer supplies the container; before that, changes only update the adapter.
 */
package com.belrazo.mepsdk.schedule;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util2.BinderUtil;

import app.feature.FeatureConfigHolder;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.StringRes;

import java.util.ArrayList;
import java.util.List;

public class MemberListView implements View.OnClickListener, View.OnLongClickListener, MemberListAdapter.ItemActionListener {
    protected Context context;
    protected MemberListAdapter adapter;
    protected LinearLayout container;
    /**
     * A value of 2 makes the adapter show role labels and makes the long-press menu depend on
     * binder state and access level.
     */
    private int layoutMode = 0;
    /**
     * Set by setItems from enablePlaceholder; it affects only item views built after the change.
     */
    protected boolean longClickEnabled = true;
    private boolean selectMode = false;
    protected MemberListListener listener;
    private boolean profileEnabled = true;
    private UserBinder binder;
    /**
     * A value of 30 makes the long-press check use BinderUtil.isWaitingToStart instead of
     * isActiveAndLive; it defaults to 10.
     */
    private int layoutType = 10;

    public interface MemberListListener {
        /**
         * Called after a member is removed through the item menu, once the views have been
         * rebuilt.
         */
        void onItemRemoved(ContactInfo contactInfo);

        /**
         * Receives actions forwarded from the adapter's item controls through onItemAction.
         */
        void onChildClick(View view);
    }

    public MemberListView(Context context, UserBinder binder, int layoutMode, MemberListListener listener) {
        // This constructor never enables select mode.
        this.init(context, binder, layoutMode, false, listener);
    }

    public MemberListView(Context context, int layoutMode, boolean selectMode, MemberListListener listener) {
        // This constructor sets no binder, so a long-press check in layout mode 2 works without
        // one unless setBinder is called later.
        this.init(context, null, layoutMode, selectMode, listener);
    }

    private void init(Context context, UserBinder binder, int layoutMode, boolean selectMode, MemberListListener listener) {
        this.context = context;
        this.listener = listener;
        this.binder = binder;
        adapter = new MemberListAdapter(context);
        this.layoutMode = layoutMode;
        this.selectMode = selectMode;
        adapter.setSelectMode(selectMode);

        if (this.layoutMode == 2) {
            adapter.setShowRoleLabel(true);
        }

        // Click events from controls inside an item reach onItemAction.
        adapter.setClickListener(this);
    }

    private void addItemView(int position) {
        if (adapter == null) return;

        int n = adapter.getCount();
        if (position >= 0 && position < n) {
            // A null convertView makes the adapter build a fresh view for each position, and each
            // view is appended, so the child order follows the adapter's sorted order.
            View itemView = adapter.getView(position, null, this.container);
            itemView.setOnClickListener(this);
            if (longClickEnabled) {
                itemView.setOnLongClickListener(this);
            }

            this.container.addView(itemView, this.container.getChildCount());
        }
    }

    private void openProfile(View v, final ContactInfo contactInfo) {
        if (contactInfo == null) return;

        Object target = contactInfo.getTarget();
        if (target instanceof User2) {
            User2 contact = (User2) target;
            // Deleted users get no profile screen.
            if (canOperateUser(contact)) {
                return;
            }
        }
        if (!FlagManager.getInstance().isEnabled(ChatFeature.viewProfile)) {
            return;
        }
        // BoardUser is a User2, so team-type board users must be caught here, before the User2
        // branch, to open the team profile.
        if ((target instanceof UserTeam) || ((target instanceof BoardUser) && ((BoardUser) target).isBoardMemberType())) {
            UserTeam team;
            if (target instanceof BoardUser) {
                team = ((BoardUser) target).getUserGroup();
            } else {
                team = (UserTeam) target;
            }
            if (team != null) {
                context.startActivity(TeamProfileDetailsActivity.newClientProfileIntent(context, team, true));
            }
        } else if (target instanceof User2) {
            User2 c = (User2) target;
            String userId = c.getUserId();
            // Users without an ID get no profile screen.
            if (!TextUtils.isEmpty(userId)) {
                context.startActivity(ProfileDetailsActivity.createChatMeetEditIntent(context, c, true, true));
            }
        } else if (target instanceof ResourceEntry) {
            contactInfo.getUser();
        }
    }

    private void removeMember(final ContactInfo info) {
        // The adapter is re-sorted and rebuilt before the listener is called, so the listener sees
        // the list without the item.
        adapter.removeItem(info);
        adapter.sortItems();
        refreshViews();
        if (listener != null) {
            listener.onItemRemoved(info);
        }
    }

    private void showItemMenu(View v, ContactInfo info) {
        PopupMenu popup = new PopupMenu(context, v);
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int key = item.getItemId();
                if (StringRes.remove == key) {
                    removeMember(info);
                }
                return false;
            }
        };

        Menu menu = popup.getMenu();
        // Remove is the only menu entry, and StringRes.remove serves as both its item ID and its
        // title.
        menu.add(0, StringRes.remove, 0, StringRes.remove);
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }


    private void refreshViews() {
        if (adapter != null && this.container != null) {
            this.container.removeAllViews();
            int n = adapter.getCount();
            // The adapter receives the last index as its layout mode: 3 items give 2, and an empty
            // adapter gives -1.
            adapter.setLayoutMode(n - 1);

            for(int i = 0; i < n; ++i) {
                this.addItemView(i);
            }

        }
    }

    public List<ContactInfo> getSelectedItems() {
        return adapter != null ? adapter.getSelectedItems() : null;
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
        this.refreshViews();
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }

    public void setSelectionEnabled(boolean enable) {
        if (adapter != null) {
            adapter.setShowExtraLabel(enable);
        }
    }

    public boolean canOperateUser(User2 contact) {
        // Returns true only for deleted contacts, which openProfile treats as a reason to show
        // nothing.
        boolean ok = false;
        if (contact.isDeleted()) {
            ok = true;
        } else {
            FeatureConfigHolder.getLayoutConfig();
        }
        return ok;
    }

    public boolean addMembers(List<ContactInfo> itemsAdded) {
        // Delegates to the two-argument form with notify set to true.
        return this.addMembers(itemsAdded, true);
    }

    public boolean addMembers(List<ContactInfo> itemsAdded, boolean notify) {
        if (itemsAdded != null && !itemsAdded.isEmpty() && adapter != null) {
            List<ContactInfo> allItems = new ArrayList<>();

            for (ContactInfo v : itemsAdded) {
                // Only items already in the adapter are filtered out, so two equal items in the
                // same input list are both added.
                if ((adapter != null
                        && !adapter.containsItem(v))
                ) {
                    allItems.add(v);
                }
            }

            adapter.addItems(allItems);
            adapter.sortItems();
            refreshViews();
            // Returns true for any non-empty input, even when every item was already present.
            return true;
        }

        return false;
    }

    public void refresh() {
        refreshViews();
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    protected void onItemClicked(View v) {
        if (this.container == null) return;

        MemberListAdapter.ViewHolder holder = (MemberListAdapter.ViewHolder) v.getTag();
        if (holder == null) return;
        ContactInfo info = holder.item;
        // The placeholder entry ignores taps.
        if (info == MemberListAdapter.placeholderItem ||  adapter == null ) return;

        if (selectMode) {
            // The item's selection mirrors the flipped checkbox, and then all views are rebuilt.
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
            holder.item.setSelected(holder.checkBox.isChecked());
            refreshViews();

        } else if (profileEnabled && info != null) {
            openProfile(v, info);
        }
    }

    @Override
    public void onClick(View v) {
        this.onItemClicked(v);
    }

    @Override
    public boolean onLongClick(View v) {
        // Every path returns true, so each long press is consumed, whether or not a menu appears.
        if (!this.selectMode && this.container != null) {
            MemberListAdapter.ViewHolder holder = (MemberListAdapter.ViewHolder) v.getTag();
            if (holder == null) {
                return true;
            } else {
                ContactInfo info = holder.item;
                if (info != MemberListAdapter.placeholderItem && info != null) {
                    boolean canOperateUser;
                    // The binder state that allows the menu depends on the layout type: waiting to
                    // start for type 30, active and live otherwise.
                    if (this.layoutType == 30) {
                        canOperateUser = BinderUtil.isWaitingToStart(binder);
                    } else {
                        canOperateUser = BinderUtil.isActiveAndLive(binder);
                    }
                    Object target = info.getTarget();
                    if (target instanceof User2) {
                        User2 contact = (User2) target;
                        // no menu for myself, unless it is a team
                        if ((contact.isMyself2() || TextUtils.equals(contact.getUserId(),
                                MyProfileInteractorImpl.getInstance().getSettings().getUserId()))
                                && (!(target instanceof BoardUser) || !((BoardUser) target).isBoardMemberType())
                                && !(target instanceof UserTeam)) {
                            return true;
                        }
                    }
                    // In layout mode 2, users that are not board users always get the menu. Board
                    // users get it only when the binder state allows it and they lack limited
                    // access.
                    if (this.layoutMode == 2) {
                        if (canOperateUser && (!(target instanceof BoardUser) || !((BoardUser) target).isLimitedAccess())) {
                            this.showItemMenu(v, info);
                        } else if (!(target instanceof BoardUser)) {
                            this.showItemMenu(v, info);
                        }
                    } else {
                        this.showItemMenu(v, info);
                    }
                }
                return true;
            }
        } else {
            return true;
        }
    }

    public void setItems(List<ContactInfo> items, boolean enablePlaceholder) {
        // enablePlaceholder both adds the placeholder entry and turns on long-press listeners for
        // the views that get built.
        this.longClickEnabled = enablePlaceholder;
        if (adapter != null) {
            adapter.clear();
            AndroidUtils.recycleView(container);
            // Null input is treated as an empty list, so the adapter ends up empty apart from an
            // optional placeholder.
            if (items == null) {
                items = new ArrayList<>();
            }

            adapter.addItems((List) items);
            if (enablePlaceholder) {
                adapter.add(MemberListAdapter.placeholderItem);
            }

            adapter.sortItems();
            refreshViews();
        }
    }

    @Override
    public void onItemAction(View v) {
        // Forwards the adapter's item actions unchanged to the listener, if one is set.
        if (this.listener != null) {
            this.listener.onChildClick(v);
        }
    }
}
