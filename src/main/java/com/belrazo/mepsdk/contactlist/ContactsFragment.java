/*
 * Shows a searchable list of users, teams and client groups, driven by a presenter that is created
 * in onCreate and bound to the views at the end of onCreateViewLazy. A bitmask in contactType
 * decides what is loaded. reload and searchByKeyword turn its bits into presenter calls, and the
 * presenter answers through the TeamListView callbacks (setListItems, showItemsWithFlag,
 * showSplitItems, showPresence and others), which fill MemberListAdapter. Typed text goes through
 * onSearchInput, which debounces an 800 ms message to searchByKeyword. Scrolling to the last row
 * asks for the next page, and each idle scroll refreshes presence for the visible users. The
 * filter screen returns a new mask through onActivityResult, and reload runs at most once per five
 * seconds unless a caller first resets lastReloadTime.
 */
package com.belrazo.mepsdk.contactlist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Observable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.feed.MemberManager;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import theme.ThemeColors;
import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists contacts, teams and client groups with search, filtering and invitation entries.
 */
public class ContactsFragment extends BaseFragment implements MemberListAdapter.OnMemberActionListener, TeamListView, View.OnClickListener, MemberListAdapter.MemberListCallback {
    private static final String TAG = "ContactsFragment";

    /**
     * Bitmask of what the list shows: bit 1 is internal users, bit 2 the external scope, bit 4
     * teams of type 10 and bit 8 client groups of type 20. 15 sets all four bits and takes the
     * unfiltered paths in reload and searchByKeyword. onCreate overwrites it from the contact_type
     * argument, and applyFilter overwrites it from filterType. If arguments exist but lack
     * contact_type, the value becomes 0, which matches no loading branch in reload.
     */
    protected int contactType = 15;

    protected RecyclerView mRecyclerView;
    protected MXNoDataView mNoDataView;
    protected Button mRetryButton;

    protected TextView mKeywordView;

    protected View mToolbarContainer;
    public MemberListAdapter mMemberListAdapter;

    /**
     * Set by the filter screen. It narrows pushed items only when the mask is exactly 2, where
     * showItem then drops them. It is also forwarded to setMenuItems and openChat.
     */
    private boolean filterAvailableClient = false;
    /**
     * True while search mode is on. It decides whether reaching the list end pages through search
     * or through the plain list, and whether onSearchInput schedules a query.
     */
    protected boolean mIsSearchModel;
    /**
     * Trimmed keyword of the pending or last search; showSearchView clears it when search mode
     * ends.
     */
    private String mKeyword = "";
    /**
     * Set by MyScrollListener while the list moves, so showBinderList can skip repaints
     * mid-scroll.
     */
    private boolean mIsScrolling = false;

    private TextView inviteButton;
    private View inviteEmailHintView;

    protected View mEmptyStateView;

    protected boolean isShowAllStatus = false;

    /**
     * Passed unchanged to the presenter's load calls. Unlike loadMoreEnabled, this class never
     * toggles it.
     */
    protected boolean isLoadMoreEnable = true;
    protected TextView searchTipView;

    protected TextView footerView;
    protected TeamView presenter;
    protected TextView inviteInternalButton;
    protected TextView inviteClientButton;

    private ConstraintLayout filterButtonLayout;
    private TextView filterCountView;
    private TextView filterLabelView;
    private TextView filterIconView;

    private boolean presenceEnabled = true;

    private View errorView;

    /**
     * Time in milliseconds of the last reload that went through. A value of 0 lets the next reload
     * bypass the five-second throttle.
     */
    private long lastReloadTime = 0;

    /**
     * Gates end-of-list paging in MyScrollListener; it mirrors the last value given to
     * setLoadingVisible.
     */
    private boolean loadMoreEnabled = true;

    /**
     * Mask chosen on the filter screen, with the same bit meanings as contactType; applyFilter
     * copies it into contactType.
     */
    private int filterType = 15;
    private String openFrom;
    /**
     * Unfiltered teams and client groups from the last showSplitItems call. filterListItems
     * derives the shown subset from it, so a filter change can reuse the cache without a new
     * request.
     */
    private List<MemberItem> allItems = new ArrayList<>();

    /**
     * True only when the whole string is a plus sign followed by zero or more digits. "+4412"
     * matches, "4412" and "+44 12" do not, and a lone "+" also matches. Null or empty input
     * returns false before the regex runs.
     */
    public static boolean isPhoneNumber(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        String phoneNumber = "^[+][0-9]*";
        Pattern pattern = Pattern.compile(phoneNumber);
        Matcher matcher = pattern.matcher(s);

        return matcher.matches();
    }

    @Override
    protected boolean hasLoadingView() {
        return true;
    }

    /**
     * Email invites need both the invite_support_email argument and the invite_by_email feature
     * flag; with no arguments the result is false.
     */
    private boolean isInviteSupportEmail() {
        if (getArguments() != null) {
            boolean emailIsEnabled = FlagManager.getInstance().isEnabled(ChatFeature.invite_by_email);
            boolean enabled = getArguments().getBoolean("invite_support_email", false);
            return enabled && emailIsEnabled;
        }
        return false;
    }

