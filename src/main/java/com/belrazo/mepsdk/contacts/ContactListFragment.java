/*
 * Shows a binder's contacts in a searchable, selectable list and returns the chosen members when
 * Done is pressed. onCreate seeds the selection from the invited members in the arguments, then
 * builds and initializes a ContactPresenterImpl. onViewCreated builds the views and adapter and
 * then attaches the presenter, which pushes members back through setListItems. The adapter keeps
 * the full list plus a filtered copy driven by the shared searching and queryText fields. After
 * each load, and whenever scrolling settles, the visible rows go to the presenter for a presence
 * query, while taps toggle entries in selectedItems, which row rendering, the add-member strip and
 * the Done item all read.
 */
package com.belrazo.mepsdk.contacts;

import app.ui.BaseFragment3;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import compat.CompatIds;
import app.feed.model.ActionResult;
import contacts.picker.ContactSelectionContract;
import app.resources.ColorIds;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

public class ContactListFragment extends BaseFragment3<ContactPresenter> implements ContactListView, View.OnClickListener, ContactSelectionContract {
    public static final String TAG = "d";
    protected Toolbar toolbar;
    protected MXNoDataView noDataView;
    private RecyclerView recyclerView;
    protected TextView emptyHint;
    protected ContactAdapter adapter;
    /**
     * Current selection. Rows, the add-member strip and hasSelectionChanged all read it, and Done
     * reports it. Membership checks use contains, so matching rests on BoardUser equality.
     */
    protected List<BoardUser> selectedItems = new ArrayList<>();
    protected MenuItem searchMenuItem;
    protected MenuItem doneMenuItem;
    private MXAddMemberLayout addMemberLayout;
    /**
     * Filter text. It is only consulted while searching is true, and it is reset to empty whenever
     * search mode flips.
     */
    private String queryText = "";
    private boolean searching = false;
    /**
     * Set in onCreate only when the arguments hold a BinderObjectVO. Otherwise it stays null and
     * the presenter never requests contacts.
     */
    private BinderEntity binderObject;

    /**
     * Rebuilds the invited members from the "extra_invited_members" argument on every call,
     * creating fresh BoardUser objects. An entry with an object id or a user id becomes a
     * BoardUser carrying just those two ids. An entry with neither goes through createNewMember,
     * which returns null in this class, so such entries are dropped. A missing key or an empty
     * list yields an empty list.
     */
    private List<BoardUser> getInvitedMembers() {
        List<BoardUser> targets = new ArrayList<>();
        List<UserObjectVO> invitedMembers = null;
        if (getArguments().containsKey("extra_invited_members")) {
            invitedMembers = org.parceler.Parcels.unwrap(super.getArguments().getParcelable("extra_invited_members"));
        }
        if (invitedMembers != null && !invitedMembers.isEmpty()) {
            Iterator<UserObjectVO> obj_vo_iterator = new ArrayList<>(invitedMembers).iterator();
            while (obj_vo_iterator.hasNext()) {
                Object obj = obj_vo_iterator.next();
                if (obj instanceof UserObjectVO) {
                    UserObjectVO userObjectVO = (UserObjectVO) obj;
                    User2 userObject = userObjectVO.toUserObject();
                    if (TextUtils.isEmpty(userObject.getObjectId()) && TextUtils.isEmpty(userObject.getId())) {
                        BoardUser entity = createNewMember();
                        if (entity != null) {
                            targets.add(entity);
                        }
                    } else {
                        BoardUser target = new BoardUser();
                        target.setObjectId(userObject.getObjectId());
                        target.setId(userObject.getId());
                        targets.add(target);
                    }
                }
                obj_vo_iterator.remove();
            }
        }
        return targets;
    }

    private void requestPresence() {
        queryVisiblePresence();
    }

