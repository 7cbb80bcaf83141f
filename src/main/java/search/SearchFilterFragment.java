/*
 * Search filter screen that edits a date range, a set of users and a set of binders. It starts
 * from values in the fragment arguments and returns the chosen ones to the calling activity as
 * result extras under the same keys. Users come from a local broadcast whose answer reaches
 * showSelectedUsers through the presenter, binders come from a stack activity whose result reaches
 * onChannelsSelected, and dates come from a DatePickerDialog that calls onDatesPicked. Each change
 * relabels its row and then calls updateButtonStates, which enables Clear when any filter is set
 * and Apply only when the selection differs from the arguments.
 */
package search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.feed.CoreManager;
import app.calendar.DatePickerDialog;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;
import app.ui2.ActionTextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import theme.ThemeColors;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SearchFilterFragment extends BaseFragment3<SearchPresenter> implements UserFilterView, View.OnClickListener {

    public static final String TAG = "e";
    private TextView dateFilterText;
    private TextView userFilterText;
    private TextView binderFilterText;
    private TextView sharedWorkspaceText;
    private MenuItem clearMenuItem;
    /**
     * Both times are 0 when no date range is set, and the range counts only when both are nonzero.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Mirrors whether updateDateText showed a range; updateButtonStates counts it as one filter.
     */
    private boolean hasDateRange = false;
    /**
     * These lists are only cleared and refilled, never replaced, so applyFilters can cast
     * selectedUsers to ArrayList.
     */
    private List<ContactInfo> selectedUsers = new ArrayList<>();
    private List<UserBinder> selectedBinders = new ArrayList<>();
    private Button applyButton;
    /**
     * Registered in a field initializer so that registration happens at construction, before the
     * fragment starts, as the Activity Result API requires. Results go to onChannelsSelected.
     */
    private final ActivityResultLauncher<Intent> selectChannelLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onChannelsSelected(result));

    public SearchFilterFragment() {
    }

    /**
     * Returns the range the caller already applied, or null when there are no arguments or no such
     * entry. hasSelectionChanged and restoreFilters both read it.
     */
    private GlobalSearchInteractor.DateRange getDateFilterArg() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelable("date_sent_filter");
    }

    private List<ContactInfo> getSharedByArg() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelableArrayList("shared_by_filter");
    }

    private List<UserBinderVO> getSharedInArg() {
        if (getArguments() == null) {
            return null;
        }
        // The binder list is wrapped with Parceler, so it is unwrapped here rather than read as a
        // plain parcelable list.
        return Parcels.unwrap(getArguments().getParcelable("shared_in_filter"));
    }

    private boolean isBinderSearch() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("binder_search");
    }

    /**
     * Replaces selectedBinders with the non-deleted binders from binderVOS and relabels the binder
     * row. Deleted entries are also removed from binderVOS itself through the iterator, so the
     * caller's list changes. Example: three VOs with one deleted leave two binders, and the label
     * uses the count format with 2. A null list clears the selection.
     */
    private void applyBinderSelection(List<UserBinderVO> binderVOS) {
        selectedBinders.clear();
        if (binderVOS != null) {
            Iterator<UserBinderVO> iterator = binderVOS.iterator();
            while (iterator.hasNext()) {
                UserBinderVO userBinderVO = iterator.next();
                UserBinder binder = userBinderVO.toUserBinder();
                if (binder.isDeleted()) {
                    iterator.remove();
                } else {
                    selectedBinders.add(binder);
                }
            }
        }
        // No selection shows the empty text, one binder shows its title, and more show the count.
        if (selectedBinders == null || selectedBinders.isEmpty()) {
            binderFilterText.setText(StringRes.noBinderFilter);
        } else if (selectedBinders.size() == 1) {
            binderFilterText.setText(BinderUtil.getBinderTitle(selectedBinders.get(0)));
        } else {
            binderFilterText.setText(getString(StringRes.binderCountFormat, selectedBinders.size()));
        }
        updateButtonStates(false);
    }

    /**
     * Compares the current selection with the arguments by user id, binder board id and date
     * times, so that Apply is enabled only for a real change. Order does not matter: ids [a, b]
     * against [b, a] count as unchanged.
     */
    private boolean hasSelectionChanged() {
        List<ContactInfo> contactInfos = getSharedByArg();
        List<UserBinderVO> userBinderVOS = getSharedInArg();
        GlobalSearchInteractor.DateRange dateRange = getDateFilterArg();

        List<String> argUserIds = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        if (contactInfos != null) {
            for (ContactInfo contactInfo : contactInfos) {
                argUserIds.add(contactInfo.getUserId2());
            }
        }
        if (selectedUsers != null) {
            for (ContactInfo contactInfo : selectedUsers) {
                userIds.add(contactInfo.getUserId2());
            }
        }
        // A size difference alone settles the user check; otherwise every argument id must appear
        // among the current ids.
        if (argUserIds.size() != userIds.size()) {
            Log.d(TAG, "User size Change");
            return true;
        }
        for (String argUser : argUserIds) {
            if (!userIds.contains(argUser)) {
                Log.d(TAG, "User Change");
                return true;
            }
        }

        List<String> argBinderIds = new ArrayList<>();
        List<String> binderIds = new ArrayList<>();
        if (userBinderVOS != null) {
            for (UserBinderVO userBinderVO : userBinderVOS) {
                argBinderIds.add(userBinderVO.toUserBinder().getBoardId());
            }
        }
        if (selectedBinders != null) {
            for (UserBinder binder : selectedBinders) {
                binderIds.add(binder.getBoardId());
            }
        }

        if (argBinderIds.size() != binderIds.size()) {
            Log.d(TAG, "Binder size Change");
            return true;
        }

        for (String argBinderId : argBinderIds) {
            if (!binderIds.contains(argBinderId)) {
                Log.d(TAG, "Binder Change");
                return true;
            }
        }
        // A missing argument range is treated as 0 to 0, which matches cleared times, so having no
        // range on either side counts as unchanged.
        long startArgTime = 0;
        long endArgTime = 0;
        if (dateRange != null) {
            startArgTime = dateRange.getFrom();
            endArgTime = dateRange.getTo();
        }

        if (startArgTime != startTime || endArgTime != endTime) {
            Log.d(TAG, "Time Change");
            return true;
        }
        return false;
    }

    /**
     * Defaults to shown when there are no arguments or the key is absent. Hiding it hides the user
     * and binder rows and leaves them out of the Clear count.
     */
    private boolean isSharedWorkspaceShown() {
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("arg_show_shared_workspace_and_users", true);
    }

    /**
     * Puts each filter only when it is set, so an absent extra tells the caller that filter is
     * off, then finishes with RESULT_OK.
     */
    private void applyFilters() {
        Intent result = new Intent();
        if (!selectedUsers.isEmpty()) {
            result.putParcelableArrayListExtra("shared_by_filter", (ArrayList<? extends Parcelable>) selectedUsers);
        }

        if (!selectedBinders.isEmpty()) {
            List<UserBinderVO> userBinderVOS = new ArrayList<>(3);
            for (UserBinder binder : selectedBinders) {
                UserBinderVO vo = UserBinderVO.fromUserBinder(binder);
                userBinderVOS.add(vo);
            }
            result.putExtra("shared_in_filter", Parcels.wrap(userBinderVOS));
        }

        // Uses the same nonzero test as updateDateText, so a half-set range is never returned.
        if (startTime != 0 && endTime != 0) {
            result.putExtra("date_sent_filter", new GlobalSearchInteractor.DateRange(startTime, endTime));
        }

        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    /**
     * Clears every selection and label. Afterwards Apply stays enabled only if the arguments held
     * a filter, since hasSelectionChanged still compares against them.
     */
    private void resetFilters() {
        dateFilterText.setText(StringRes.noDateFilter);
        if (isBinderSearch()) {
            userFilterText.setText(StringRes.noUserFilterInBinder);
        } else {
            userFilterText.setText(StringRes.noUserFilter);
        }
        binderFilterText.setText(StringRes.noBinderFilter);
        startTime = 0;
        endTime = 0;
        hasDateRange = false;
        selectedUsers.clear();
        selectedBinders.clear();
        updateButtonStates(true);
    }

    /**
     * Asks for a user picker through a local broadcast. The chosen users come back through
     * showSelectedUsers, which the presenter calls on ActionResult events. Only users whose target
     * is a User2 are preselected.
     */
    private void inviteUsers() {
        Bundle args = new Bundle();
        List<EntityVO> selections = new ArrayList<>();
        if (selectedUsers != null && !selectedUsers.isEmpty()) {
            for (ContactInfo item : selectedUsers) {
                Object object = item.getTarget();
                if (object instanceof User2) {
                    User2 contact = (User2) object;
                    EntityVO invitee = new UserObjectVO();
                    invitee.setItemId(contact.getId());
                    invitee.setObjectId(contact.getObjectId());
                    selections.add(invitee);
                }
            }
            // Put only when users were selected; the list can still be empty if none of them
            // targets a User2.
            args.putParcelable("extra_invited_members", Parcels.wrap(selections));
        }
        args.putBoolean("invite_support_email", false);
        Intent intent = new Intent(BroadcastActions.ACTION_INVITE);
        // isBinderSearch is true only when arguments exist, so getArguments is non-null here; the
        // binder object is passed on to the picker.
        if (isBinderSearch()) {
            args.putParcelable("BinderObjectVO", getArguments().getParcelable("BinderObjectVO"));
            args.putBoolean("binder_search", isBinderSearch());
        }
        intent.putExtra("arg_contains_myself", true)
                .putExtra("arg_include_disabled_user", true)
                .putExtra("arg_contacts_exclude_bots", false)
                .putExtra("contact_type", MyProfileInteractorImpl.getInstance().getSettings().isEnabled() ? 2 : 3)
                .putExtra("invite_type", 21);
        intent.putExtras(args);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Opens the channel picker with the current binders preselected by item and object id, and its
     * result arrives in onChannelsSelected. show_ACD needs both the settings flag and a current
     * user who is an owner.
     */
    private void selectChannels() {
        Bundle args = new Bundle();
        List<EntityVO> selections = new ArrayList<>();
        if (selectedBinders != null && !selectedBinders.isEmpty()) {
            for (UserBinder item : selectedBinders) {
                UserBinder binder = item;
                EntityVO selection = new UserBinderVO();
                selection.setItemId(binder.getId());
                selection.setObjectId(binder.getObjectId());
                selections.add(selection);
            }
            args.putParcelable("extra_select_channel", Parcels.wrap(selections));
        }
        args.putBoolean("show_ACD", MyProfileInteractorImpl.getInstance().getSettings().isEnabled() && CoreManager.getInstance().getUserManager().getCurrentUser().isOwner());
        UiUtils.launchStackActivity(getActivity(), selectChannelLauncher, MXStackActivity.class, SelectChannelFragment.class.getName(), args);
    }

    /**
     * Shows one date when start and end fall on the same calendar day in the default time zone,
     * otherwise "start - end", each with abbreviated month and year. A range picked as one day,
     * 00:00:00 to 23:59:59, shows a single date.
     */
    private void updateDateText() {
        String dateText;
        if (startTime != 0 && endTime != 0) {
            Calendar dateStart = Calendar.getInstance();
            dateStart.setTimeInMillis(startTime);
            Calendar dateEnd = Calendar.getInstance();
            dateEnd.setTimeInMillis(endTime);
            // Era, year and day of year together identify a calendar day.
            if (dateStart.get(Calendar.ERA) == dateEnd.get(Calendar.ERA)
                    && dateStart.get(Calendar.YEAR) == dateEnd.get(Calendar.YEAR)
                    && dateStart.get(Calendar.DAY_OF_YEAR) == dateEnd.get(Calendar.DAY_OF_YEAR)) {
                dateText = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            } else {
                dateText = DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), startTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) +
                        " - " + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(), endTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            }
            dateFilterText.setText(dateText);
            hasDateRange = true;
        } else {
            dateFilterText.setText(StringRes.noDateFilter);
            hasDateRange = false;
        }
        updateButtonStates(false);
    }

    /**
     * Ignores cancelled results and results without extras, leaving the selection as it was.
     */
    private void onChannelsSelected(ActivityResult result) {
        Log.d(TAG, "mSelectChannelLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.getExtras() != null) {
                List<UserBinderVO> binders = Parcels.unwrap(data.getExtras().getParcelable("extra_select_channel"));
                applyBinderSelection(binders);
            }
        }
    }

    /**
     * Builds and shows the date picker tinted with the header colour; the callback receives the
     * picked dates, and the range bounds come from openDatePicker.
     */
    private void showDatePicker(DatePickerDialog.Callback callback, Calendar minDate, Calendar maxDate) {
        new DatePickerDialog.Builder(getActivity()).setSelectionMode(3).setColor(ThemeColors.getThemeColor(requireContext(), ColorIds.headerColor, 0))
                .setPositiveButton(ApplicationDelegate.getStringById(StringRes.datePickerPositive).toUpperCase(), null)
                .setNegativeButton(ApplicationDelegate.getStringById(StringRes.datePickerNegative).toUpperCase(), null)
                .setNeutralButton(ApplicationDelegate.getStringById(StringRes.datePickerNeutral).toUpperCase(), null)
                .setTitle(ApplicationDelegate.getStringById(StringRes.datePickerTitle)).setCallback(callback).setRange(minDate, maxDate).show();
    }

    /**
     * The Clear item shows a custom action view, so the enabled state is set on that view. Before
     * the menu exists this does nothing.
     */
    private void setClearEnabled(boolean clearEnabled) {
        if (clearMenuItem != null) {
            clearMenuItem.getActionView().setEnabled(clearEnabled);
        }
    }

    /**
     * Counts active filters for Clear: one for a date range, plus each selected user and binder,
     * the latter only when the shared workspace rows are shown. Example: a range, two users and
     * one binder give 4 when shown and 1 when hidden, and either count enables Clear.
     */
    private void updateButtonStates(boolean filtersChanged) {
        int filterNum = 0;
        if (hasDateRange) {
            filterNum++;
        }
        if (isSharedWorkspaceShown()) {
            filterNum += selectedUsers.size() + selectedBinders.size();
        }
        if (filterNum > 0) {
            setClearEnabled(true);
        } else {
            setClearEnabled(false);
        }
        // applyButton stays null until onViewCreated finds it.
        if (applyButton != null) {
            applyButton.setEnabled(hasSelectionChanged());
        }
    }

    /**
     * Needs at least two dates. The first becomes the start at 00:00:00 and the last becomes the
     * end at 23:59:59 of its day, so both ends cover whole days. A null list or a single date
     * clears the range.
     */
    private void onDatesPicked(List<Calendar> dates, boolean filtersChanged) {
        if (dates != null && dates.size() > 1) {
            Calendar calendar = dates.get(0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startTime = calendar.getTimeInMillis();
            calendar = dates.get(dates.size() - 1);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endTime = calendar.getTimeInMillis();
        } else {
            startTime = 0;
            endTime = 0;
        }
        updateDateText();
    }

    private void onClearClicked(View view) {
        resetFilters();
    }

    /**
     * Passes the current range as the picker's range bounds; with no range both are 0, the epoch.
     */
    protected void openDatePicker() {
        Calendar minDate = Calendar.getInstance(Locale.getDefault());
        Calendar maxDate = Calendar.getInstance(Locale.getDefault());
        minDate.setTimeInMillis(startTime);
        maxDate.setTimeInMillis(endTime);
        showDatePicker((dates, filtersChanged) -> onDatesPicked(dates, filtersChanged), minDate, maxDate);
    }

    /**
     * Loads the caller's filters from the arguments into the fields and labels. onViewCreated
     * calls it after the text views are found, since each branch writes to them.
     */
    protected void restoreFilters() {
        /**
         * user filter
         */
        List<ContactInfo> selectedUsers = getSharedByArg();
        if (selectedUsers != null) {
            showSelectedUsers(selectedUsers);
        } else if (isBinderSearch()) {
            userFilterText.setText(StringRes.noUserFilterInBinder);
        } else {
            userFilterText.setText(StringRes.noUserFilter);
        }

        /**
         * binder filter
         */
        List<UserBinderVO> selectedBinders = getSharedInArg();
        // With no binder argument, the binder label keeps its layout text and the selection stays
        // empty.
        if (selectedBinders != null) {
            applyBinderSelection(selectedBinders);
        }

        /**
         * date filter
         */
        GlobalSearchInteractor.DateRange dateRange = getDateFilterArg();
        if (dateRange != null) {
            startTime = dateRange.getFrom();
            endTime = dateRange.getTo();
            updateDateText();
        }
    }

    /**
     * Called by the presenter with the picker's result and by restoreFilters. The users are copied
     * into selectedUsers, so later changes to the passed list don't reach it. No users shows the
     * empty text for the search kind, one shows that user's display name, and more show a plural
     * string in binder search or a count format otherwise.
     */
    @Override
    public void showSelectedUsers(List<ContactInfo> users) {
        selectedUsers.clear();
        selectedUsers.addAll(users);
        if (users == null || users.isEmpty()) {
            if (isBinderSearch()) {
                userFilterText.setText(StringRes.noUserFilterInBinder);
            } else {
                userFilterText.setText(StringRes.noUserFilter);
            }
        } else {
            if (selectedUsers.size() == 1) {
                userFilterText.setText(users.get(0).getDisplayName());
            } else {
                if (isBinderSearch()) {
                    userFilterText.setText(ApplicationDelegate.getQuantityString2(PluralRes.selectedUserCount, selectedUsers.size(), selectedUsers.size()));
                } else {
                    userFilterText.setText(getString(StringRes.userCountFormat, selectedUsers.size()));
                }
            }
        }
        updateButtonStates(false);
    }

    /**
     * Dispatches row and button clicks; the ids are those of the views that onViewCreated gave
     * this listener.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ViewIds.dateFilter) {
            openDatePicker();
        } else if (id == ViewIds.selectUsers) {
            inviteUsers();
        } else if (id == ViewIds.selectChannels) {
            selectChannels();
        } else if (id == ViewIds.applyButton) {
            applyFilters();
        }

    }

    /**
     * The presenter is created here but attached only in onViewCreated, after the labels exist,
     * because its events write to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        presenter = new SearchPresenterImpl();
        presenter.initialize(null);
    }

    /**
     * Clear uses a custom action view whose click goes to onClearClicked, since a click on an
     * action view does not reach onOptionsItemSelected. Once the item exists, updateButtonStates
     * runs again so that its enabled state is right.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.searchFilterMenu, menu);
        clearMenuItem = menu.findItem(ViewIds.menuClear);
        ActionTextView textView = new ActionTextView(getContext());
        textView.setText(getString(StringRes.clearAction));
        textView.setOnClickListener(v -> onClearClicked(v));
        clearMenuItem.setActionView(textView);
        updateButtonStates(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.searchFilterFragment, container, false);
    }

    /**
     * Up leaves with RESULT_CANCELED and no filter extras.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        } else if (id == ViewIds.menuClear) {
            resetFilters();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the toolbar, rows and buttons. The user row is hidden when the shared workspace is
     * hidden, and the binder row is also hidden in binder search. Filters are then restored and
     * the presenter attached last. The options menu is requested only when the action bar exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.toolbar);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        applyButton = (Button) view.findViewById(ViewIds.applyButton);
        applyButton.setOnClickListener(this);
        userFilterText = (TextView) view.findViewById(ViewIds.userFilterText);
        View inviteUser = view.findViewById(ViewIds.selectUsers);
        inviteUser.setOnClickListener(this);
        if (!isSharedWorkspaceShown()) {
            inviteUser.setVisibility(View.GONE);
        }
        binderFilterText = (TextView) view.findViewById(ViewIds.binderFilterText);
        View selectChannel = view.findViewById(ViewIds.selectChannels);
        selectChannel.setOnClickListener(this);
        if (isBinderSearch() || !isSharedWorkspaceShown()) {
            selectChannel.setVisibility(View.GONE);
        }
        View pickDate = view.findViewById(ViewIds.dateFilter);
        pickDate.setOnClickListener(this);
        dateFilterText = (TextView) view.findViewById(ViewIds.dateFilterText);
        sharedWorkspaceText = (TextView) view.findViewById(ViewIds.sharedWorkspaceText);
        sharedWorkspaceText.setText(isSharedWorkspaceShown() ? StringRes.filterTitleWithShared : StringRes.filterTitle);
        restoreFilters();
        presenter.attachView(this);
    }
}
