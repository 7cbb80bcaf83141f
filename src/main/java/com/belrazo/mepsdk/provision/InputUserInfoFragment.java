/*
 * Collects the details for inviting a user: a full name, an optional last name, an email address
 * or a phone number, and optional teams. Every edit is copied into a UserProvisionViewModel shared
 * across the activity. The view model reports back in two ways. Observable fields (the matched
 * member with its account status, and the send state) are turned into inline errors, dialogs, or
 * locked inputs. LiveData (the managed team list and the channel result) fills the team picker or
 * raises an error dialog. Tabs choose between email and phone entry and set the view model's phone
 * flag. A contact picker, started after a contacts permission request, fills the same fields.
 * Teams are chosen in a bottom sheet list that opens from the spinner. Callbacks are registered in
 * onCreate and onViewCreated and removed in onDestroy.
 */
package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.chatmodel.AsyncResult;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.ResourceIdsC;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.dialog.PermissionHelper;
import app.ui.BaseFragment3;
import clientgroups.GroupSelectionTrackers;
import clientgroups.GroupTouchListener;
import clientgroups.GroupsAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.widget.CustomSpinner;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import dialog.AlertDialogBuilder;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * The fragment is itself the phone-number watcher, the click listener for the contact import view,
 * and the tab listener, so each of those registrations passes this.
 */
