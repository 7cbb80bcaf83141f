/*
 * Screen for starting an instant meet with a topic and a chosen set of members. onCreate reads the
 * arguments, builds a MemberListView and a MeetMembersPresenter, and seeds a MembersCountViewModel
 * from the presenter. onViewCreated binds the widgets and attaches the presenter, which then
 * reports back through the MembersView methods (progress, limit error, meet started, dismiss). The
 * Start button runs the member-limit check, then refuses if a meet is already live, and otherwise
 * passes the topic and selected members to the presenter. Picked contacts return from the invite
 * screen under request code 100 and are merged into the adapter, the presenter and the view model.
 */
package com.belrazo.mepsdk.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.token.ClientToken;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import binder.members.MemberInviter;

import dialog.AlertDialogBuilder;

public class CallNowFragment extends BaseFragment2 implements MembersView, MemberListView.MemberListListener {
    public static String TAG10 = "CallNowFragment";
    protected Toolbar toolbar;
    protected EditText topicInput;
    protected LinearLayout inviteeContainer;
    protected MemberListView membersAdapter;
    private TextView memberCountView;
    private MaterialSwitch audioSwitch;
    /**
     * Unwrapped from the "invitees" argument when present, and handed to presenter.initialize().
     */
    List<EntityVO> invitees = null;
    protected String defaultTopic;
    protected MeetMembersPresenter presenter;
    private MembersCountViewModel viewModel;
    /**
     * When true, isTopicHidden() is true and isMemberListVisible() is false, so both the topic
     * field and the invitee list are hidden.
     */
    private boolean showCallTopic;

    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void startCall() {
        // A blank topic falls back to defaultTopic, which onCreate always fills; for example, a
        // user with an empty display name gets a default built from their unique id.
        String topic = topicInput.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            topic = defaultTopic;
        }
        UiUtils.hideSoftInputView(getActivity(), topicInput);
        if (presenter != null && membersAdapter != null) {
            MemberInviter.InviteOptions options = new MemberInviter.InviteOptions();
            options.instantMeet = true;
            options.audioOnly = CoreManager.getInstance().getUserManager().getOrgConfig().isShowMeetAudio() && false;
            options.meetConfig = CoreManager.getInstance().getMeetConfig();
            options.binder = getUserBinder();
            // Members come from the adapter's current selection; the presenter drives the rest
            // through MembersView callbacks.
            presenter.addEntities(topic, getUserBinder(), options, membersAdapter.getSelectedItems());
        }
    }

    private void tryStartCall() {
        // While any meet is live, a status alert is shown instead of starting a second one.
        if (LiveMeetManager.isMeetInProgress()) {
            handleMeetRunning(false);
        } else {
            startCall();
        }
    }

    private void saveSwitchPreference(CompoundButton buttonView, boolean isChecked) {
        // Stores the switch state keyed by the current session's user id; onViewCreated reads it
        // back with a default of false.
        PreferenceUtil.putPreference(
                getContext(),
                ApplicationDelegate.getCurrentSession().getUserId(), isChecked);
    }

    private void handleMeetRunning(boolean isAudio) {
        MeetUtils.showMeetStatusAlert(true);
    }

    private void onActionClicked(View view) {
        checkMemberLimit();
    }

    @Override
    public void showMembers(List<ContactInfo> members) {
        // Replacing the adapter items also resyncs the presenter's selection and the limit
        // warning.
        membersAdapter.setItems(members, true);
        presenter.setSelected(membersAdapter.getSelectedItems());
        updateMemberCount();
    }

    protected ClientToken.ZoomClientToken getClientToken() {
        // Returns null when the fragment has no arguments.
        if (super.getArguments() == null) return null;
        return getArguments().getParcelable("client_token");
    }

    protected UserBinder getUserBinder() {
        // Returns null unless the "UserBinderVO" argument exists; each call unwraps it from the
        // arguments again.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO vo = org.parceler.Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            return vo.toUserBinder();
        }
        return null;
    }

    public void checkMemberLimit() {
        // The check receives one less than the view model's total. When it reports a problem, the
        // alert shows total and maximum, e.g. 26 users with a cap of 25 gives "(26/25)".
        if (UserCapUtil.checkSessionUsersLimit(false, viewModel.getTotalUsers() - 1)) {
            long limit = UserCapUtil.getSessionUsersMax();
            long total = viewModel.getTotalUsers();
            String title = ApplicationDelegate.getString(StringRes.member_limit_title);
            String message = String.format(Locale.getDefault(), "%s (%d/%d)", ApplicationDelegate.getString(StringRes.member_limit_message), total, limit);
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), title, message,
                    StringRes.ok, null);
        } else {
            tryStartCall();
        }
    }

    protected boolean isMemberListVisible() {
        return !showCallTopic;
    }

    @Override
    public void onUserAdded(User2 contact) {
        // Tapping a contact skips selection and opens an audio call to that one user.
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserContactAdapter(contact));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void onItemRemoved(ContactInfo member) {
        // The view model is updated first, so the recount sees the removal.
        viewModel.removeSelectedItem(member);
        updateMemberCount();
    }

    protected boolean isTopicHidden() {
        return showCallTopic;
    }

    protected boolean isAudioSwitchVisible() {
        return CoreManager.getInstance().getUserManager().getOrgConfig().isShowMeetAudio() && false;
    }

    public boolean isSessionUsersLimited() {
        // Always true; onChildClick passes it to the invite screen.
        return true;
    }

    protected void updateMemberCount() {
        viewModel.fetchAllUsers(new Callback<Map<String, Object>>() {
            @Override
            public void onError3(final int errorCode, final String errorMsg) {
                Log.e(TAG10, "fetchAllUsers errorCode={},message={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(Map<String, Object> stringObjectMap) {
                long limit = UserCapUtil.getSessionUsersMax();
                // The warning appears only for a positive cap that is exceeded: with a cap of 10,
                // 12 users show "(12/10)" and 10 users hide it. A cap of 0 or less never shows it.
                if (limit > 0 && stringObjectMap.size() > limit) {
                    memberCountView.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                            getString(StringRes.member_limit_exceeded), stringObjectMap.size(), limit));
                    memberCountView.setVisibility(View.VISIBLE);
                } else {
                    memberCountView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void showLimitError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setMessage(StringRes.meet_error)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    @Override
    public void showProgress() {
        // Same ProgressHelper as showLoadingDialog but with "creating" text; hideLoadingDialog
        // dismisses whichever is showing.
        ProgressHelper.show(getActivity(), ApplicationDelegate.getString(StringRes.progress_creating));
    }

    @Override
    public void dismiss() {
        // The keyboard is closed before the activity finishes, while topicInput is still attached.
        UiUtils.hideSoftInputView(getActivity(), topicInput);
        getActivity().finish();
    }

    @Override
    public void showLoadingDialog() {
        ProgressHelper.show(getActivity(), ApplicationDelegate.getString(StringRes.progress_starting));
    }

    @Override
    public void hideLoadingDialog() {
        ProgressHelper.dismiss(getActivity());
    }

    @Override
    public void refreshPresence(List<ContactInfo> members) {
        if (membersAdapter != null) {
            membersAdapter.refresh();
        }
    }

    @Override
    public void onMeetStarted() {
        // The switch is read only when it is visible; otherwise the meet is not audio-only.
        boolean audioOnly = isAudioSwitchVisible() ? audioSwitch.isChecked() : false;
        LiveMeetManager.getInstance().applyMeetFlags(true, audioOnly);
        Navigator.openLiveMeetMode2Default(ApplicationDelegate.getContext(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 100 is the invite screen started by onChildClick. Only RESULT_OK is handled,
            // and data must then be non-null; the count is refreshed even when no contacts came
            // back.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<ContactInfo> infos = data.getParcelableArrayListExtra("contacts");
                    if (infos != null) {
                        membersAdapter.addMembers(infos);
                        presenter.setSelected(infos);
                        viewModel.addSelectedItems(infos);
                    }
                    updateMemberCount();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        if (getArguments() != null) {
            showCallTopic = getArguments().getBoolean("is_show_call_topic", false);
            if (getArguments().containsKey( "invitees")) {
                invitees = (List<EntityVO>) org.parceler.Parcels.unwrap(getArguments().getParcelable("invitees"));
            }
            defaultTopic = getArguments().getString("arg_default_meet_topic", "");
        }
        // The adapter is built before any view exists; onViewCreated gives it a container only
        // when the member list is shown.
        membersAdapter = new MemberListView(getActivity(), 0, false, this);
        membersAdapter.setSelectionEnabled(false);
        if (TextUtils.isEmpty(defaultTopic)) {
            String myName = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
            if (TextUtils.isEmpty(myName)) {
                myName = MyProfileInteractorImpl.getInstance().getCurrentUser().getUniqueId();
            }
            // The topic is formatted from the display name, or from the unique id when the name is
            // empty.
            defaultTopic = ApplicationDelegate.formatString(StringRes.default_meet_topic, myName);
        }
        // The presenter must be initialized before the view model, which is seeded from
        // presenter.getBinderList().
        presenter = new MeetMembersPresenter();
        presenter.initialize(invitees);
        ViewModelProvider provider = new ViewModelProvider(this.requireActivity(),
                SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication()));
        viewModel = provider.get(MembersCountViewModel.class);
        viewModel.setInitialMemberList(presenter.getBinderList(), null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // rootView is the inherited field from BaseFragment2, assigned here and also returned.
        rootView = inflater.inflate(LayoutRes.fragment_call_now, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // The presenter is cleaned up in onDestroy, after onDestroyView has already detached
            // it; any open progress dialog is dismissed too.
            presenter.cleanup();
        }
        ProgressHelper.dismiss(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_call_now, menu);
        final MenuItem doneItem = menu.findItem(ViewIds.menu_done);
        View actionView = doneItem.getActionView();
        // The menu item uses a custom action view, so the click goes through this button rather
        // than onOptionsItemSelected.
        Button actionBtn = actionView.findViewById(ViewIds.action_button);
        actionBtn.setText(StringRes.start);
        actionBtn.setOnClickListener(v -> onActionClicked(v));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle the Up navigation
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity but still falls through to the superclass handler.
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard opens after a 300 ms delay so the view can settle first.
        UiUtils.showKeyboardDelayed(topicInput, getActivity(), 300);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds.toolbar);
        setupToolbar();
        memberCountView = view.findViewById(ViewIds.member_count);
        topicInput = view.findViewById(ViewIds.topic_input);
        topicInput.setVisibility(isTopicHidden() ? View.GONE : View.VISIBLE);
        // The divider always mirrors the topic field's visibility.
        view.findViewById(ViewIds.topic_divider).setVisibility(topicInput.getVisibility());
        topicInput.setText(defaultTopic);
        inviteeContainer = view.findViewById(ViewIds.invitee_container);
        inviteeContainer.setVisibility(isMemberListVisible() ? View.VISIBLE : View.GONE);
        if (isMemberListVisible()) {
            membersAdapter.setContainer(inviteeContainer);
        }
        audioSwitch = view.findViewById(ViewIds.audio_switch);
        audioSwitch.setVisibility(isAudioSwitchVisible() ? View.VISIBLE : View.GONE);
        // The listener is set before setChecked, so restoring a stored true fires it and writes
        // the same value back.
        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> saveSwitchPreference(buttonView, isChecked));
        audioSwitch.setChecked((boolean) PreferenceUtil.getPreference(
                getContext(),
                ApplicationDelegate.getCurrentSession().getUserId(),
                false));
        view.findViewById(ViewIds.audio_switch_hint).setVisibility(isAudioSwitchVisible() ? View.VISIBLE : View.GONE);
        if (presenter != null) {
            // Attached last, so presenter callbacks find every widget bound; onDestroyView
            // detaches it.
            presenter.attachView(this);
        }
    }

    @Override
    public void onChildClick(final View v) {
        // Returns without opening the picker when the session-user check, given one less than the
        // total, reports the limit.
        if (UserCapUtil.checkMeetSessionUsers(true, viewModel.getTotalUsers() - 1)) return;
        List<ContactInfo> selectedContacts = new ArrayList<>();
        selectedContacts.addAll(membersAdapter.getSelectedItems());
        selectedContacts.addAll(presenter.getSelected());
        Intent i = InviteActivity.buildIntent(getActivity(), selectedContacts,
                true, presenter.hasSelection(), 23);
        i.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.getSelectedMembers()));
        i.putExtra("session_users_limitation_enabled", isSessionUsersLimited());
        startActivityForResult(i, 100);
    }
}
