/*
 * Hosts a contact picker as a child fragment and turns its selection into one callback to the
 * host, with the invite type from the arguments choosing the toolbar title, the extra menu items,
 * the submit rules and the member caps. onCreate reads the already-invited users and teams and an
 * activity-scoped member-count view model. onViewCreated builds the toolbar, creates or reuses the
 * ContactPickerFragment, stores it as contactController and links it to the MXAddMemberLayout.
 * Clicks on contacts, the submit button and the menu items, and results from the email or phone
 * invite screens, all come back here. The submit paths end in SelectionCallback.onSelected with
 * the selected contacts, invitedItems and the total user count, so setCallback must be called
 * before any submit has an effect.
 */
package com.belrazo.mepsdk.workflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.chat.InviteViaEmailActivity;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.mepsdk.contactlist.MemberItem;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import widget.SearchViewIds;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;
import app.util.CollectionUtils;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import contacts.picker.ContactPickerFragment;
import contacts.picker.ContactSelectionContract;
import theme.ThemeColors;
import dialog.AlertDialogBuilder;

import org.parceler.Parcels;

public class AddMembersFragment extends BaseFragment2 implements ContactSelectionContract.SelectionListener, MemberSelectionListener, View.OnClickListener {
    private static final String TAG = "AddMembersFragment";
    /**
     * The child picker seen through its selection contract. It is null until onViewCreated runs,
     * which is why getSelectedContacts can return null and isContactListReady counts a missing
     * controller as ready.
     */
    private ContactSelectionContract contactController;
    private View emailInviteButton;
    private View phoneInviteButton;
    /**
     * Set in onViewCreated from the arguments plus the feature flag. Together with
     * privateMeetingEnabled it decides the invite buttons and the contact_exclude_pending
     * argument.
     */
    private boolean supportEmailEnabled = false;
    private boolean privateMeetingEnabled = false;
    private ExtendedFloatingActionButton submitButton;
    private MXAddMemberLayout memberLayout;
    /**
     * The same object as contactController. It is looked up in the child fragment manager first,
     * so a restored picker is reused instead of being added a second time.
     */
    private Fragment contentFragment;
    private MenuItem searchMenuItem;
    private Toolbar toolbar;
    private MenuItem doneMenuItem; // done menu item for reassign
    private ActionTextView actionButton; // action view of the second menu item
    private MembersCountViewModel viewModel;

    /**
     * Group and item ids for the menu items added in code. onOptionsItemSelected matches both the
     * group and the id to send the confirm item to onReassignClicked.
     */
    private static int MENU_GROUP_ID = 3001;
    private static int MENU_ITEM_DONE_ID = 301;
    private static int MENU_GROUP_ID_2 = 4001;
    private static int MENU_ITEM_ID_2 = 401;
    
    /**
     * Members and teams already invited, unwrapped from the arguments in onCreate. The list is
     * passed unchanged to every onSelected call and is the baseline for hasSelectionChanged.
     */
    private List<Object> invitedItems = new ArrayList<>();