    /**
     * Invite type from the arguments, or 0 when there are none or the key is absent. The
     * predicates below compare it with fixed codes.
     */
    private int getInviteType() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("invite_type", 0);
    }

    /**
     * Codes 7, 22, 23 and 5 count as client invites, and through canInvite any of them hides both
     * invite buttons.
     */
    protected boolean isClientInviteType() {
        int inviteType = getInviteType();
        if (inviteType == 7 || inviteType == 22
                || inviteType == 23 || inviteType == 5) {
            return true;
        }
        return false;
    }

    private boolean isInviteType24() {
        return getArguments() != null && getArguments().containsKey("invite_type") && getArguments().getInt
                ("invite_type", 0) == 24;
    }

    protected boolean isSpecialInviteType() {
        int inviteType = getInviteType();
        if (inviteType == 1 || inviteType == 27
                || inviteType == 26) {
            return true;
        }
        return false;
    }

    private boolean isInviteType28() {
        return getInviteType() == 28;
    }

    private boolean isInviteType21() {
        return getArguments() != null && getArguments().containsKey("invite_type") && getArguments().getInt
                ("invite_type", 0) == 21;
    }

    private boolean isShowInviteUserInContacts() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("is_show_invite_user_in_contacts_list", false);
    }

    private boolean isCreateEdit() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("is_create_edit", false);
    }

    protected boolean isFromSocial() {
        return TextUtils.equals(openFrom, "open_from_social");
    }

    /**
     * Invites are allowed unless the invite type is 21, 24 or a client code, or the screen was
     * opened from social. Type 28 is allowed only with is_create_edit. Example: type 28 without
     * is_create_edit gives false, and with it gives true.
     */
    private boolean canInvite() {
        return !isInviteType21() && !isClientInviteType() && !isInviteType24()
                && (!isInviteType28() || isCreateEdit()) && !isFromSocial();
    }

    private void refreshPresence() {
        queryVisiblePresence();
    }

    /**
     * Repaints every row when either observed client flag changes. It is registered in
     * onCreateViewLazy and removed in onDestroyView, so it stays registered only while the views
     * exist.
     */
    private Observable.OnPropertyChangedCallback mContactListChangeListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int id) {
            if (observable == ClientInternal.observeMeetFlag() || observable == ClientInternal.observeInviteFlag()) {
                mMemberListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Debounce target: onSearchInput cancels and re-posts message 200 with an 800 ms delay, so
     * only the last keystroke of a burst reaches searchByKeyword.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                searchByKeyword();
            }
        }
    };

    /**
     * Runs the keyword search for the bits of contactType. It does nothing without a presenter or
     * a keyword. When the client is not linked, search stays false and the adapter is only
     * refreshed.
     */
    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + mKeyword);
        if (presenter == null || TextUtils.isEmpty(mKeyword)) {
            return;
        }
        if (mMemberListAdapter != null) {
            mMemberListAdapter.setSearchKeyword(mKeyword);
        }
        boolean search = false;
        MemberScope memberScope = MemberScope.ALL;
        if (MepClient.isLinked()) {
            // A partial mask first clears rows of the other kind. If teams or client groups are in
            // the mask, member rows are cleared and the locally filtered team rows stay; otherwise
            // leftover search results are cleared.
            if (contactType != 15) {
                if ((contactType & 4) != 0 || (contactType & 8) != 0) {
                    if (mMemberListAdapter != null) {
                        mMemberListAdapter.clearMembers();
                    }
                } else {
                    if (mMemberListAdapter != null) {
                        mMemberListAdapter.clearSearchResults();
                    }
                }
                // Bits 1 and 2 pick the scope: 1 alone is INTERNAL, 2 alone is EXTERNAL, and both
                // is ALL. A mask with neither bit, such as 4 (teams only), leaves search false, so
                // only a refresh happens. Example: mask 5 clears member rows and searches
                // INTERNAL.
                if (((contactType & 1) != 0) && ((contactType & 2) == 0)) {
                    memberScope = MemberScope.INTERNAL;
                    search = true;
                } else if (((contactType & 1) == 0) && ((contactType & 2) != 0)) {
                    memberScope = MemberScope.EXTERNAL;
                    search = true;
                } else if (((contactType & 1) != 0) && ((contactType & 2) != 0)) {
                    memberScope = MemberScope.ALL;
                    search = true;
                }
            } else {
                search = true;
                memberScope = MemberScope.ALL;
            }
        }
        if (search) {
            presenter.openChat(mKeyword, isShowAllStatus, isLoadMoreEnable, memberScope, filterAvailableClient);
        } else {
            if (mMemberListAdapter != null) {
                mMemberListAdapter.refresh();
            }
        }
    }

    /**
     * Collects the User2 entities in the visible row range and hands them to
     * presenter.showBinders. It returns early when the list is not on screen. Positions are read
     * only from a LinearLayoutManager; otherwise lastVisibleItem stays -1 and nothing is queried.
     */
    private void queryVisiblePresence() {
        if (mMemberListAdapter == null || mRecyclerView == null || !mRecyclerView.isShown()) {
            Log.d(TAG, "queryPresence mRecyclerView.isShown() = {}", mRecyclerView != null && mRecyclerView.isShown());
            return;
        }
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        int firstVisibleItem = -1;
        int lastVisibleItem = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
            firstVisibleItem = lm.findFirstVisibleItemPosition();
            lastVisibleItem = lm.findLastVisibleItemPosition();
        }
        List<MemberItem> allItems = mMemberListAdapter.getMembers();
        // A first position of -1 is clamped to 0, and the end is capped at the list size. Example:
        // first 3 and last 6 on a 6-item list gives subList(3, 6); a last position of 7 on that
        // list fails the check and queries nothing.
        firstVisibleItem = firstVisibleItem < 0 ? 0 : firstVisibleItem;
        if (lastVisibleItem >= 0 && lastVisibleItem <= allItems.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstVisibleItem, lastVisibleItem);
            List<User2> contacts = new ArrayList<>();
            for (MemberItem visibleItem : allItems.subList(firstVisibleItem, Math.min(lastVisibleItem + 1, allItems.size()))) {
                EntityBase model = visibleItem.getEntity();
                if (model instanceof User2) {
                    contacts.add((User2) model);
                }
            }
            if (presenter != null) {
                presenter.showBinders(contacts);
            }
        }
    }

    /**
     * Opens the invitation screen with the current keyword, passing false where inviteByPhone
     * passes true. Group flows also add extra_email_off when the client-wide email invite switch
     * is off.
     */
    private void inviteByEmail() {
        if (isFromDirectConversation()) {
            startActivity(SendInvitationActivity.createFromDirectConversationIntent(getContext(), false,
                    mKeyword));
        } else {
            Intent intent = SendInvitationActivity.createFromGroupConversationIntent(getContext(), false, mKeyword);
            if (ClientInternal.isInviteEmailOff()) {
                intent.putExtra("extra_email_off", true);
            }
            startActivity(intent);
        }
    }

    protected boolean isFromDirectConversation() {
        if (getArguments() != null) {
            return getArguments().getBoolean("is_from_direct_conversation", false);
        }
        return false;
    }

    /**
     * With no cached entries it calls presenter.showEmptyState. Otherwise it rebuilds the shown
     * list from allItems without a new request; loadTeamList below follows the same rule.
     */
    private void loadClientGroupList() {
        if (allItems.isEmpty()) {
            Log.d(TAG, "loadClientGroupList from server");
            presenter.showEmptyState();
        } else {
            Log.d(TAG, "loadClientGroupList set local");
            filterListItems();
        }
    }

    private void loadTeamList() {
        if (allItems.isEmpty()) {
            Log.d(TAG, "loadTeamList from server");
            presenter.showEmptyState();
        } else {
            Log.d(TAG, "loadTeamList set local");
            filterListItems();
        }
    }

    /**
     * Selects entries from allItems. Teams of type 10 are kept when bit 4 is set. Type 20 entries
     * are kept when bit 8 is set and the current group has client groups enabled. The result
     * replaces the adapter's search results. Even with mask 15 an item is added at most once,
     * because the two type checks exclude each other.
     */
    private void filterListItems() {
        List<MemberItem> teamList = new ArrayList<>();
        for (MemberItem item : allItems) {
            EntityBase entity = item.getEntity();
            if ((contactType & 4) != 0) {
                if (entity instanceof UserTeam && ((UserTeam) entity).getType() == 10) {
                    teamList.add(item);
                }
            }
            if (CoreManager.getInstance().getUserManager().getCurrentGroup().isClientGroupEnabled() && (contactType & 8) != 0) {
                if (entity instanceof UserTeam && ((UserTeam) entity).getType() == 20) {
                    teamList.add(item);
                }
            }
        }
        if (mMemberListAdapter != null) {
            mMemberListAdapter.setSearchResults(teamList);
        }
    }

    /**
     * Group flows with invite type 25 or 26 also carry extra_email_off.
     */
    private void inviteByPhone() {
        if (isFromDirectConversation()) {
            startActivity(SendInvitationActivity.createFromDirectConversationIntent(getContext(), true, mKeyword));
        } else {
            Intent intent = SendInvitationActivity.createFromGroupConversationIntent(getContext(), true, mKeyword);
            if (getInviteType() == 25 || getInviteType() == 26) {
                intent.putExtra("extra_email_off", true);
            }
            startActivity(intent);
        }
    }

    private boolean isPrivateMeetingEnabled() {
        if (getArguments() != null) {
            return getArguments().getBoolean("invite_enable_private_meeting", false);
        }
        return false;
    }

    /**
     * Positive-button handler of the search error dialog; it reruns the search with the same
     * keyword.
     */
    private void onRetrySearch(DialogInterface dialogInterface, int i) {
        searchByKeyword();
    }

    /**
     * Also drives paging: the flag becomes loadMoreEnabled, which MyScrollListener checks before
     * asking for the next page. The empty view is recomputed except on the social entry point.
     */
    @Override
    public void setLoadingVisible(boolean visible) {
        loadMoreEnabled = visible;
        if (mMemberListAdapter != null) {
            mMemberListAdapter.setLoadingMore(visible);
        }
        if (!TextUtils.equals(openFrom, "open_from_social")) {
            updateEmptyView();
        }
    }

    /**
     * Selection mode given to the adapter in onCreateViewLazy. It is -1 here, and subclasses can
     * return another mode.
     */
    public int getSupportType() {
        return -1;
    }

    @Override
    public boolean canSelectMember(MemberItem item) {
        return true;
    }

    private void openUserProfile(User2 userProfile) {
        if (userProfile != null) {
            Intent intent = ProfileDetailsActivity.createIntent(getActivity(), userProfile);
            startActivity(intent);
        }
    }

    private void openTeamProfile(UserTeam team) {
        if (team != null) {
            Intent intent = TeamProfileDetailsActivity.newTeamIntent(getActivity(), team, false);
            startActivity(intent);
        }
    }

    /**
     * Styles the filter button for filterType. The single-bit filters 1, 2, 4 and 8 each get their
     * own label, the active tint, a count of 1 and a tinted background. Every other value gets
     * inactive styling, and mask 15 also gets the "all" label.
     */
    protected void updateFilterUi() {
        setToolbarVisible(true);
        if (filterType == 1 || filterType == 4 || filterType == 2 || filterType == 8) {
            if (filterType == 1) {
                filterLabelView.setText(StringRes.filter_internal_users);
            } else if (filterType == 4) {
                filterLabelView.setText(StringRes.filter_teams);
            } else if (filterType == 2) {
                if (filterAvailableClient) {
                    filterLabelView.setText(StringRes.filter_available_clients);
                } else {
                    filterLabelView.setText(StringRes.filter_clients);
                }
            } else {
                filterLabelView.setText(StringRes.filter_client_groups);
            }
            int color = ThemeColors.getThemeColor(getContext(), ColorIds.filter_active_color, 0);
            // A LightingColorFilter that multiplies by black zeroes the source colour and adds
            // color, so the drawable is painted in color while keeping its own alpha.
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, color);
            filterIconView.setTextColor(color);
            filterCountView.setTextColor(color);
            filterCountView.setVisibility(View.VISIBLE);
            filterCountView.setText("1");
            Drawable[] drawables = filterIconView.getCompoundDrawables();

            Drawable layoutDrawable = ApplicationDelegate.getDrawable3(ResourceIdsMain.filter_active_background);
            color = ThemeColors.getThemeColor(getContext(), ColorIds.filter_active_background_color, 0);
            layoutDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
            filterButtonLayout.setBackground(layoutDrawable);
            // Index 2 of getCompoundDrawables is the right-hand drawable, the arrow. Its bounds
            // are set here because setCompoundDrawables does not size drawables itself.
            if (drawables != null && drawables[2] != null) {
                Drawable arrowDrawable = drawables[2];
                int ddp = ApplicationDelegate.getDimensionPixelSize2(DimenRes.filter_arrow_size);
                arrowDrawable.setBounds(0, 0, ddp, ddp);
                arrowDrawable.setColorFilter(colorFilter);
                filterIconView.setCompoundDrawables(null, null, arrowDrawable, null);
            }
        } else {
            // Unknown filter values keep the current label
            if (filterType == 15) {
                filterLabelView.setText(StringRes.filter_all);
            }
            int color = ThemeColors.getThemeColor(getContext(), ColorIds.filter_inactive_color, 0);
            LightingColorFilter colorFilter = new LightingColorFilter(Color.BLACK, color);
            filterIconView.setTextColor(color);

            Drawable arrowDrawable = ApplicationDelegate.getDrawable3(ResourceIdsMain.filter_arrow);
            arrowDrawable.setColorFilter(colorFilter);
            int ddp = ApplicationDelegate.getDimensionPixelSize2(DimenRes.filter_arrow_size);
            arrowDrawable.setBounds(0, 0, ddp, ddp);
            filterIconView.setCompoundDrawables(null, null, arrowDrawable, null);
            filterCountView.setVisibility(View.GONE);
            filterButtonLayout.setBackground(null);
        }
    }

    /**
     * Hides the keyboard and the error view, then offers a retry dialog. Code 3000 gets its own
     * title and message; all other codes share a generic pair.
     */
    @Override
    public void showError(int errorCode, String error) {
        UiUtils.hideActivityKeyboard(getActivity());
        errorView.setVisibility(View.GONE);
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(getActivity());
        if (errorCode == 3000) {
            alertDialogBuilder.setTitle(StringRes.search_error_code_3000_title).setMessage(StringRes.search_error_code_3000_message);
        } else {
            alertDialogBuilder.setTitle(StringRes.search_error_title).setMessage(StringRes.search_error_message);
        }
        alertDialogBuilder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.retry, (dialogInterface, i) -> onRetrySearch(dialogInterface, i)).show();
    }

    /**
     * Handles paging and presence refresh when scrolling stops, and hides the keyboard on every
     * state change.
     */
    private class MyScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            UiUtils.hideActivityKeyboard(ContactsFragment.this.getActivity());
            // State 0 is RecyclerView.SCROLL_STATE_IDLE; any other state marks the list as
            // scrolling.
            if (newState == 0) {
                mIsScrolling = false;
                int lastPosition = -1;
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
                Log.d(TAG, "SCROLL_STATE_IDLE lastPosition = {} itemCount = {}", lastPosition, recyclerView.getLayoutManager().getItemCount());
                // Reaching the last row asks for the next page; for example, with 20 rows a last
                // visible position of 19 qualifies. Search mode pages through showMessage.
                // Otherwise a mask with bit 2 but not bit 1 uses setLoadingState, and every other
                // mask uses setRefreshing. setLoadingMore mirrors loadMoreEnabled even when no
                // request is sent.
                if (lastPosition == recyclerView.getLayoutManager().getItemCount() - 1) {
                    if (presenter != null) {
                        if (loadMoreEnabled) {
                            Log.d(TAG, "loadNextPage isLoadMoreEnable = " + loadMoreEnabled);
                            if (mIsSearchModel) {
                                presenter.showMessage(mKeyword, isShowAllStatus);
                            } else {
                                if (((contactType & 1) == 0) && ((contactType & 2) != 0)) {
                                    presenter.setLoadingState(isShowAllStatus);
                                } else {
                                    presenter.setRefreshing(isShowAllStatus);
                                }
                            }
                        }
                    }
                    if (mMemberListAdapter != null) {
                        mMemberListAdapter.setLoadingMore(loadMoreEnabled);
                    }
                }
                // Presence is refreshed for the visible rows after every stop, not only at the
                // list end.
                queryVisiblePresence();
            } else {
                mIsScrolling = true;
            }
        }
    }

    /**
     * Returns to mask 15 and clears the available-client flag. applyFilter then restyles the
     * button and reloads with the throttle bypassed.
     */
    private void resetFilter() {
        filterType = 15;
        filterAvailableClient = false;
        applyFilter();
    }

    @Override
    public void onAddMemberClicked() {
        inviteByEmail();
    }

    @Override
    public void onInviteMemberClicked() {
        inviteByPhone();
    }

    @Override
    public void onMemberSelectionChanged(Object item, boolean selected) {

    }

    @Override
    public void onMemberCheckChanged(MemberItem item, boolean checked) {

    }

    @Override
    public void onBindMember(MemberListAdapter.MemberViewHolder holder, MemberItem item) {

    }

    @Override
    public boolean isSelectionLimitReached() {
        return false;
    }

    /**
     * For a user, the profile opens with the first record found: the member with that user id from
     * the sync manager, then a business member with the same key, and finally the clicked entity
     * itself. A team opens its profile only while isLoaded() is false.
     */
    @Override
    public void onMemberClicked(final MemberItem member) {
        EntityBase item = member.getEntity();
        if (item instanceof User2) {
            MemberManager nativeSession = CoreManager.getInstance().getSyncManager();
            User2 userProfile = (User2) item;
            UserRelation memberInfo = nativeSession.getMember(userProfile.getUserId());
            if (memberInfo != null) {
                openUserProfile(memberInfo);
            } else {
                ResourceEntry bizUser = CoreManager.getInstance().getSyncManager().findBizMemberByKey(((User2) item).getUserId());
                if (bizUser != null) {
                    openUserProfile(bizUser);
                } else {
                    openUserProfile((User2) item);
                }
            }
        } else if (item instanceof UserTeam) {
            UserTeam team = (UserTeam) item;
            if (team.isLoaded()) {
                return;
            }
            openTeamProfile(team);
        }
    }

    @Override
    public void onDataChanged(List<MemberItem> currentList) {
        if (inviteEmailHintView == null || mKeywordView == null) {
            return;
        }
        String keyword = mKeywordView.getText().toString();
        if (!TextUtils.isEmpty(keyword) && mIsSearchModel && isInviteSupportEmail() && !isPrivateMeetingEnabled()) {
            for (MemberItem item : currentList) {
                EntityBase model = item.getEntity();
                if (model instanceof User2) {
                    if (((User2) model).getEmail().equals(keyword)) {
                        inviteEmailHintView.setVisibility(View.GONE);
                        return;
                    }
                }
            }
            inviteEmailHintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the views, wires the adapter and listeners, then attaches the view to the presenter
     * and reloads. updateTitle needs mNoDataView, updateFilterUi needs the filter views, and
     * reload uses mRecyclerView. For that reason the attach and reload calls come last.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentLayout(LayoutRes.fragment_contacts);
        Log.i(TAG, "onCreateViewLazy mKeyword = " + mKeyword + "No 2 mIsSearchModel = " + mIsSearchModel);
        mRecyclerView = (RecyclerView) super.findViewById2(ViewIds.contacts_recycler_view);
        mRecyclerView.setItemAnimator(null);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mMemberListAdapter = new MemberListAdapter(getActivity(), this);
        mMemberListAdapter.setSelectionMode(getSupportType());
        if (!TextUtils.isEmpty(this.openFrom)) {
            mMemberListAdapter.setGroupName(this.openFrom);
        }
        mMemberListAdapter.setListener(this);
        mRecyclerView.setAdapter(mMemberListAdapter);
        mRecyclerView.addOnScrollListener(new MyScrollListener());
        mMemberListAdapter.refresh();
        mNoDataView = (MXNoDataView) super.findViewById2(ViewIds.no_data_view);
        mRetryButton = (Button) super.findViewById2(ViewIds.reset_filter_button);
        mRetryButton.setOnClickListener(this);

        errorView = super.findViewById2(ViewIds.error_view);

        updateTitle(false);
        inviteButton = (TextView) super.findViewById2(ViewIds.invite_button);
        inviteButton.setText("+" + getString(StringRes.invite));
        inviteButton.setOnClickListener(this);
        mKeywordView = (TextView) super.findViewById2(ViewIds.keyword_text);
        inviteEmailHintView = super.findViewById2(ViewIds.invite_email_hint);
        searchTipView = (TextView) super.findViewById2(ViewIds.search_tip_text);
        mEmptyStateView = super.findViewById2(ViewIds.empty_state_view);
        // Both invite buttons need canInvite and no invite restriction in the user's settings.
        // Each also needs a client feature check and its mask bit: bit 1 for internal and bit 2
        // for client. Invite type 29 turns off only the client button.
        boolean inviteRestricted = MyProfileInteractorImpl.getInstance().getSettings().isInviteRestricted();
        boolean canInvite = canInvite();
        Log.d(TAG, "onCreateViewLazy: ignored={}", canInvite);
        boolean inviteInternalEnabled = ClientInternal.needsProfileSetup() && ((contactType & 1) != 0) && canInvite && !inviteRestricted;
        boolean inviteClientEnabled = ClientInternal.canShowOfficeStatus() && ((contactType & 2) != 0) && canInvite && !inviteRestricted;
        if (getInviteType() == 29) {
            inviteClientEnabled = false;
        }
        Log.d(TAG, "onCreateViewLazy: inviteInternalEnabled={}, inviteClientEnabled={}", inviteInternalEnabled, inviteClientEnabled);
        // The in-list add and invite rows appear only when the matching button is enabled and the
        // is_show_invite_user_in_contacts_list argument is set.
        mMemberListAdapter.setAddItemEnabled(inviteClientEnabled && isShowInviteUserInContacts());
        mMemberListAdapter.setInviteItemEnabled(inviteInternalEnabled && isShowInviteUserInContacts());

        inviteClientButton = (TextView) super.findViewById2(ViewIds.invite_client_button);
        inviteClientButton.setVisibility(inviteClientEnabled ? View.VISIBLE : View.GONE);
        inviteClientButton.setOnClickListener(this);
        inviteInternalButton = (TextView) super.findViewById2(ViewIds.invite_internal_button);
        inviteInternalButton.setVisibility(inviteInternalEnabled ? View.VISIBLE : View.GONE);
        inviteInternalButton.setOnClickListener(this);
        footerView = (TextView) super.findViewById2(ViewIds.footer_text);

        ClientInternal.observeMeetFlag().addOnPropertyChangedCallback(mContactListChangeListener);
        ClientInternal.observeInviteFlag().addOnPropertyChangedCallback(mContactListChangeListener);

        // Each full data change re-evaluates the empty view, so the no-data panel follows the
        // adapter contents.
        mMemberListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                ContactsFragment.this.updateEmptyView();
            }
        });

        mToolbarContainer = super.findViewById2(ViewIds.toolbar_container);
        filterIconView = (TextView) super.findViewById2(ViewIds.filter_icon);
        filterButtonLayout = (ConstraintLayout) super.findViewById2(ViewIds.filter_button);
        filterButtonLayout.setOnClickListener(this);
        filterCountView = (TextView) super.findViewById2(ViewIds.filter_count);
        filterLabelView = (TextView) super.findViewById2(ViewIds.filter_label);
        updateFilterUi();
        presenter.attachView(this);
        reload();
    }

    /**
     * Entering search mode hides the list and the no-data panels until results arrive, and it
     * hides the filter toolbar. Leaving search mode clears the keyword, resets the throttle and
     * reloads the normal list at once.
     */
    public void showSearchView(boolean isSearchModel) {
        Log.i(TAG, "showSearchView show={}", isSearchModel);
        if (getActivity() == null) {
            return;
        }
        updateTitle(isSearchModel);
        mIsSearchModel = isSearchModel;
        if (mMemberListAdapter != null) {
            mMemberListAdapter.setFilterEnabled(isSearchModel);
        }
        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.GONE);
        }
        if (mRetryButton != null) {
            mRetryButton.setVisibility(View.GONE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
        setToolbarVisible(!isSearchModel);
        if (presenter != null) {
            presenter.setSearchModel(isSearchModel);
        }
        if (!isSearchModel) {
            lastReloadTime = 0;
            mKeyword = "";
            reload();
        }
    }

    protected void setToolbarVisible(boolean visible) {
        if (mToolbarContainer != null) {
            mToolbarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.i(TAG, "onResumeLazy mKeyword = " + mKeyword + " No3 mIsSearchModel = " + mIsSearchModel);
    }

    /**
     * Adds one pushed user if the mask covers it: internal users need bit 1, and other users need
     * to be bots and bit 2. A user who is both internal and a bot takes the first branch, so is
     * added once. Mask exactly 2 with the available-client filter on ignores every push.
     */
    @Override
    public void showItem(User2 item) {
        if (contactType == 2 && filterAvailableClient) {
            return;
        }
        if ((item.isInternal() && (contactType & 1) != 0)) {
            if (mMemberListAdapter != null) {
                mMemberListAdapter.addMember(MemberItem.fromEntity(item));
            }
        } else if ((item.isBot() && (contactType & 2) != 0)) {
            if (mMemberListAdapter != null) {
                mMemberListAdapter.addMember(MemberItem.fromEntity(item));
            }
        }
    }

    // Hook for subclasses, called with the items before they reach the adapter.
    public void onItemsUpdated(List<MemberItem> dataList) {
    }

    /**
     * Appends a page to the adapter together with hasMore. Null or empty input still passes an
     * empty list to onItemsUpdated and addMembers.
     */
    @Override
    public void showItemsWithFlag(List<? extends User2> item, boolean hasMore) {
        List<MemberItem> dataList = new ArrayList<>();
        if (null != item && !item.isEmpty()) {
            for (User2 member : item) {
                MemberItem data = MemberItem.fromEntity(member);
                dataList.add(data);
            }
        }
        onItemsUpdated(dataList);
        if (mMemberListAdapter != null) {
            mMemberListAdapter.addMembers(dataList, hasMore);
        }
    }

    /**
     * Picks the no-data text for one of four cases: search, social, a non-default filter, or the
     * default case. In the default case the title and info are blanked unless the group allows
     * user creation, the profile needs setup and no org alias exists. The default case also calls
     * refreshUserBoard whenever user creation is allowed.
     */
    public void updateTitle(boolean isSearchModel) {
        if (isSearchModel) {
            mNoDataView.setTitle(ApplicationDelegate.getStringById(StringRes.no_results));
            mNoDataView.setInfo(ApplicationDelegate.getStringById(StringRes.no_search_results_info));
        } else if (TextUtils.equals(openFrom, "open_from_social")) {
            mNoDataView.setTitle(ApplicationDelegate.getStringById(StringRes.no_social_contacts));
            mNoDataView.setInfo(ApplicationDelegate.getStringById(StringRes.no_social_contacts_info));
        } else if (filterType != 15) {
            mNoDataView.setTitle(ApplicationDelegate.getStringById(StringRes.no_results));
            mNoDataView.setInfo(ApplicationDelegate.getStringById(StringRes.no_filter_results_info));
        } else {
            mNoDataView.setTitle(ApplicationDelegate.getStringById(StringRes.no_contacts));
            GroupObject currentGroup = CoreManager.getInstance().getUserManager().getCurrentGroup();
            boolean needSetupOrgAlias = !currentGroup.isUserCreationDisabled()
                    && MyProfileInteractorImpl.getInstance().getSettings().isProfileSetupRequired()
                    && TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgAlias());
            if (!currentGroup.isUserCreationDisabled()) {
                CoreManager.getInstance().getBinderManager().refreshUserBoard();
            }
            if (!needSetupOrgAlias) {
                mNoDataView.setTitle("");
                mNoDataView.setInfo("");
            } else {
                mNoDataView.setInfo(ApplicationDelegate.getStringById(StringRes.no_contacts_info));
            }
        }
    }

    /**
     * Replaces all member rows and refreshes, unlike showItemsWithFlag, which appends; then it
     * updates the empty view.
     */
    @Override
    public void setListItems(List<? extends User2> data) {
        Log.d(TAG, "setListItems data size = " + ((data != null) ? data.size() : 0));

        List<MemberItem> dataList = new ArrayList<>();
        if (null != data && !data.isEmpty()) {
            for (User2 member : data) {
                MemberItem item = MemberItem.fromEntity(member);
                dataList.add(item);
            }
        }
        onItemsUpdated(dataList);
        if (mMemberListAdapter != null) {
            mMemberListAdapter.setMembers(dataList);
            mMemberListAdapter.refresh();
        }
        updateEmptyView();
        // The presence lookup is posted to the view's queue, so it runs after this call returns
        // and uses the positions of the new list.
        mRecyclerView.post(() -> refreshPresence());
    }

    /**
     * With zero adapter rows the no-data view replaces the list. The reset-filter button then
     * shows only when a non-default filter is active outside search mode. mEmptyStateView is
     * hidden in both branches.
     */
    protected void updateEmptyView() {
        if (mMemberListAdapter != null && mMemberListAdapter.getItemCount() == 0) {
            mEmptyStateView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.VISIBLE);
            if (filterType != 15 && !mIsSearchModel) {
                mRetryButton.setVisibility(View.VISIBLE);
            } else {
                mRetryButton.setVisibility(View.GONE);
            }
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyStateView.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.GONE);
            mRetryButton.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaving the page turns the presenter's search model off. Returning calls reload, which the
     * five-second throttle may skip.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (presenter != null) {
                presenter.setSearchModel(false);
            }
        } else {
            if (presenter != null) {
                reload();
            }
        }
    }

    /**
     * Rebuilds allItems from the teams and then the clients, and filters them into the adapter.
     * Both lists are iterated without null checks, so both must be non-null.
     */
    @Override
    public void showSplitItems(final List<UserTeam> teams, final List<UserTeam> clients) {
        Log.d(TAG, "setTeamListItems teams size = " + ((teams != null) ? teams.size() : 0));
        allItems.clear();
        for (UserTeam team : teams) {
            MemberItem item = MemberItem.fromEntity(team);
            allItems.add(item);
        }
        for (UserTeam client : clients) {
            MemberItem item = MemberItem.fromEntity(client);
            allItems.add(item);
        }
        onItemsUpdated(allItems);
        filterListItems();
    }

    /**
     * On every call, updates the keyword label, the tip and the invite button for the trimmed
     * text. A "+" followed by digits is treated as a phone number when the group allows phone
     * sign-up, and invite is enabled only for a valid number. For any other text, invite is
     * enabled only for an email. Example: "+1555" with phone sign-up on shows the phone tip.
     */
    public void onSearchInput(String keyword) {
        Log.i(TAG, "search keyword = " + keyword);
        String text = keyword.trim();
        if (mKeywordView != null) {
            mKeywordView.setText(text);
            boolean infoEditable = CoreManager.getInstance().getUserManager().getCurrentGroup().isPhoneNumberSignUpEnabled();
            if (isPhoneNumber(text) && infoEditable) {
                searchTipView.setText(StringRes.search_tip_phone);
                boolean s = CommonUtils.isValidPhoneNumber(text);
                inviteButton.setEnabled(s);
            } else {
                boolean isPatterns = LinkUtil.isEmail(text);
                inviteButton.setEnabled(isPatterns);
                searchTipView.setText(StringRes.search_tip_email);
            }
        }
        boolean enabled = !TextUtils.isEmpty(text) && mIsSearchModel && isInviteSupportEmail() && !isPrivateMeetingEnabled();
        inviteEmailHintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Outside search mode the keyword is displayed, but no query is scheduled.
        if (!mIsSearchModel) {
            return;
        }
        if (mMemberListAdapter != null) {
            mMemberListAdapter.clearMembers();
        }
        if (mNoDataView != null) {
            mNoDataView.setVisibility(View.GONE);
        }
        if (mRetryButton != null) {
            mRetryButton.setVisibility(View.GONE);
        }
        if (mEmptyStateView != null) {
            mEmptyStateView.setVisibility(View.GONE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
        // Dropping pending messages means that typing "ab" right after "a" sends a single search
        // for "ab", 800 ms after the last keystroke.
        mKeyword = text;
        searchHandler.removeMessages(200);
        searchHandler.sendEmptyMessageDelayed(200, 800);
    }

    /**
     * Copies each presence status into the rank of the user with the matching id, then repaints
     * all rows. Every row is compared with every update, so the cost is rows times updates.
     */
    @Override
    public void showPresence(Collection<PresenceInteractor.PresenceData> presences) {
        Log.i(TAG, "mIsSearchModel = {}, notifyPresenceUpdatedForSearchResult = {} ", mIsSearchModel, presences);
        if (mMemberListAdapter == null) {
            return;
        }
        for (MemberItem item : mMemberListAdapter.getMembers()) {
            for (PresenceInteractor.PresenceData presence : presences) {
                EntityBase model = item.getEntity();
                if (model instanceof User2) {
                    if (presence.userId.equals(((User2) model).getUserId())) {
                        ((User2) model).setRank(presence.status);
                    }
                }
            }
        }
        mMemberListAdapter.notifyDataSetChanged();
    }

    private static final int REQUEST_CONTACT_FILTER = 100;

    /**
     * Repaints only while the list is not moving; the idle branch of MyScrollListener calls
     * queryVisiblePresence again.
     */
    @Override
    public void showBinderList(List<? extends User2> contacts) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + mIsScrolling);
        if (mMemberListAdapter != null && !mIsScrolling) {
            mMemberListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When request 100 returns OK, reads the mask and the available-client flag from the extras
     * and applies them; any other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CONTACT_FILTER && resultCode == Activity.RESULT_OK) {
            filterType = intent.getExtras().getInt("contact_filter_type");
            filterAvailableClient = intent.getExtras().getBoolean("contact_filter_available_client", false);
            applyFilter();
        }
    }

    /**
     * Restyles the button, copies the mask into contactType, zeroes lastReloadTime so reload is
     * not throttled, resets the no-data text and then reloads.
     */
    private void applyFilter() {
        updateFilterUi();
        contactType = filterType;
        lastReloadTime = 0;
        updateTitle(false);
        reload();
    }

    /**
     * Clears the list and requests data according to the mask. Example of the throttle: a last
     * accepted reload at 10000 ms and a call at 13000 ms give an interval of 3000, so the call
     * returns early.
     */
    public void reload() {
        if (presenter == null) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }
        long reloadTimerMills = System.currentTimeMillis();
        long interval = reloadTimerMills - lastReloadTime;
        // Skip reloads within 5 seconds of the previous one
        if (lastReloadTime != 0 && interval < 5000L) {
            return;
        }
        lastReloadTime = reloadTimerMills;
        // Loading is turned off first, which also stops end-of-list paging until
        // setLoadingVisible(true) is called again.
        setLoadingVisible(false);
        if (mMemberListAdapter != null) {
            mMemberListAdapter.clearSearchResults();
            mMemberListAdapter.clearMembers();
        }
        mRecyclerView.scrollToPosition(0);
        Log.d(TAG, "reload mSupportContactType = {}", contactType);
        // Mask 15 loads teams and groups from allItems and requests all users in one ALL call.
        // Other masks handle each part by bit. With both 4 and 8 set, filterListItems runs twice
        // and gives the same result. Bit 2 alone goes through setMenuItems with the
        // available-client flag.
        if (contactType == 15) {
            loadTeamList();
            presenter.openProfile(MemberScope.ALL, isShowAllStatus, isLoadMoreEnable);
        } else {
            if ((contactType & 4) != 0) {
                loadTeamList();
            }
            if ((contactType & 8) != 0) {
                loadClientGroupList();
            }

            if (((contactType & 1) != 0) && ((contactType & 2) == 0)) {
                presenter.openProfile(MemberScope.INTERNAL, isShowAllStatus, isLoadMoreEnable);
            } else if (((contactType & 1) == 0) && ((contactType & 2) != 0)) {
                presenter.setMenuItems(isShowAllStatus, isLoadMoreEnable, filterAvailableClient);
            } else if (((contactType & 1) != 0) && ((contactType & 2) != 0)) {
                presenter.openProfile(MemberScope.ALL, isShowAllStatus, isLoadMoreEnable);
            }
        }
    }

    /**
     * The filter button starts ContactFilterFragment for a result with request code 100. It passes
     * the current mask, the available-client flag and the presence setting; onActivityResult reads
     * the choice back.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.invite_client_button) {
            inviteByEmail();
        } else if (v.getId() == ViewIds.invite_internal_button) {
            inviteByPhone();
        } else if (v.getId() == ViewIds.filter_button) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact_filter_type", filterType);
            bundle.putBoolean("contact_filter_available_client", filterAvailableClient);
            bundle.putBoolean("is_User_Presence_Enabled", presenceEnabled);
            UiUtils.startStackActivityForResultFragment(getActivity(), this, REQUEST_CONTACT_FILTER, MXStackActivity.class, ContactFilterFragment.class.getName(), bundle);
        } else if (v.getId() == ViewIds.reset_filter_button) {
            resetFilter();
        }
    }

    /**
     * Computes presence from two feature flags and reads the mask and the entry point from the
     * arguments. It then creates the presenter on this fragment's lifecycle scope, so the
     * presenter exists before onCreateViewLazy attaches the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate mKeyword = " + mKeyword + " No 1 mIsSearchModel = " + mIsSearchModel);
        boolean sessionPresenceDisabled = FeatureFlags.isPresenceDisabled();
        presenceEnabled = FeatureFlags.isPresenceAvailable() && !sessionPresenceDisabled;
        if (getArguments() != null) {
            contactType = getArguments().getInt("contact_type");
            openFrom = getArguments().getString("arg_open_from", "");
        }
        presenter = new ContactListPresenterImplNew(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(this));
        presenter.initialize(null);
    }

    /**
     * Nulls the presenter after cleanup, so later reload or search calls return early.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * Detaches the view and removes the two flag callbacks added in onCreateViewLazy before the
     * views are torn down.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        ClientInternal.observeMeetFlag().removeOnPropertyChangedCallback(mContactListChangeListener);
        ClientInternal.observeInviteFlag().removeOnPropertyChangedCallback(mContactListChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + mKeyword + "No4 mIsSearchModel = " + mIsSearchModel);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Wraps the given users as MemberItems and removes them from the adapter's member rows.
     */
    @Override
    public void showFilteredItems(List<? extends User2> contacts) {
        List<MemberItem> dataList = new ArrayList<>();
        if (null != contacts && !contacts.isEmpty()) {
            for (User2 member : contacts) {
                MemberItem item = MemberItem.fromEntity(member);
                dataList.add(item);
            }
        }
        if (mMemberListAdapter != null) {
            mMemberListAdapter.removeMembers(dataList);
        }
    }

    /**
     * Swaps the list for the error view. hideErrorState reverses this, and showError hides the
     * error view again before showing its dialog.
     */
    @Override
    public void showErrorState() {
        errorView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void hideErrorState() {
        errorView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

}