    /**
     * The Done item exists only after onCreateOptionsMenu, so calls before that are no-ops.
     */
    private void updateDoneEnabled() {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(hasSelectionChanged());
        }
    }

    /**
     * Sends only the rows currently on screen to the presenter for a presence query.
     */
    private void queryVisiblePresence() {
        if (adapter == null) {
            return;
        }
        if (recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Both positions stay -1 when the layout manager is not linear. That becomes first 0 and
        // last 0, which lands in the else branch.
        int firstVisiblePos = -1;
        int lastVisiblePos = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            firstVisiblePos = llm.findFirstVisibleItemPosition();
            lastVisiblePos = llm.findLastVisibleItemPosition();
        }
        List<BoardUser> items = adapter.getFilteredItems();
        if (firstVisiblePos < 0) {
            firstVisiblePos = 0;
        }
        // findLastVisibleItemPosition is inclusive while the end index of subList is exclusive,
        // hence the increment: visible rows 3 to 7 give subList(3, 8), five items. With nothing
        // visible the last position is -1, becomes 0 and falls to the else branch.
        lastVisiblePos++;
        // The size bound skips the query when the filtered list has fewer items than the laid-out
        // positions. The else branch still clears the loading indicator, because no presence
        // callback will run to clear it.
        if (lastVisiblePos > 0 && lastVisiblePos <= items.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstVisiblePos, lastVisiblePos);
            List<BoardUser> visibleItems = items.subList(firstVisiblePos, lastVisiblePos);
            if (presenter != null) {
                presenter.queryPresence(visibleItems);
            }
        } else {
            hideLoading();
        }
    }

    private void applyFilter() {
        adapter.filterItems();
    }

    /**
     * The empty view shows only when an adapter exists and has zero filtered rows. A null adapter
     * leaves the list showing.
     */
    protected void updateEmptyState() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshItems() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The show flag is only logged. The method re-filters, and the filter reads the searching flag
     * that onSearchModeChanged has already set. It does nothing while detached from an activity.
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getActivity() == null) {
            return;
        }
        applyFilter();
    }

    /**
     * Compares the selection with a freshly rebuilt invited list: different sizes mean changed,
     * and otherwise any selected member missing from that list does. With invited [A, B], a
     * selection of [B, A] gives false, while [A] or [A, B, C] give true. Because the invited list
     * is rebuilt as new objects on each call, contains relies on BoardUser's equality rather than
     * identity.
     */
    protected boolean hasSelectionChanged() {
        List<BoardUser> originalItems = getInvitedMembers();
        if (originalItems.size() != selectedItems.size()) {
            return true;
        }
        for (BoardUser item : selectedItems) {
            if (!originalItems.contains(item)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEnabledChanged(boolean enabled) {

    }

    @Override
    public void onContactRemoved(ContactInfo contactInfo) {
        // Keeps the list in step when a contact is removed from the add-member strip. The target
        // leaves the selection, rows re-render their selection state, and Done is re-evaluated.
        selectedItems.remove(contactInfo.getTarget());
        adapter.notifyDataSetChanged();
        updateDoneEnabled();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Mode 1 replaces the whole selection with the tapped member. Tapping the selected member
     * again clears it only when isSingleSelect is true; otherwise the member stays selected. Mode
     * 2 toggles the member and mirrors the change into the add-member strip as a ContactInfo
     * flagged selected or not. Any other mode ignores taps.
     */
    protected void toggleSelection(BoardUser member) {
        switch (getSelectionMode()) {
            case 1:
                if (selectedItems.contains(member) && isSingleSelect()) {
                    selectedItems.remove(member);
                } else {
                    selectedItems.clear();
                    selectedItems.add(member);
                }
                adapter.notifyDataSetChanged();
                updateDoneEnabled();
                return;

            case 2:
                ContactInfo<User2> contactInfo = ContactInfo.fromUser(member);
                if (selectedItems.contains(member)) {
                    selectedItems.remove(member);
                    contactInfo.setSelected(false);
                } else {
                    selectedItems.add(member);
                    contactInfo.setSelected(true);
                }
                addMemberLayout.onContactClicked(contactInfo);
                adapter.notifyDataSetChanged();
                updateDoneEnabled();
                return;
        }

    }

    @Override
    public void setSelectionListener(ContactSelectionContract.SelectionListener listener) {

    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return null;
    }

    @Override
    public void onQueryTextSubmitted(String query) {

    }

    @Override
    public void onQueryTextChanged(String query) {

    }

    /**
     * The Done action is this list's submit action.
     */
    @Override
    public void setSubmitVisible(boolean visible) {
        if (doneMenuItem != null) {
            doneMenuItem.setVisible(visible);
        }
    }

    @Override
    public void inviteEmail(String email) {
        addInvitee(email);
    }

    @Override
    public void invitePhone(String phone) {
        addInvitee(phone);
    }

    /**
     * An invited email address or phone number has no member entry, so it is shown in the
     * add-member strip as a selected contact of its own.
     */
    private void addInvitee(String address) {
        // The strip is bound in onViewCreated, so an invite that arrives earlier is ignored, as is
        // an empty address.
        if (TextUtils.isEmpty(address) || addMemberLayout == null) {
            return;
        }
        ContactInfo<String> contactInfo = new ContactInfo<>(address);
        contactInfo.setSelected(true);
        addMemberLayout.onContactClicked(contactInfo);
    }

    /**
     * Runs when the search action expands or collapses. Clearing queryText means each search
     * session starts unfiltered, and leaving search restores the full list through filterItems.
     */
    protected void onSearchModeChanged(boolean searchMode) {
        searching = searchMode;
        queryText = "";
        showSearchView(searchMode);
    }

    /**
     * Hook for setListItems. While it returns true, entries whose isMyself2 is true stay in the
     * list; returning false drops them.
     */
    protected boolean shouldKeepDeactivated() {
        return true;
    }

    // 1 selects a single contact, 2 allows several
    protected int getSelectionMode() {
        return 2;
    }

    /**
     * Passed to the presenter in onCreate. When it is false, the member-relation lookup is skipped
     * before the list is shown.
     */
    protected boolean shouldFetchPresence() {
        return false;
    }

    /**
     * Hook for invited entries that have no ids. Returning null, as here, leaves those entries out
     * of the selection.
     */
    protected BoardUser createNewMember() {
        return null;
    }

    /**
     * When this returns false, no toolbar is inflated and setHasOptionsMenu is never called, so
     * the search and Done items never exist.
     */
    protected boolean hasToolbar() {
        return true;
    }

    /**
     * Only consulted in mode 1, where true lets a second tap deselect a member.
     */
    protected boolean isSingleSelect() {
        return false;
    }

    private static void onAddContactsClick() {
    }

    /**
     * Order matters. The selection is seeded before any view exists, so onViewCreated can mirror
     * it. initialize runs before attachView, so the presenter already has its binder and presence
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced here without a check, so the fragment requires arguments.
        Object obj = org.parceler.Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        if (obj instanceof BinderObjectVO) {
            binderObject = ((BinderObjectVO) obj).toBinderObject();
        }
        selectedItems.clear();
        List<BoardUser> targets = getInvitedMembers();
        selectedItems.addAll(targets);

        presenter = new ContactPresenterImpl();
        if (getArguments() != null) {
            // Bots are excluded unless the caller passes false for arg_contacts_exclude_bots.
            presenter.setExcludeBots(getArguments().getBoolean(
                    "arg_contacts_exclude_bots",
                    true));
        }
        presenter.initialize(binderObject);
        presenter.setFetchPresence(shouldFetchPresence());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The search view is forced open and its icon hidden, so it works as a plain filter field.
        menuInflater.inflate(MenuRes.contact_search, menu);
        searchMenuItem = menu.findItem(ViewIds.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchCloseButton = searchView.findViewById(ViewIds.search_icon);
        searchCloseButton.setVisibility(View.GONE);
        searchCloseButton.setImageDrawable(null);
        View searchPlate = searchView.findViewById(CompatIds.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Every keystroke re-filters the list. Submit is consumed without further work because
            // filtering is already live.
            @Override
            public boolean onQueryTextChange(String newText) {
                queryText = newText;
                applyFilter();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return true;
            }
        });
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                onSearchModeChanged(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                onSearchModeChanged(false);
                return true;
            }
        });

        // Done starts enabled only if the seeded selection already differs from the invited list.
        // updateDoneEnabled keeps it current after that.
        doneMenuItem = menu.findItem(ViewIds.menu_done);
        doneMenuItem.setEnabled(hasSelectionChanged());

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(LayoutRes.fragment_contact_list, viewGroup, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (id == ViewIds.menu_done && hasSelectionChanged()) {
            List<ContactInfo> contactInfos = new ArrayList<>();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (BoardUser item : selectedItems) {
                    contactInfos.add(ContactInfo.fromUser(item));
                }
            }
            ActionResult result = new ActionResult(contactInfos, 208);
            EventBus.getDefault().post(result);
            getActivity().finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar is inflated from a stub and made the activity's action bar. The options menu
        // is enabled only once an action bar exists.
        if (hasToolbar()) {
            ViewStub toolbarStub = view.findViewById(ViewIds.toolbar_stub);
            toolbarStub.setLayoutResource(LayoutRes.layout_toolbar);
            toolbarStub.inflate();

            toolbar = view.findViewById(ViewIds.toolbar);
            AppCompatActivity baseActivity = (AppCompatActivity) getActivity();
            if (baseActivity != null) {
                baseActivity.setSupportActionBar(toolbar);

                ActionBar ab = baseActivity.getSupportActionBar();
                if (ab != null) {
                    ab.setDisplayHomeAsUpEnabled(true);
                    setHasOptionsMenu(true);
                }
            }
        }

        addMemberLayout = view.findViewById(ViewIds.add_member_layout);
        addMemberLayout.setOnContactsListener(() -> onAddContactsClick());

        // In multi-select mode the strip is wired back to this fragment and filled with the
        // selection seeded in onCreate, each entry marked selected.
        if (getSelectionMode() == 2) {
            addMemberLayout.setContactListController(this);
            if (selectedItems != null && !selectedItems.isEmpty()) {
                for (BoardUser item : selectedItems) {
                    ContactInfo<User2> contactInfo = ContactInfo.fromUser(item);
                    contactInfo.setSelected(true);
                    addMemberLayout.onContactClicked(contactInfo);
                }
            }
        }

        recyclerView = view.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ContactAdapter();
        recyclerView.setAdapter(adapter);

        noDataView = view.findViewById(ViewIds.no_data_view);
        emptyHint = view.findViewById(ViewIds.empty_hint);

        updateDoneEnabled();

        // Presence is re-queried each time scrolling settles, so newly visible rows get their
        // statuses.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryVisiblePresence();
                }
            }
        });

        // Attached last because setListItems uses adapter and recyclerView, and both must exist
        // before the presenter can call back.
        presenter.attachView(this);
    }

    /**
     * When shouldKeepDeactivated is false, removes entries with isMyself2 true from the given list
     * itself. It then hands that same list to the adapter, which keeps it as its full list. The
     * presence query is posted to the RecyclerView so that it runs after the new rows are laid out
     * and their visible positions are known.
     */
    @Override
    public void setListItems(List<BoardUser> list) {
        if (list != null) {
            Iterator<BoardUser> iterator = list.iterator();
            while (iterator.hasNext()) {
                BoardUser item = iterator.next();
                if (item.isMyself2() && !shouldKeepDeactivated()) {
                    iterator.remove();
                }
            }
        }
        adapter.setItems(list);
        recyclerView.post(() -> requestPresence());
    }


    /**
     * Holds a row's views. The avatar field is bound to the restricted icon view, which is shown
     * only for members that MepUiUtil.isExternalRestricted accepts.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView nameText;
        TextView subtitleText;
        MXCoverView cover;
        ImageView statusIcon;
        ImageView selectionIcon;
        CheckBox checkBox;

        public ContactViewHolder(View view) {
            super(view);
            this.avatar = view.findViewById(ViewIds.restricted_icon);
            this.nameText = view.findViewById(ViewIds.name_text);
            this.subtitleText = view.findViewById(ViewIds.subtitle_text);
            this.cover = view.findViewById(ViewIds.cover_view);
            this.statusIcon = view.findViewById(ViewIds.status_icon);
            this.selectionIcon = view.findViewById(ViewIds.selection_icon);
            this.checkBox = view.findViewById(ViewIds.check_box);
        }
    }

    /**
     * Keeps allItems as the full list and filteredItems as the rows shown. Row count, binding and
     * the presence query all use the filtered list.
     */
    class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder> {
        private List<BoardUser> filteredItems = new ArrayList<>();
        private List<BoardUser> allItems = new ArrayList<>();

        /**
         * Outside search, the filtered list mirrors everything. While searching with text, an item
         * matches if its display name, display email, email or phone number contains the text,
         * ignoring case. The fields are checked in that order so each item is added at most once;
         * "ann" matches the display name "Joanne". Searching with no text yet hides both the list
         * and the empty view and leaves the previous filtered rows in place.
         */
        private void filterItems() {
            if (searching) {
                if (!TextUtils.isEmpty(queryText)) {
                    filteredItems.clear();
                    for (BoardUser item : allItems) {
                        if (ActorNames.getDisplayName(item).toLowerCase().contains(queryText.toLowerCase())) {
                            filteredItems.add(item);
                        } else if (!TextUtils.isEmpty(item.getDisplayEmail())
                                && item.getDisplayEmail().toLowerCase().contains(queryText.toLowerCase())) {
                            filteredItems.add(item);
                        } else if (!TextUtils.isEmpty(item.getEmail())
                                && item.getEmail().toLowerCase().contains(queryText.toLowerCase())) {
                            filteredItems.add(item);
                        } else if (!TextUtils.isEmpty(item.getPhoneNumber())
                                && item.getPhoneNumber().toLowerCase().contains(queryText.toLowerCase())) {
                            filteredItems.add(item);
                        }
                    }
                    updateEmptyState();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }
            } else {
                filteredItems.clear();
                filteredItems.addAll(allItems);
                updateEmptyState();
            }
            notifyDataSetChanged();
        }

        /**
         * Each row carries its member in the view tag, set in onBindViewHolder.
         */
        private void onItemClicked(View view) {
            BoardUser member = (BoardUser) view.getTag();
            toggleSelection(member);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        /**
         * Stores the given list reference rather than a copy, then re-filters under the current
         * search state.
         */
        public void setItems(List<BoardUser> list) {
            allItems = list;
            filterItems();
        }

        public List<BoardUser> getFilteredItems() {
            return filteredItems;
        }

        @Override
        public void onBindViewHolder(ContactViewHolder contactViewHolder, int index) {
            BoardUser item = filteredItems.get(index);
            contactViewHolder.nameText.setText(ActorNames.getDisplayNameForActor(item, binderObject));
            contactViewHolder.subtitleText.setVisibility(View.VISIBLE);
            // Entries with an object id or a user id show a subtitle, and show a photo when the
            // contact-photo flags allow it and the member is not a guest. Entries with neither id
            // get no subtitle and no photo.
            if (!TextUtils.isEmpty(item.getObjectId()) || !TextUtils.isEmpty(item.getId())) {
                boolean k = FeatureFlags.isContactPhotoEnabled() && !FeatureFlags.isContactPhotoHidden();
                CoverViews.showMemberAvatarOrSelf(contactViewHolder.cover, item, k && !item.isGuest());
            } else {
                contactViewHolder.subtitleText.setVisibility(View.GONE);
                CoverViews.showMemberAvatarOrSelf(contactViewHolder.cover, item, false);
            }
            contactViewHolder.subtitleText.setText(MepUiUtil.getFullDisplayName(item));
            contactViewHolder.avatar.setVisibility(MepUiUtil.isExternalRestricted(item) ? View.VISIBLE : View.GONE);
            contactViewHolder.statusIcon.setVisibility(View.GONE);
            // Mode 1 marks the selection with an icon and mode 2 with a checkbox. Other modes show
            // neither.
            switch (getSelectionMode()) {
                case 1:
                    contactViewHolder.checkBox.setVisibility(View.GONE);
                    contactViewHolder.selectionIcon.setVisibility((selectedItems.contains(item)) ? View.VISIBLE : View.GONE);
                    break;

                case 2:
                    contactViewHolder.checkBox.setVisibility(View.VISIBLE);
                    contactViewHolder.checkBox.setChecked(selectedItems.contains(item));
                    break;

                default:
                    contactViewHolder.checkBox.setVisibility(View.GONE);
                    contactViewHolder.selectionIcon.setVisibility(View.GONE);
                    break;
            }

            // Selected rows get the theme's selected color. The value 0 clears the background to
            // transparent, so a recycled row loses an old highlight.
            if (selectedItems.contains(item)) {
                contactViewHolder.itemView.setBackgroundColor(ThemeColors.getThemeColor(contactViewHolder.itemView, ColorIds.selected_item_color));
            } else {
                contactViewHolder.itemView.setBackgroundColor(0);
            }

            contactViewHolder.itemView.setTag(item);
            contactViewHolder.itemView.setOnClickListener(view -> onItemClicked(view));
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(getActivity())
                    .inflate(LayoutRes.item_contact, viewGroup, false);
            return new ContactViewHolder(itemView);
        }
    }
}