public class InputUserInfoFragment extends BaseFragment3 implements EditPhoneNumberView.PhoneNumberWatcher,
        View.OnClickListener, TabLayout.OnTabSelectedListener {

    private EditText fullNameInput;
    private TextInputLayout fullNameLayout;
    private EditText lastNameInput;
    private TextInputLayout lastNameLayout;
    private EditText emailInput;
    private EditPhoneNumberView phoneInput;
    private TabLayout tabLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout teamLayout;
    /**
     * Shows the comma-joined names of the chosen teams, and opens the bottom sheet through the
     * delegate set in onViewCreated.
     */
    private CustomSpinner groupSpinner;
    /**
     * Built again on every onViewCreated; holds the done button and the team list that are looked
     * up from it.
     */
    private BottomSheetDialog bottomSheetDialog;
    private RecyclerView contactsRecyclerView;
    private GroupsAdapter contactsAdapter;
    /**
     * A touch listener added to the team list, kept in a field so onDestroy can remove the same
     * instance.
     */
    private GroupTouchListener contactsItemDecoration;

    private UserProvisionViewModel viewModel;
    /**
     * Read from the arguments in onCreate and passed to the view model; it decides which org flag
     * controls the last-name field and turns off team picking.
     */
    private boolean isInviteInternal;
    /**
     * Only consulted when the user cancels the "exists with a different name" dialog, to decide
     * whether to close the activity.
     */
    private boolean isFromSendInvite;

    /**
     * Factory method to create this fragment.
     * 
     * @param editable
     *            if the invite user is editable.
     */
    public static Fragment newInstance(boolean editable, boolean isInviteInternal,
            boolean isFromSendInvite, String searchText) {
        // The keys written here are read back by isEditable, onCreate and getSearchText. The
        // search text is stored only when non-empty, so a null and an empty searchText both read
        // back as null.
        Fragment fragment = new InputUserInfoFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("editable", editable);
        arg.putBoolean("arg_is_invite_internal", isInviteInternal);
        arg.putBoolean("arg_is_from_send_invite", isFromSendInvite);
        if (!TextUtils.isEmpty(searchText)) {
            arg.putString("arg_search_text", searchText);
        }

        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or no search text was stored.
     */
    private String getSearchText() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("arg_search_text");
    }

    /**
     * Without arguments this returns false, which sends onViewCreated down the prefill-and-lock
     * path.
     */
    private boolean isEditable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("editable");
    }

    /**
     * True only for a non-internal invite when the current org has client groups enabled. It sets
     * the starting visibility of the team field and decides whether teams are fetched at all.
     */
    private boolean isExternalInviteAllowed() {
        return !isInviteInternal && CoreManager.getInstance().getUserManager()
                .getCurrentOrg().isClientGroupEnabled();
    }

    /**
     * Installed as the show listener only for one device model matched in onViewCreated. It forces
     * the sheet open fully instead of leaving it at its default state.
     */
    private static void expandBottomSheet(DialogInterface dialog) {
        BottomSheetDialog dialogBS = (BottomSheetDialog) dialog;
        // 3: fully expanded state
        dialogBS.getBehavior().setState(3);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The inflated view is also stored in the inherited rootView field.
        return rootView = inflater.inflate(LayoutRes.fragment_input_user_info, container, false);
    }

    /**
     * Reference to the latest action launcher for email picker.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> pickEmailLauncher;
    /**
     * Reference to the latest action launcher for phone picker.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> pickPhoneLauncher;

    /**
     * One callback serves two fields and tells them apart by identity. When the matched member
     * changes, it reads whatever account status the view model holds at that moment. Three
     * statuses open dialogs. Three others produce a message that goes on the email layout if it is
     * shown, otherwise on the phone input if that is shown. The error stays enabled only while a
     * member is present. For example, EMAIL_ALREADY_IN_USE with the email tab showing and a
     * non-null member shows the "registered by another user" error under the email field.
     */
    private final Observable.OnPropertyChangedCallback bindingStateObserver = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            ObservableField<BizGroupMember> matchedMember = viewModel.getMatchedMember();
            if (observable == matchedMember) {
                final BizGroupMember member = matchedMember.get();
                final UserProvisionViewModel.AccountStatus status
                        = viewModel.getAccountStatus().get();
                String emailPhoneError = null;
                if (status == UserProvisionViewModel.AccountStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU) {
                    showClientAlreadyAssignedError();
                } else if (status
                        == UserProvisionViewModel.AccountStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME) {
                    showUserExistsWithDiffNameError(member);
                } else if (status == UserProvisionViewModel.AccountStatus.USER_DEACTIVATED) {
                    showUserDeactivatedError();
                } else if (status == UserProvisionViewModel.AccountStatus.EMAIL_ALREADY_IN_USE) {
                    emailPhoneError = getResources().getString(StringRes.Email_is_registered_by_another_user);
                } else if (status == UserProvisionViewModel.AccountStatus.PHONE_ALREADY_IN_USE) {
                    emailPhoneError = getResources().getString(StringRes.Phone_number_is_registered_by_another_user);
                } else if (status == UserProvisionViewModel.AccountStatus.USER_ALREADY_EXISTS_IN_CONTACTS) {
                    emailPhoneError = getResources().getString(StringRes.User_already_exists_in_contacts);
                }
                // The phone input is only checked when the email layout is not shown, so at most
                // one field receives the message.
                if (emailLayout.isShown()) {
                    if (!TextUtils.isEmpty(emailPhoneError)) {
                        emailLayout.setError(emailPhoneError);
                        // Setting the text and then enabling the error only for a non-null member
                        // means a cleared match leaves the error hidden.
                        emailLayout.setErrorEnabled(member != null);
                    }
                } else if (phoneInput.isShown() && !TextUtils.isEmpty(emailPhoneError)) {
                    phoneInput.setError(emailPhoneError);
                    phoneInput.setErrorEnabled(member != null);
                }
            } else {
                ObservableField<UserProvisionViewModel.InviteState> inviteState = viewModel.getSendState();
                // Inputs are locked only while the state is SENDING; any other state, including
                // null, unlocks them.
                if (observable == inviteState) {
                    setInputsEnabled(inviteState.get() !=
                            UserProvisionViewModel.InviteState.SENDING);
                }
            }
        }
    };

    /**
     * Constructor.
     */
    public InputUserInfoFragment() {
        // Both launchers are registered in the constructor because the Activity Result API
        // requires registration before the fragment is created. The launchers are final so each
        // fragment instance keeps one pair.
        pickEmailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onEmailContactPicked);
        pickPhoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onPhoneContactPicked);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isInviteInternal = bundle.getBoolean("arg_is_invite_internal", false);
            isFromSendInvite = bundle.getBoolean("arg_is_from_send_invite", false);
        }
        Log.d(TAG, "onCreate: mIsInviteInternal={}, mIsFromSendInvite={}", isInviteInternal,
                isFromSendInvite);
        viewModel = new ViewModelProvider(requireActivity())
                .get(UserProvisionViewModel.class);
        // Set before any callbacks are attached, so the view model knows the invite kind before it
        // reports any change.
        viewModel.setInviteInternal(isInviteInternal);
        ObservableField<BizGroupMember> matchedMember = viewModel.getMatchedMember();
        // Registered here rather than with the view, so the callback can fire before
        // onViewCreated; setInputsEnabled null-checks its views for that reason.
        matchedMember.addOnPropertyChangedCallback(bindingStateObserver);
        viewModel.getSendState().addOnPropertyChangedCallback(bindingStateObserver);
        // Runs each time the fragment is created.
        viewModel.resetForwardText();
    }

    @Override
    public void onDestroy() {
        fullNameInput.removeTextChangedListener(fullNameWatcher);
        emailInput.removeTextChangedListener(emailWatcher);
        viewModel.getMatchedMember().removeOnPropertyChangedCallback(bindingStateObserver);
        viewModel.getSendState().removeOnPropertyChangedCallback(bindingStateObserver);
        viewModel.managedUserGroups.removeObserver(contactsObserver);
        tabLayout.removeOnTabSelectedListener(this);
        contactsRecyclerView.removeOnItemTouchListener(contactsItemDecoration);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tab layout must be found and filled before onTabSelected is called at the end of
        // this method. That call also needs phoneInput and emailLayout, which are assigned below.
        tabLayout = view.findViewById(ViewIds.tab_layout);

        setupTabs();

        // LiveData delivers only once the view lifecycle is started. The team fields used by
        // onContactsLoaded are assigned later in this method, before any delivery can happen.
        viewModel.managedUserGroups.observe(getViewLifecycleOwner(), contactsObserver);
        fullNameInput = view.findViewById(ViewIds.full_name_input);
        fullNameLayout = view.findViewById(ViewIds.full_name_layout);
        fullNameInput.addTextChangedListener(fullNameWatcher);
        lastNameLayout = view.findViewById(ViewIds.last_name_layout);
        // The last-name field appears when the client flag is on for an external invite, or the
        // internal flag is on for an internal invite. Otherwise it is removed from the layout.
        if ((CoreManager.getInstance().getUserManager().getCurrentOrg().isClientLastNameEnabled() && !isInviteInternal) ||
                (CoreManager.getInstance().getUserManager().getCurrentOrg().isInternalLastNameEnabled() && isInviteInternal)) {
            lastNameLayout.setVisibility(View.VISIBLE);
        } else {
            lastNameLayout.setVisibility(View.GONE);
        }
        teamLayout = view.findViewById(ViewIds.team_layout);
        // This is only the starting state; onContactsLoaded shows or hides the field again based
        // on the fetched list.
        teamLayout.setVisibility(isExternalInviteAllowed() ? View.VISIBLE : View.GONE);
        lastNameInput = view.findViewById(ViewIds.last_name_input);
        lastNameInput.addTextChangedListener(lastNameWatcher);
        emailInput = view.findViewById(ViewIds.email_input);
        emailInput.addTextChangedListener(emailWatcher);
        phoneInput = view.findViewById(ViewIds.phone_input);
        phoneInput.setFragmentManager(getParentFragmentManager());
        phoneInput.setPhoneNumberWatcher(this);

        emailLayout = view.findViewById(ViewIds.email_layout);
        // findViewById on the dialog works only after setContentView, so the done button and team
        // list are looked up after this.
        bottomSheetDialog = new BottomSheetDialog(
                requireContext());
        bottomSheetDialog.setContentView(LayoutRes.bottom_sheet_group_picker);
        bottomSheetDialog.setDismissWithAnimation(true);
        bottomSheetDialog.setOnDismissListener(this::onBottomSheetDismiss);
        // Build.MODEL is compared without regard to case, and only that one model gets the
        // expand-on-show listener.
        if ("EVA-AL00".equalsIgnoreCase(Build.MODEL)) {
            bottomSheetDialog.setOnShowListener(InputUserInfoFragment::expandBottomSheet);
        }

        groupSpinner = view.findViewById(ViewIds.group_spinner);
        // The spinner does not open its own popup; it asks this delegate whether the bottom sheet
        // is showing and tells it to show.
        groupSpinner.setDelegate(
                new CustomSpinner.PopupDelegate() {
                    @Override
                    public boolean isShowing() {
                        return bottomSheetDialog.isShowing();
                    }

                    @Override
                    public void show() {
                        bottomSheetDialog.show();
                    }
                });

        Button doneButton = bottomSheetDialog.findViewById(ViewIds.done_button);
        doneButton.setOnClickListener(this::onMemberSelectionDone);

        contactsRecyclerView = bottomSheetDialog.findViewById(ViewIds.group_list);
        contactsItemDecoration = new GroupTouchListener(requireContext(),
                contactsRecyclerView);
        contactsRecyclerView.addOnItemTouchListener(contactsItemDecoration);

        contactsRecyclerView.setLayoutManager(new FixedLinearLayoutManager(requireContext()));

        contactsAdapter = new GroupsAdapter(requireContext());
        contactsRecyclerView.setAdapter(contactsAdapter);
        // The selection tracker is built from the recycler after its adapter is attached; the
        // adapter later reads selected teams through it.
        contactsAdapter.tracker = GroupSelectionTrackers.INSTANCE.createTracker(contactsRecyclerView);

        // In non-editable mode the fields are prefilled from the view model. The name and email
        // are locked only when they have a value. The last name is always copied, even when null,
        // and its layout is always disabled.
        if (!isEditable()) {
            String name = viewModel.getName().get();
            if (!TextUtils.isEmpty(name)) {
                fullNameInput.setText(name);
                fullNameInput.setEnabled(false);
            }
            String secondaryName = viewModel.getSecondaryName().get();
            lastNameInput.setText(secondaryName);
            lastNameLayout.setEnabled(false);
            String email = viewModel.getEmail().get();
            if (!TextUtils.isEmpty(email)) {
                emailInput.setText(email);
                emailInput.setEnabled(false);
            }
        } else if (!TextUtils.isEmpty(getSearchText())) {
            Log.d(TAG, "onViewCreated: from search view");
            String name = viewModel.getName().get();
            if (!TextUtils.isEmpty(name)) {
                int length = Math.max(name.length(),
                        getResources().getInteger(ResourceIdsC.name_max_length));
                fullNameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
                fullNameInput.setText(name);
            }
            String email = viewModel.getEmail().get();
            if (!TextUtils.isEmpty(email)) {
                emailInput.setText(email);
            }
        }
        View contactImport = view.findViewById(ViewIds.import_contact);
        contactImport.setOnClickListener(this);

        // Focus is cleared so the phone view does not start focused when the screen opens.
        phoneInput.clearFocus();
        // The first tab added to an empty TabLayout is selected automatically, but setupTabs
        // attaches the listener only after adding tabs. Without this explicit call, the field
        // visibility and the view model's phone flag would not match the first tab.
        onTabSelected(tabLayout.getTabAt(0));

        // Teams are fetched only when external invites are allowed; otherwise the team list
        // observer gets nothing to show.
        if (isExternalInviteAllowed()) {
            viewModel.retrieveManagedUserGroups();
        }
        viewModel.channelResult.observe(getViewLifecycleOwner(), this::onBindingStateChanged);
    }

    /**
     * Tab order depends on the team feature. With it, the phone tab (if managed clients are
     * enabled) comes before email. Without it, email comes first and phone second. The strip is
     * hidden unless there are two tabs. For example, with managed clients disabled only the email
     * tab exists and the strip is GONE.
     */
    private void setupTabs() {
        int tabCount = 0;
        if (viewModel.isTeamFeatureEnabled()) {
            if (viewModel.isManagedClientEnabled()) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.phone_number_tab).setTag("phone_num"));
                tabCount++;
            }
            tabLayout.addTab(tabLayout.newTab().setText(StringRes.email_address_tab).setTag("email_addr"));
            tabCount++;
        } else {
            tabLayout.addTab(tabLayout.newTab().setText(StringRes.email_address_tab).setTag("email_addr"));
            tabCount++;
            if (viewModel.isManagedClientEnabled()) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.phone_number_tab).setTag("phone_num"));
                tabCount++;
            }
        }
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setVisibility(tabCount > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * An informational dialog; its OK handler does nothing beyond closing it.
     */
    private void showClientAlreadyAssignedError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.client_assigned_title);
        builder.setMessage(StringRes.client_assigned_message);
        builder.setPositiveButton(StringRes.ok, InputUserInfoFragment::onClientAssignedAcknowledged);
        builder.show();
    }

    private static void onClientAssignedAcknowledged(DialogInterface dialog, int which) {
        // do nothing
    }

    private void showUserDeactivatedError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.user_deactivated_title);
        builder.setMessage(StringRes.user_deactivated_message);
        builder.setPositiveButton(StringRes.ok, this::onDeactivatedConfirm);
        builder.show();
    }

    /**
     * Confirming tells the view model that a deactivated user was hit; what follows is decided by
     * the event's observers.
     */
    private void onDeactivatedConfirm(DialogInterface dialog, int which) {
        viewModel.getUserDeactivatedEvent().call();
    }

    /**
     * The message uses the email or the phone number, whichever input is visible. If neither is
     * shown, the dialog has a title and buttons but no message. Confirming sends the invite
     * anyway. Cancelling closes the activity only when the flow came from sending an invite.
     */
    private void showUserExistsWithDiffNameError(@Nullable User2 user) {
        if (user == null) {
            Log.d(TAG, "showUserExistsWithDiffNameError: user not exists");
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.user_exists_title);
        if (emailLayout.isShown()) {
            builder.setMessageText(getString(StringRes.user_exists_email_message, user.getDisplayName(),
                    user.getEmail()));
        } else if (phoneInput.isShown()) {
            builder.setMessageText(getString(StringRes.user_exists_phone_message, user.getDisplayName(),
                    PhoneNumberFormatter.formatPhoneNumber(user.getPhoneNumber())));
        }
        builder.setPositiveButton(StringRes.user_exists_confirm, this::onDiffNameConfirm);
        builder.setNegativeButton(StringRes.user_exists_cancel, this::onDiffNameCancel);
        builder.show();
    }

    private void onDiffNameConfirm(DialogInterface dialog, int which) {
        viewModel.sendInvite();
    }

    private void onDiffNameCancel(DialogInterface dialog, int which) {
        Log.d(TAG, "showUserExistsWithDiffNameError: mIsFromSendInvite={}",
                isFromSendInvite);
        // The close broadcast goes out before this activity finishes, so any other receiver
        // listening for that action can close as well.
        if (isFromSendInvite) {
            Intent intent = new Intent("action_close_activity");
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            requireActivity().finish();
        }
    }

    private void onBottomSheetDismiss(DialogInterface dialog) {
        // Clears the spinner's focus when the sheet closes, so focus does not stay on it.
        groupSpinner.clearFocus();
    }

    /**
     * Selected team names are joined with ", " (teams "Sales" and "Ops" become "Sales, Ops") and
     * stored in the view model. An empty selection clears both the text and the view model's
     * teams. The sheet is dismissed in either case.
     */
    private void onMemberSelectionDone(View view) {
        List<UserTeam> selectedTeams = contactsAdapter.getSelectedTeams();
        if (!selectedTeams.isEmpty()) {
            List<String> teamNames = new ArrayList<>();
            for (UserTeam team: selectedTeams) {
                teamNames.add(team.getGroupName());
            }
            groupSpinner.setText(String.join(", ", teamNames));
            viewModel.setSelectedTeams(selectedTeams);
        } else {
            groupSpinner.setText("");
            viewModel.clearSelectedTeams();
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Kept as a field so the same observer instance can be removed in onDestroy.
     */
    private final Observer<AsyncResult<List<UserTeam>>> contactsObserver = this::onContactsLoaded;

    /**
     * Progress is shown on REQUESTING and dismissed on COMPLETED or FAILED. A null or empty team list
     * hides the team field.
     */
    private void onContactsLoaded(@NonNull AsyncResult<List<UserTeam>> result) {
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            ProgressHelper.showSimple(requireContext());
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            ProgressHelper.dismiss2();
            List<UserTeam> teams = result.getData();
            // Any list with at least one team shows the field, even when isExternalInviteAllowed
            // hid it earlier.
            if (teams != null && !teams.isEmpty()) {
                teamLayout.setVisibility(View.VISIBLE);
                contactsAdapter.setTeams(teams);
                contactsAdapter.notifyItemRangeChanged(0, teams.size());
            } else {
                teamLayout.setVisibility(View.GONE);
            }
        } else if (state == AsyncResult.RequestState.FAILED) {
            ProgressHelper.dismiss2();
        }
    }

    /**
     * Each view is null-checked because a send-state change can arrive after onCreate but before
     * onViewCreated has found the views.
     */
    private void setInputsEnabled(boolean enabled) {
        if (fullNameInput != null) {
            fullNameInput.setEnabled(enabled);
        }
        if (fullNameLayout != null) {
            fullNameLayout.setEnabled(enabled);
        }
        if (lastNameInput != null) {
            lastNameInput.setEnabled(enabled);
        }
        if (lastNameLayout != null) {
            lastNameLayout.setEnabled(enabled);
        }
        if (emailInput != null) {
            emailInput.setEnabled(enabled);
        }
        if (emailLayout != null) {
            emailLayout.setEnabled(enabled);
        }
        if (phoneInput != null) {
            phoneInput.setEnabled(enabled);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A tag other than the two known ones changes no visibility but still sets the phone flag
        // to false. Errors on both inputs are cleared so no message from the other mode stays
        // visible.
        Object tag = tab.getTag();
        if ("email_addr".equals(tag)) {
            phoneInput.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
        } else if ("phone_num".equals(tag)) {
            emailLayout.setVisibility(View.GONE);
            phoneInput.setVisibility(View.VISIBLE);
        }
        viewModel.getUsePhoneNumber().setValue("phone_num".equals(tag));
        emailLayout.setErrorEnabled(false);
        phoneInput.setErrorEnabled(false);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Stores the trimmed name, read from the field rather than from the callback's text, so
     * leading and trailing spaces never reach the view model.
     */
    private final TextWatcher fullNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            viewModel.getName().set(fullNameInput.getText().toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher lastNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Unlike the full name, the last name is stored without trimming.
            viewModel.getSecondaryName().set(lastNameInput.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Each edit stores the raw email, clears the view model's previous email check and
            // hides the error. A status error from an earlier address therefore disappears as soon
            // as the user types.
            viewModel.getEmail().set(emailInput.getText().toString());
            viewModel.clearEmailCheck();
            emailLayout.setErrorEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onPhoneNumberChanged(Phonenumber.PhoneNumber phoneNumber) {

        // postValue applies the number later on the main thread rather than at once; the previous
        // phone check and error are cleared just like for email.
        viewModel.getPhoneNumber().postValue(phoneNumber);
        viewModel.clearPhoneCheck();
        phoneInput.setErrorEnabled(false);
    }

    /**
     * Not cancelable, so only the OK button closes it; OK puts focus back on the name field.
     */
    public void showErrorDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(StringRes.error_dialog_title).setMessage(StringRes.error_dialog_message)
                .setPositiveButton(StringRes.error_dialog_ok,
                        InputUserInfoFragment.this::onErrorDialogConfirm)
                .setCancelable(false);
        builder.show();
    }

    private void onErrorDialogConfirm(DialogInterface dialog, int which) {
        fullNameInput.requestFocusFromTouch();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.import_contact) {
            // launch contact picker
            onPickContactClicked();
        }
    }

    private void onPickContactClicked() {
        // The picker type follows the selected tab's tag, so the returned contact row is either an
        // email row or a phone row.
        int position = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if ("email_addr".equals(tab.getTag())) {
            pickEmailContactWithPermission();
        } else if ("phone_num".equals(tab.getTag())) {
            pickPhoneContactWithPermission();
        }
    }

    private void pickPhoneContactWithPermission() {
        // The helper is given the request code and the callback; the callback is what receives
        // that code.
        PermissionHelper.requestContactsPermission(requireContext(),
                20130,
                this::pickPhoneContact);
    }

    private void pickEmailContactWithPermission() {
        PermissionHelper.requestContactsPermission(requireContext(),
                20130,
                this::pickEmailContact);
    }

    private void pickPhoneContact(int reqCode) {
        Log.d(TAG, "pickPhoneContact: ");
        // ACTION_PICK with the phone item type makes the returned URI point at a single phone data
        // row, which readPhoneContact reads directly.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(Uri.parse("content://contacts"),
                ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        pickPhoneLauncher.launch(intent);
    }

    private void onPhoneContactPicked(@NonNull ActivityResult result) {
        Log.d(TAG, "mPickPhoneLauncher result={}", result);
        Intent data;
        // Anything other than RESULT_OK with an Intent is ignored, and so is an Intent without a
        // URI.
        if (result.getResultCode() == Activity.RESULT_OK && (data = result.getData()) != null) {
            Uri contactUri = data.getData();
            if (contactUri != null) {
                readPhoneContact(contactUri);
            }
        }
    }

    private void readPhoneContact(Uri contactUri) {
        // loadInBackground runs the query on the calling thread. The first cursor gives the number
        // and contact id from the picked row. A second query looks up that contact's
        // structured-name row in the Data table. DATA2 and DATA3 hold the given and family name
        // for that row type. They are combined by ActorNames.formatPersonName. Only the first name
        // row is used.
        Cursor cursor = new androidx.loader.content.CursorLoader(requireContext(),
                contactUri, null, null, null, null).loadInBackground();
        if (cursor != null && cursor.moveToFirst()) {
            String phone = null;
            int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (index >= 0) {
                phone = cursor.getString(index);
            }
            String contactId = null;
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            if (index >= 0) {
                contactId = cursor.getString(index);
            }

            String primaryName = null;
            String secondaryName = null;

            String[] projection = new String[] {ContactsContract.Data.DATA2, ContactsContract.Data.DATA3};
            String[] selectionArgs = new String[] {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId};
            String sortOrder = ContactsContract.Data.DATA2; /* sort by given name */
            Cursor phoneCursor2 = new androidx.loader.content.CursorLoader(requireContext(),
                    ContactsContract.Data.CONTENT_URI, projection,
                    ContactsContract.Data.MIMETYPE + " = ? AND "
                            + ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                            + " = ?", selectionArgs,
                    sortOrder).loadInBackground();
            // With no name row the name stays null, and the name field is then set to empty,
            // replacing whatever was typed.
            if (phoneCursor2 != null && phoneCursor2.moveToNext()) {
                index = phoneCursor2.getColumnIndex(ContactsContract.Data.DATA2);
                if (index >= 0) {
                    primaryName = phoneCursor2.getString(index);
                }
                index = phoneCursor2.getColumnIndex(ContactsContract.Data.DATA3);
                if (index >= 0) {
                    secondaryName = phoneCursor2.getString(index);
                }
                primaryName = ActorNames.formatPersonName(primaryName, secondaryName);
            }
            if (phoneCursor2 != null) {
                phoneCursor2.close();
            }

            // Missing values become empty strings, so picking a contact always overwrites both
            // fields.
            phoneInput.setE164PhoneNumber(TextUtils.isEmpty(phone) ? "" : phone);
            fullNameInput.setText(TextUtils.isEmpty(primaryName) ? "" : primaryName);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void pickEmailContact(int reqCode) {
        Log.d(TAG, "pickEmailContact: ");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(Uri.parse("content://contacts"),
                ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        pickEmailLauncher.launch(intent);
    }

    /**
     * Unlike the phone path, the URI is passed on without a check here; handleEmailContact returns
     * early when it is null.
     */
    private void onEmailContactPicked(@NonNull ActivityResult result) {
        Log.d(TAG, "mPickEmailLauncher result={}", result);
        Intent data;
        if (result.getResultCode() == Activity.RESULT_OK && (data = result.getData()) != null) {
            Uri contactUri = data.getData();
            handleEmailContact(contactUri);
        }
    }

    private void handleEmailContact(Uri contactUri) {
        if (contactUri == null)
            return;

        // The email path uses the same two-step lookup as the phone path: the email and contact id
        // come from the picked row, then the given and family names come from the contact's
        // structured-name row.
        Cursor cursor = new androidx.loader.content.CursorLoader(requireContext(),
                contactUri, null, null, null, null).loadInBackground();
        if (cursor != null && cursor.moveToFirst()) {
            String email = null;
            int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            if (index >= 0) {
                email = cursor.getString(index);
            }
            String contactId = null;
            index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
            if (index >= 0) {
                contactId = cursor.getString(index);
            }

            String primaryName = null;
            String secondaryName = null;
            // Starts empty rather than null, so the length and text below still work when no name
            // row is found.
            String fullName = "";

            String[] projection = new String[] {ContactsContract.Data.DATA2, ContactsContract.Data.DATA3};
            String[] selectionArgs = new String[] {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId};
            String sortOrder = ContactsContract.Data.DATA2; /* sort by given name */
            Cursor cursor2 = new androidx.loader.content.CursorLoader(requireContext(),
                    ContactsContract.Data.CONTENT_URI, projection,
                    ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds
                            .Phone.CONTACT_ID
                            + " = ?", selectionArgs,
                    sortOrder).loadInBackground();
            if (cursor2 != null && cursor2.moveToNext()) {
                index = cursor2.getColumnIndex(ContactsContract.Data.DATA2);
                if (index >= 0) {
                    primaryName = cursor2.getString(index);
                }
                index = cursor2.getColumnIndex(ContactsContract.Data.DATA3);
                if (index >= 0) {
                    secondaryName = cursor2.getString(index);
                }
                fullName = ActorNames.formatPersonName(primaryName, secondaryName);
            }
            if (cursor2 != null) {
                cursor2.close();
            }
            Log.i(TAG,
                    "handleEmailContact: email={},family={},given={},fullName={}",
                    email, secondaryName, primaryName, fullName);
            emailInput.setText(TextUtils.isEmpty(email) ? "" : email);
            // The name filter is widened just as in the search path. With an empty name the limit
            // is the resource maximum. With a longer name the limit equals that name's length, so
            // setText keeps the whole name.
            int length = Math.max(TextUtils.isEmpty(fullName) ? 0 : fullName.length(),
                    getResources().getInteger(ResourceIdsC.name_max_length));
            fullNameInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
            fullNameInput.setText(!TextUtils.isEmpty(fullName) ? fullName : "");
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private final static String TAG = "InputUserInfoFragment";

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            UiUtils.hideSoftInputView(getContext(), fullNameInput);
        }
    }

    private void onBindingStateChanged(@NonNull AsyncResult<?> result) {
        // Handle error case.
        if (result.getState() == AsyncResult.RequestState.FAILED && result.getCode() == 4096) {
            showErrorDialog();
        }
    }
}