    /**
     * For board-users invite types, the count minus one is checked against the meeting session cap
     * in UserCapUtil, so 5 users checks 4. Otherwise a board cap of 0 means no limit; with a cap
     * of 10, a count of 10 shows the limit dialog and returns true, while 9 returns false.
     */
    private boolean isUsersNumExceedMax(int usersNum) {
        Log.d(TAG, "checkUsersNumExceedOrEqualMaximum(), usersNum={}", usersNum);
        if (isBoardUsersType()) {
            int meetSessionUsers = usersNum - 1;
            return UserCapUtil.checkMeetSessionUsers(true, meetSessionUsers) ? true : false;
        } else {
            long boardUsersMax = UserCapUtil.getBoardUsersMax();
            Log.v(TAG, "boardUsersMax={}", boardUsersMax);
            if (boardUsersMax != 0 && usersNum >= boardUsersMax) {
                UserCapUtil.showUserLimitDialog(getContext(), usersNum, boardUsersMax, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Used by the toolbar action item. It does nothing until canSubmit passes and a callback is
     * set, and it sends null args, unlike the reassign path.
     */
    private void submitSelection() {
        if (!canSubmit() || callback == null) return;
        callback.onSelected(getSelectedContacts(), invitedItems, viewModel.getTotalUsers(),null);
    }

    /**
     * Defaults to single choice and can be overridden by the choiceMode argument in onViewCreated.
     * In single mode each contact click is forwarded to memberLayout.
     */
    int choiceMode = ListView.CHOICE_MODE_SINGLE;
    private SelectionCallback callback;

    @Override
    public void setCallback(SelectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Enables the confirm item only when at least one contact is selected, and recolours its title
     * with the enabled or disabled theme colour so the state shows in the text. Does nothing when
     * the item was never added.
     */
    private void updateDoneMenuItem() {
        if (doneMenuItem != null) {
            boolean enabled = !getSelectedContacts().isEmpty();
            String title = getString(StringRes.confirm);
            SpannableString s = new SpannableString(title);
            if (enabled) {
                s.setSpan(new ForegroundColorSpan(ThemeColors.getColor(requireContext(), ColorIds.text_color_enabled, 0)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else  {
                s.setSpan(new ForegroundColorSpan(ThemeColors.getColor(requireContext(), ColorIds.text_color_disabled, 0)), 0,s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            doneMenuItem.setEnabled(enabled);
            doneMenuItem.setTitle(s);
        }
    }

    /**
     * get board member state, if is board member or team member
     * @return board member state
     * -1 means no item
     * 0 means not board member,
     * 1 means already is a board member
     * 3 means is a team member
     */
    private int getBoardMemberState() {
        List<ContactInfo> selectedContacts = getSelectedContacts();
        if (CollectionUtils.isEmpty(selectedContacts)) {
            return -1;
        }
        // Without the board id argument there is nothing to compare against, so the state is -1,
        // the same as for an empty selection.
        String boardId = getArguments() == null ? "" : getArguments().getString("invite_reassign_board_id");
        if (TextUtils.isEmpty(boardId)) {
            return -1;
        }

        // Only the first selected contact is checked, matched by user id against the board's
        // cached users. A match flagged as from a team gives 3, and any other match gives 1.
        ContactInfo contactInfo = selectedContacts.get(0);
        String userId = contactInfo.getUserId2();
        BinderInteractor2 interactor2 = new BinderInteractor2(new BinderEntity(boardId));
        List<BoardUser> boardUsers = interactor2.getCachedItems();
        for (BoardUser boardUser : boardUsers) {
            if (userId.equals(boardUser.getUserId())) {
                if (boardUser.isFromTeam()) {
                    return 3; // is a team member
                } else {
                    return 1; // is a board member
                }
            }
        }
        return 0; // not board member
    }

    private int getInviteType() {
        return getArguments() == null ? 0 : getArguments().getInt("invite_type", 0);
    }

    /**
     * Detect if the selection has changed.
     */
    private boolean hasSelectionChanged() {
        // the selected contacts
        List<ContactInfo> selectedList = getSelectedContacts();
        // Only the UserObjectVO entries of invitedItems are collected, so invited teams take no
        // part in the comparison.
        List<String> originalIds = new ArrayList<>();
        List<String> selectedIds = new ArrayList<>();
        if (invitedItems != null) {
            for (Object object : invitedItems) {
                if (object instanceof UserObjectVO) {
                    originalIds.add(((UserObjectVO)object).toUserObject().getUserId());
                }
            }
        }
        if (selectedList != null) {
            for (ContactInfo contactInfo : selectedList) {
                selectedIds.add(contactInfo.getUserId2());
            }
        }
        // compare
        if (originalIds.size() != selectedIds.size()) {
            return true;
        }
        for (String userId : originalIds) {
            if (!selectedIds.contains(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Invite type 21 needs the selection to differ from the invited set. Every other type needs
     * the member layout to hold at least one item.
     */
    private boolean canSubmit() {
        if (getInviteType() == 21) {
            return hasSelectionChanged();
        } else {
            return isContactListReady();
        }
    }

    private boolean isInternalOnly() {
        Bundle bundle = getArguments();
        if (bundle == null) return false;
        return bundle.getBoolean("arg_is_internal_only", false);
    }

    /**
     * Invite types whose cap is checked against the meeting session limit instead of the board
     * limit in isUsersNumExceedMax.
     */
    private boolean isBoardUsersType() {
        int inviteType = getInviteType();
        return inviteType == 7 ||
                inviteType == 22 ||
                inviteType == 23 ||
                inviteType == 5;
    }

    /**
     * Invite types whose user cap is enforced before an invite screen opens and when the toolbar
     * action item is touched. The set includes every board-users type.
     */
    private boolean isInviteLimited() {
        int inviteType = getInviteType();
        return inviteType == 0 ||
                inviteType == 7 ||
                inviteType == 22 ||
                inviteType == 23 ||
                inviteType == 5 ||
                inviteType == 1 ||
                inviteType == 26;
    }

    private boolean isCreateEdit() {
        Bundle bundle = getArguments();
        if (bundle == null) return false;
        return bundle.getBoolean("is_create_edit", false);
    }

    private boolean isFromSignature() {
        Bundle bundle = getArguments();
        if (bundle == null) return false;
        return bundle.getBoolean("arg_is_from_signature", false);
    }

    /**
     * True only when the arguments carry invite_support_email set to true and the support email
     * feature flag is also on.
     */
    private boolean isSupportEmailEnabled() {
        if ((getArguments() != null && getArguments().containsKey("invite_support_email"))) {
            boolean hasFeature = FlagManager.getInstance().isEnabled(ChatFeature.support_email_invite);
            return getArguments().getBoolean("invite_support_email") && hasFeature;
        }
        return false;
    }

    public List<ContactInfo> getSelectedContacts() {
        return contactController != null ? contactController.getSelectedContacts() : null;
    }

    public boolean isContactListReady() {
        // Once a controller exists, readiness means memberLayout holds at least one item, so the
        // submit button appears only after something is added.
        if (contactController == null) return true;
        return memberLayout.getItemCount() != 0;
    }

    /**
     * Submit repeats the checks of submitSelection inline. Each invite button first stops when
     * invite type 24 has hit the picker's selection limit, then opens its screen unless the type
     * is limited and the current total already meets the cap.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_submit) {
            if (!canSubmit()) return;
            if (callback != null) {
                callback.onSelected(getSelectedContacts(), invitedItems, viewModel.getTotalUsers(),null);
            }
        } else if (id == ViewIds.btn_invite_email) {
            // if selected contact exceed count, return
            if (contentFragment != null && contentFragment instanceof ContactPickerFragment
                    && getInviteType() == 24
                    && ((ContactPickerFragment) contentFragment).isSelectionLimitReached()) {
                return;
            }
            if (!isInviteLimited() || !isUsersNumExceedMax(viewModel.getTotalUsers())) {
                Intent intent = InviteViaEmailActivity.newEmailIntent(getActivity());
                mInviteEmailLauncher.launch(intent);
            }
        } else if (id == ViewIds.btn_invite_phone) {
            // if selected contact exceed count, return
            if (contentFragment != null && contentFragment instanceof ContactPickerFragment
                    && getInviteType() == 24
                    && ((ContactPickerFragment) contentFragment).isSelectionLimitReached()) {
                return;
            }
            if (!isInviteLimited() || !isUsersNumExceedMax(viewModel.getTotalUsers())) {
                Intent intent = InviteViaEmailActivity.newPhoneIntent(getActivity());
                mInvitePhoneLauncher.launch(intent);
            }
        }
    }

    public AddMembersFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments to be present. Invited members and teams are unwrapped from their
        // parcels and merged into invitedItems.
        if (getArguments().containsKey("extra_invited_members")) {
            Parcelable parcelable = getArguments().getParcelable("extra_invited_members");
            List<UserObjectVO> users = Parcels.unwrap(parcelable);
            invitedItems.addAll(users);
        }
        if (getArguments().containsKey("extra_invited_teams")) {
            Parcelable parcelable = getArguments().getParcelable("extra_invited_teams");
            List<Object> teams = Parcels.unwrap(parcelable);
            if (invitedItems == null) {
                invitedItems = teams;
            } else {
                invitedItems.addAll(teams);
            }
        }
        SignViewModelFactory factory = SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication());
        // The view model comes from the activity's ViewModelProvider, so fragments of the same
        // activity share one MembersCountViewModel and its total user count.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(MembersCountViewModel.class);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_add_members, menu);
        searchMenuItem = menu.findItem(ViewIds.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        View searchPlate = searchView.findViewById(SearchViewIds.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));

        // Search text goes straight to the picker. Expanding the search hides the invite buttons,
        // and collapsing it asks updateInviteButtons to show them again.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (contentFragment != null) {
                    ((ContactPickerFragment) contentFragment).onSearchInput(newText);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        searchMenuItem.setChecked(true);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (contentFragment != null) {
                    ((ContactPickerFragment) contentFragment).showSearchView(true);
                }
                updateInviteButtons(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (contentFragment != null) {
                    ((ContactPickerFragment) contentFragment).showSearchView(false);
                }
                updateInviteButtons(true);
                return true;
            }
        });

        // Posted so it runs after the toolbar has laid out its menu views; run at once, the action
        // item view would not exist yet.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                attachMenuTouchListener();
            }
        });

        // Type 29 instead gets an item with a custom action view. Taps on that view go to
        // onActionButtonClick, not onOptionsItemSelected. Outside create/edit, type 28 gets a
        // confirm item that stays disabled until updateDoneMenuItem sees a selection.
        if (getInviteType() == 28 && !isCreateEdit()) {
            doneMenuItem = menu.add(MENU_GROUP_ID, MENU_ITEM_DONE_ID, 0, StringRes.confirm);
            doneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            doneMenuItem.setEnabled(false);
        } else if (getInviteType() == 29) {
            MenuItem nextItem = menu.add(MENU_GROUP_ID_2, MENU_ITEM_ID_2, 0, StringRes.action_item_title);
            nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            actionButton = new ActionTextView(getContext());
            actionButton.setText(getString(StringRes.action_item_title));
            actionButton.setOnClickListener(this::onActionButtonClick);
            nextItem.setActionView(actionButton);
            actionButton.setEnabled(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void attachMenuTouchListener() {
        // Looks for the action menu item inside the toolbar's third child and attaches
        // onMenuViewTouch to it. If either the child or the item view is absent, nothing is
        // attached.
        View v = toolbar.getChildAt(2);
        if (v != null) {
            ActionMenuItemView r = v.findViewById(ViewIds.action_menu_item);
            if (r != null) {
                r.setOnTouchListener(this::onMenuViewTouch);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_add_members, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home is turned into a back press on the activity and reported as handled.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        } else if (item.getGroupId() == MENU_GROUP_ID && item.getItemId() == MENU_ITEM_DONE_ID) { // reassign
            onReassignClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onReassignClicked() {
        if (callback == null) {
            return;
        }

        List<ContactInfo> selectedContacts = getSelectedContacts();
        int boardMemberState = getBoardMemberState();
        // Both state 1 and state 3 count as board member, and 3 also sets the team flag. signer_id
        // is copied over when present.
        boolean isBoardMember = boardMemberState > 0;
        boolean isTeamBoardMember = boardMemberState == 3;
        Bundle args = new Bundle();
        args.putBoolean("is_board_member", isBoardMember);
        args.putBoolean("is_team_board_member", isTeamBoardMember);
        if (getArguments().containsKey("signer_id")) {
            args.putString("signer_id", getArguments().getString("signer_id"));
        }
        Log.d(TAG, "onReassignClicked, boardMember={}, fromTeam={}", isBoardMember, isTeamBoardMember);
        // From a signature, the first selected user is first checked asynchronously. An error only
        // shows an alert, so nothing is submitted in that case.
        if (isFromSignature()) {
            // check user can be assigned
            BinderActionUtil.checkUserCanBeAssigned(requireActivity(), selectedContacts.get(0).getUser(), new Callback<Boolean>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    AndroidUtils.showCallbackAlert(requireActivity(), null);
                }

                @Override
                public void onSuccess(Boolean result) {
                    submitOrConfirm(isBoardMember, selectedContacts, args, StringRes.confirm, StringRes.dialog_negative);
                }
            });
        } else {
            submitOrConfirm(isBoardMember, selectedContacts, args, StringRes.confirm, StringRes.dialog_negative);
        }
    }

    /**
     * Board members and create/edit flows submit at once. Anyone else must confirm in a dialog,
     * and the negative button just closes it without calling back.
     */
    private void submitOrConfirm(boolean isBoardMember, List<ContactInfo> selectedContacts, Bundle args, int positiveTextId, int negativeTextId) {
        if (isBoardMember || isCreateEdit()) {
            callback.onSelected(selectedContacts, invitedItems, viewModel.getTotalUsers(), args);
        } else {
            AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
            builder.setTitleRes(StringRes.confirm_dialog_title)
                    .setMessageRes(StringRes.confirm_dialog_message)
                    .setPositiveButton(positiveTextId, (i, d) ->
                            callback.onSelected(selectedContacts,
                                    invitedItems,
                                    viewModel.getTotalUsers(),args)
                    )
                    .setNegativeButton(negativeTextId, null);
            builder.showDialog();
        }
    }

    /**
     * Consuming ACTION_DOWN when the cap is reached stops the rest of the gesture, so the menu
     * item's click never fires. Returning false lets normal handling go on.
     */
    private boolean onMenuViewTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (isInviteLimited() && isUsersNumExceedMax(viewModel.getTotalUsers())) {
                return true; // consume the event if it is limited
            }
        }
        return false;
    }

    /**
     * Update the visibility of the two buttons.
     */
    private void updateInviteButtons(boolean visible) {
        // The email button needs visible, support email on and no private meeting. The phone
        // button also needs the organisation to allow direct invitation.
        if (emailInviteButton != null) {
            emailInviteButton.setVisibility(visible && supportEmailEnabled && !privateMeetingEnabled ? View.VISIBLE : View.GONE);
        }
        if (phoneInviteButton != null) {
            phoneInviteButton.setVisibility(visible && supportEmailEnabled && !privateMeetingEnabled && canInviteExternal() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Order matters here: the toolbar and options menu come first, then the child picker. Only
     * after contactController is set can memberLayout and updateSubmitButton use it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        supportEmailEnabled = isSupportEmailEnabled();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = view.findViewById(ViewIds.toolbar);
            activity.setSupportActionBar(toolbar);

            // An explicit title argument wins. Otherwise the invite type picks the title, and the
            // support email title applies only when no type matched.
            String title = getArguments() == null ? "" : getArguments().getString("title");
            if (!TextUtils.isEmpty(title)) {
                toolbar.setTitle(title);
            } else if (getInviteType() == 21) {
                toolbar.setTitle(StringRes.title_edit_members);
            } else if (getInviteType() == 26 ||
                    getInviteType() == 27) {
                toolbar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.title_select_recipients)));
            } else if (getInviteType() == 28) {
                toolbar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.title_reassign)));
            } else if (getInviteType() == 29) {
                toolbar.setTitle(StringRes.title_action_item);
            } else if (supportEmailEnabled) {
                toolbar.setTitle(StringRes.title_invite_with_email);
            } else {
                toolbar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.title_add_members)));
            }

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        emailInviteButton = view.findViewById(ViewIds.btn_invite_email);
        emailInviteButton.setOnClickListener(this);
        phoneInviteButton = view.findViewById(ViewIds.btn_invite_phone);
        phoneInviteButton.setOnClickListener(this);

        FragmentManager fragmentManager = getChildFragmentManager();
        contentFragment = fragmentManager.findFragmentById(ViewIds.contact_list_container);

        Bundle args = getArguments();
        // The default contact type depends on whether the current user is a bot, and a
        // contact_type argument overrides it.
        int contactType = MyProfileInteractorImpl.getInstance().getCurrentUser().isBot()
                ? 2
                : 15;
        if (args != null) {
            privateMeetingEnabled = args.getBoolean("invite_enable_private_meeting", false);
            if (args.containsKey("choiceMode")) {
                choiceMode = args.getInt("choiceMode");
            }
            //set contact type
            if (args.containsKey("contact_type")) {
                contactType = args.getInt("contact_type");
            }
            // Written into the same bundle given to the picker, so a newly created picker receives
            // contact_exclude_pending.
            args.putBoolean("contact_exclude_pending",
                    supportEmailEnabled && privateMeetingEnabled);
        }
        if (contentFragment == null) {
            contentFragment = ContactPickerFragment.newInstanceWithArgs(args, choiceMode,contactType);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(ViewIds.contact_list_container, contentFragment);
            transaction.commit();
        }

        contactController = (ContactSelectionContract) contentFragment;
        contactController.setListener(this);
        memberLayout = view.findViewById(ViewIds.add_member_layout);
        memberLayout.setOnContactsListener(this::onContactsChanged);
        memberLayout.setContactListController(contactController);
        // The invite buttons start visible only when support email is enabled.
        updateInviteButtons(supportEmailEnabled);

        submitButton = view.findViewById(ViewIds.btn_submit);
        submitButton.setOnClickListener(this);
        updateSubmitButton();
    }

    private void onActionButtonClick(View view) {
        submitSelection();
    }

    private void onContactsChanged() {
        updateSubmitButton();
    }

    public boolean canInviteExternal() {
        return CoreManager.getInstance().getUserManager().getOrgConfig().isDirectInvitationEnabled();
    }

    public void updateSubmitButton() {
        // Type 29 never shows the floating submit button, because its toolbar action item submits
        // instead. The picker is told the same visibility so both stay in step.
        if (canSubmit() && getInviteType() != 29) {
            submitButton.setVisibility(View.VISIBLE);
            submitButton.setEnabled(true);
            if (contactController != null) {
                contactController.setSubmitVisible(true);
            }
        } else {
            submitButton.setVisibility(View.GONE);
            submitButton.setEnabled(false);
            if (contactController != null) {
                contactController.setSubmitVisible(false);
            }
        }
    }

    @Override
    public void onContactItemClick(ContactInfo contact) {
        // For every type except 28, an expanded search collapses after a pick.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded() && getInviteType() != 28) {
            searchMenuItem.collapseActionView();
        }
        if (contact == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }
        if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
            memberLayout.onContactClicked(contact);
        }
        // For type 28, a bot in an internal-only flow only gets an info dialog, and create/edit
        // submits at once through onReassignClicked. Otherwise a state of 3 shows a status dialog
        // before the confirm item is refreshed.
        if (getInviteType() == 28) {
            User2 user = contact.getUser();
            if (isInternalOnly() && user != null && user.isBot()) {
                AndroidUtils.showInfoDialog(requireContext());
            } else if (isCreateEdit()) {
                onReassignClicked();
            } else {
                if (getBoardMemberState() == 3) {
                    boolean isTeam = user != null && user.isBot();
                    AndroidUtils.showStatusDialog(requireContext(), isTeam);
                }
                updateDoneMenuItem();
            }
        } else if (getInviteType() == 29) {
            // The action item is enabled exactly when the selection is not empty.
            if (actionButton != null) {
                boolean enabled = !getSelectedContacts().isEmpty();
                actionButton.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onSearchStateChanged(boolean isSearching) {

    }

    /**
     * Registered as field initializers, so registration happens while the fragment is constructed;
     * the Activity Result API requires this before the fragment reaches STARTED.
     */
    private ActivityResultLauncher<Intent> mInviteEmailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEmailInviteResult);
    private ActivityResultLauncher<Intent> mInvitePhoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPhoneInviteResult);

    private void onEmailInviteResult(ActivityResult result) {
        Log.d(TAG, "mInviteEmailLauncher result={}", result);
        // Only an OK result with data passes its email extra to the picker; cancelled results are
        // dropped.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String email = result.getData().getStringExtra("email");
            if (contactController != null)
                contactController.inviteEmail(email);
        }
    }

    private void onPhoneInviteResult(ActivityResult result) {
        Log.d(TAG, "mInvitePhoneLauncher result={}", result);
        // Same handling as the email result, but forwarding the phone extra.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            String phone = result.getData().getStringExtra("phone");
            if (contactController != null)
                contactController.invitePhone(phone);
        }
    }

    /**
     * Accepts every member item.
     */
    @Override
    public boolean onFilterChanged(MemberItem item) {
        return true;
    }
}
