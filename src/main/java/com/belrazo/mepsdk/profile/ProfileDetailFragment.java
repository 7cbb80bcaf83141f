/*
 * Shows the signed-in user's profile screen: avatar, name, job title, company, contact rows,
 * presence status and a notification-level radio group, plus entries that open editors and
 * settings screens. onCreate reads the from-account flag and has the presenter register its
 * profile listener. onViewCreated binds every view, wires clicks, subscribes to the current group
 * and then attaches the presenter, which calls back into showItemDetail and showItemResult. Group
 * changes arrive through onGroupUpdated and toggle the feature-gated rows, and email or phone
 * edits come back through an activity-result launcher that shows a confirmation snackbar.
 * onDestroyView unsubscribes from the group and detaches the presenter, and onDestroy has the
 * presenter drop its listeners.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.clientgroup.SwitchSettingsFragment;
import com.belrazo.mepsdk.clientgroup.InvitationMessageFragment;
import com.belrazo.mepsdk.clientgroup.ToggleSettingsFragment;
import com.belrazo.mepsdk.clientgroup.BinderItemPresenter;
import com.belrazo.mepsdk.clientgroup.BinderItemView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.helpers.TimeUtils;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.ooo.ui.PresenceMessage;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

public class ProfileDetailFragment extends BaseFragment2 implements BinderItemView, GroupObject.GroupListener {
    /**
     * Lets the host react to the toolbar home button (onBack) and the floating action button
     * (onAction); both calls are skipped when no listener has been set.
     */
    public interface NavigationListener {
        void onBack();
        void onAction();
    }

    /**
     * Argument keys; a missing key reads as false both in isFromOutside and in onCreate.
     */
    private static final String ARG_FROM_OUTSIDE = "from_outside";
    private static final String ARG_FROM_ACCOUNT = "from_account";

    private final BinderItemPresenter presenter;
    /**
     * Read once in onCreate; when true, the presence header stays hidden in onViewCreated and in
     * every showItemResult.
     */
    private boolean fromAccount = false;

    private View contentView;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView jobTitleText;
    private TextView companyText;
    private MXPresenceTextView headerPresenceView;
    private View headerSection;
    private View detailSection;
    private TextView primaryDetailText;
    private TextView secondaryDetailText;
    private View infoSection;
    private ImageView emailIcon;
    private MXProfileItemView2 emailItem;
    private ImageView phoneIcon;
    private MXProfileItemView2 phoneItem;
    private MXProfileItemView2 detailItem;
    private View passwordItem;
    private View notificationItem;
    private View managementSection;
    private View availabilityItem;
    private FloatingActionButton fab;
    private NavigationListener navigationListener;
    private View presenceItem;
    private View presenceOptionItem;
    private MXPresenceTextView presenceStatusView;
    private TextView lastSeenText;
    private View settingsItem;
    private RadioGroup radioGroup;
    private RadioButton allRadio;
    private RadioButton mentionsRadio;
    private RadioButton offRadio;
    private View meetRequestItem;

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment reaches the created state; onEmailClick and onPhoneClick launch
     * it and onEditResult receives the outcome.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onEditResult);

    public ProfileDetailFragment() {
        // Each fragment owns its own presenter, which is initialized in onCreate, attached in
        // onViewCreated, detached in onDestroyView and cleaned up in onDestroy.
        this.presenter = new ProfileDetailPresenter();
    }

    /**
     * Both presence entries open the same activity; the index picks the screen it starts on, 0
     * here and 1 in openPresenceSettings.
     */
    private void openPresenceEditor(View view) {
        EditPresenceActivity.startWithFragmentIndex(getActivity(), 0);
    }

    private void openPresenceSettings(View view) {
        EditPresenceActivity.startWithFragmentIndex(getActivity(), 1);
    }

    private void openChangePassword(View view) {
        // The tag is the Boolean that showItemDetail stores from member.hasPassword(), so this
        // handler depends on showItemDetail having run first; true selects request code 2000 and
        // false selects 1000.
        int requestCode = ((Boolean) passwordItem.getTag()) ? 2000 : 1000;
        Intent intent = ChangePasswordActivity.newIntent(getContext(), requestCode);
        startActivity(intent);
    }

    private void openNotificationSettings(View view) {
        // The settings entries each open a full-screen fragment through Navigator and pass no
        // arguments.
        Navigator.navigateToFullscreenFragment(getActivity(), InvitationMessageFragment.class, null);
    }

    private void openSettingsPage(View view) {
        Navigator.navigateToFullscreenFragment(getActivity(), ToggleSettingsFragment.class, null);
    }

    private void openMeetSettings(View view) {
        Navigator.navigateToFullscreenFragment(getActivity(), SwitchSettingsFragment.class, null);
    }

    private void onFabClick(View view) {
        if (navigationListener != null) {
            navigationListener.onAction();
        }
    }

    private boolean isFromOutside() {
        Bundle bundle = getArguments();
        // Absent arguments or an absent key count as not from outside, which matches newInstance
        // writing the key only when it is true.
        return bundle != null && bundle.getBoolean(ARG_FROM_OUTSIDE, false);
    }

    private void onEditResult(ActivityResult result) {
        Intent data = result.getData();
        // Cancelled results and results without data are ignored, so no snackbar appears.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return;
        }
        // The edit type echoed back picks the message: 0, as sent by onEmailClick, shows the email
        // text, and any other value, such as the 1 from onPhoneClick, shows the phone text. A
        // result missing the extra defaults to 0 and shows the email message.
        final int type = data.getIntExtra("arg_edit_type", 0);

        // The snackbar is anchored to the activity's content root rather than to this fragment's
        // own view.
        final View rootView = this.requireActivity().findViewById(android.R.id.content);
        if(type == 0) {
            SnackbarUtils.showSnackbarFromResId(rootView, StringRes.email_updated, 0);
        } else {
            SnackbarUtils.showSnackbarFromResId(rootView, StringRes.phone_updated, 0);
        }
    }

    /**
     * from_outside is written only when true, while from_account is always written;
     * newOutsideInstance is the shorthand that passes fromAccount as false.
     */
    public static ProfileDetailFragment newInstance(boolean fromOutside, boolean fromAccount) {
        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean(ARG_FROM_OUTSIDE, true);
        }
        args.putBoolean(ARG_FROM_ACCOUNT, fromAccount);
        ProfileDetailFragment fragment = new ProfileDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ProfileDetailFragment newOutsideInstance(boolean fromOutside) {
        return newInstance(fromOutside, false);
    }

    private void onEmailClick(View view) {
        // Edit type 0 with the currently shown email as the prefill and a null phone; onEditResult
        // expects the same 0 back to pick the email message.
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(),
                0, emailItem.getTitle().toString(), null);
        editLauncher.launch(intent);
    }

    private void openMeetRequest(View view) {
        Intent intent = new Intent(getContext(), MeetRequestAvailabilityActivity.class);
        startActivity(intent);
    }

    private void onPhoneClick(View view) {
        // Edit type 1 with the shown phone title, which is the formatted number set in
        // showItemDetail, and a null email.
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(),
                1, null, phoneItem.getTitle().toString());
        editLauncher.launch(intent);
    }

    @Override
    public void onGroupUpdated() {
        // Runs once directly at the end of onViewCreated and again on each group change; each view
        // is null-checked, so a call made before that view is bound skips it. The presence rows
        // follow the profile flag, the meet-request row follows binder support, and the content
        // hides only when both are off. For example, with profile off and binder supported, the
        // content stays visible and the presence rows are gone.
        boolean profileEnabled = FeatureFlags.isProfileFeatureEnabled();
        if (presenceItem != null) {
            presenceItem.setVisibility(profileEnabled ? View.VISIBLE : View.GONE);
        }
        if (presenceOptionItem != null) {
            presenceOptionItem.setVisibility(profileEnabled ? View.VISIBLE : View.GONE);
        }
        if (meetRequestItem != null) {
            meetRequestItem.setVisibility(BinderUtil.isBinderSupported() ? View.VISIBLE : View.GONE);
        }
        if (contentView != null) {
            contentView.setVisibility(profileEnabled || BinderUtil.isBinderSupported() ?
                    View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onGroupSubscribed() {

    }

    // function for the presence part

    @Override
    public void showItemResult(PresenceInteractor.PresenceData presenceData, Member member) {
        // The lower status view gets the custom message only when customized, otherwise null. For
        // example, status 300 with customized false and an empty message ends up with the
        // out_of_office string instead of null.
        String message = presenceData.customized ? presenceData.message : null;
        if ((presenceData.status == 300)
                && TextUtils.isEmpty(presenceData.message)) {
            message = ApplicationDelegate.getStringById(StringRes.out_of_office);
        }

        boolean profileEnable = FeatureFlags.isProfileFeatureEnabled();
        boolean presenceEnable = FeatureFlags.isPresenceFeatureEnabled();
        // The header shows only outside account mode and only when profile is on, and then either
        // presence is off or, with presence on, the status is 400. For example, profile on,
        // presence on and status 300 hides it.
        boolean showHeader = !fromAccount &&
                (profileEnable && !presenceEnable ||
                 profileEnable && presenceEnable &&
                 presenceData.status == 400);
        headerSection.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        // Accessible data shows the relative time since accessedTime in the header; otherwise the
        // header shows the customized message or no message.
        if (presenceData.isAccessible()) {
            headerPresenceView.updateStatus(presenceData.status,
                    TimeUtils.formatRelativeTime(presenceData.accessedTime), presenceData.type);
        } else {
            headerPresenceView.updateStatus(presenceData.status,
                    presenceData.customized ? presenceData.message : null, presenceData.type);
        }

        // Status 400 fills the detail section with a time range and a secondary label; any other
        // status shows only a customized title, or hides the section when there is none.
        if (presenceData.status == 400) {
            detailSection.setVisibility(View.VISIBLE);
            String startText = TimeUtils.formatDateTime(presenceData.startTime);
            String endText = TimeUtils.formatDateTime(presenceData.endTime);
            // An endTime of 0 becomes the presence_since text. A positive end whose formatted text
            // differs from the start is appended as start - end. An end that formats to the same
            // text as the start, or a negative end, leaves just the start.
            if (presenceData.endTime == 0) {
                startText = ApplicationDelegate.getStringWithArgs(StringRes.presence_since, startText);
            } else if (presenceData.endTime > 0 &&
                    !startText.equals(endText)) {
                startText += " - " + endText;
            }
            primaryDetailText.setVisibility(View.VISIBLE);
            primaryDetailText.setText(startText);
            // A non-negative index takes the preset title from PresenceMessage and hides the line
            // if that title is empty; otherwise the free-text title is used when present.
            if (presenceData.index >= 0) {
                String preset = PresenceMessage.getTitle(presenceData.index);
                if (TextUtils.isEmpty(preset)) {
                    secondaryDetailText.setVisibility(View.GONE);
                } else {
                    secondaryDetailText.setText(preset);
                    secondaryDetailText.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(presenceData.title)) {
                secondaryDetailText.setText(presenceData.title);
                secondaryDetailText.setVisibility(View.VISIBLE);
            } else {
                secondaryDetailText.setVisibility(View.GONE);
            }
        } else {
            if (presenceData.customized && !TextUtils.isEmpty(presenceData.title)) {
                detailSection.setVisibility(View.VISIBLE);
                primaryDetailText.setVisibility(View.GONE);
                secondaryDetailText.setVisibility(View.VISIBLE);
                secondaryDetailText.setText(presenceData.title);
            } else {
                detailSection.setVisibility(View.GONE);
            }
        }

        presenceStatusView.updateStatus(presenceData.status,
                message, presenceData.type);
        // When busy, the line shows the end time if it is positive, or else the plain busy text.
        // Otherwise it reports the member's out-of-office start only while that start is now or
        // later, so a start one hour ago falls through to no_upcoming_ooo.
        if (presenceData.isBusy()) {
            if (presenceData.endTime > 0) {
                lastSeenText.setText(getString(StringRes.busy_until,
                        TimeUtils.formatDateTime(presenceData.endTime)));
            } else {
                lastSeenText.setText(StringRes.busy);
            }
        } else {
            long ooTime = member.getOutOfOfficeStartTime();
            if (ooTime >= System.currentTimeMillis()) {
                lastSeenText.setText(getString(StringRes.ooo_from,
                        TimeUtils.formatDateTime(ooTime)));
            } else {
                lastSeenText.setText(StringRes.no_upcoming_ooo);
            }
        }
        // Made visible on every presence result, whatever visibility onGroupUpdated last set.
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * To show the item detail information
     *
     * @param member the Member info
     */
    @Override
    public void showItemDetail(Member member) {
        // Called by the presenter on attach and on each profile load; it touches nearly every
        // bound view, so it relies on attachView running at the end of onViewCreated.
        CoverViews.showMemberAvatarOrSelf(coverView, member, false);
        nameText.setText(ActorNames.getFallbackName(member));

        String jobTitle = member.getTitle();
        jobTitleText.setText(jobTitle);
        jobTitleText.setVisibility(TextUtils.isEmpty(jobTitle) ? View.GONE : View.VISIBLE);

        String company = member.getOrgName();
        companyText.setText(company);
        companyText.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);

        // Falls back to the display email when the primary email is empty; the row hides only if
        // both are empty.
        String email = member.getEmail();
        if (TextUtils.isEmpty(email)) {
            email = member.getDisplayEmail();
        }
        emailItem.setTitle(email);
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailIcon.setVisibility(View.GONE);
        emailItem.setTitleMaxLines(3); // allow 3 lines for super long email address

        String phoneNumber = member.getPhoneNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = member.getDisplayPhoneNumber();
        }
        // The formatted value becomes the row title, which onPhoneClick later passes on, and it
        // also decides whether the phone row is visible.
        String formattedPhone = PhoneNumberFormatter.formatPhoneNumber(phoneNumber);
        phoneItem.setTitle(formattedPhone);
        phoneItem.setVisibility(TextUtils.isEmpty(formattedPhone) ? View.GONE : View.VISIBLE);
        phoneIcon.setVisibility(View.GONE);
        phoneItem.setTitleMaxLines(3); // allow 3 lines for super long phone number

        String employeeId = member.getDisplayId();
        detailItem.setTitle(employeeId);
        detailItem.setVisibility(TextUtils.isEmpty(employeeId) ? View.GONE : View.VISIBLE);
        // The info section hides only when the email, the unformatted phone and the display id are
        // all empty.
        infoSection.setVisibility((TextUtils.isEmpty(email) &&
                TextUtils.isEmpty(phoneNumber) &&
                TextUtils.isEmpty(employeeId)) ? View.GONE : View.VISIBLE);

        // Change password
        passwordItem.setVisibility(View.GONE);
        // Stored as a Boolean so that openChangePassword can read it back to pick its request
        // code.
        passwordItem.setTag(member.hasPassword());
        ((MXProfileItemView2) passwordItem).setTitle(
                getString(member.hasPassword() ? StringRes.change_password : StringRes.set_password));

        // Notification
        GroupObject groupInteractor = CoreManager.getInstance().getUserManager().getCurrentGroup();

        // The current group decides the notification row and the management section; the section
        // also stays hidden for outside instances, repeating the check made in onViewCreated.
        boolean hasWelcomeMessage = groupInteractor.isWelcomeMessageEnabled();
        notificationItem.setVisibility(hasWelcomeMessage ? View.VISIBLE : View.GONE);
        settingsItem.setVisibility(View.GONE);
        managementSection.setVisibility((isFromOutside() || !hasWelcomeMessage) ? View.GONE : View.VISIBLE);
        // The edit button appears only when the group allows editing internal personal info and
        // the screen was not opened from outside.
        if(groupInteractor.isAllowEditInternalPersonalInfo() &&
                !isFromOutside()) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MyInternalProfileDetailFragment", "errorCode={}, message={}", errorCode, errorMsg);
    }

    public void setNavigationListener(NavigationListener listener) {
        this.navigationListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fromAccount is read here, before onViewCreated and any presenter callback use it.
        if (this.getArguments() != null) {
            this.fromAccount = this.getArguments().getBoolean(ARG_FROM_ACCOUNT, false);
        }

        // Registers the presenter's profile listener; the matching removal happens in cleanup from
        // onDestroy, so the registration can span more than one view lifetime.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_profile_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the addListener and attachView from onViewCreated, so no group update or
        // presenter callback reaches views that are gone.
        GroupObject groupInteractor = CoreManager.getInstance().getUserManager().getCurrentGroup();
        groupInteractor.removeListener(this);
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onViewCreated is forwarded to the host; true is returned even
        // without a listener, so the event is always consumed.
        if (item.getItemId() == android.R.id.home) {
            if (navigationListener != null) {
                navigationListener.onBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes an AppCompatActivity host. When attached, the toolbar becomes the
        // action bar with an up arrow and no title, and setHasOptionsMenu lets
        // onOptionsItemSelected receive the home click.
        AppCompatActivity parent = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);

        if(parent != null) {
            parent.setSupportActionBar(toolbar);
            ActionBar actionBar = parent.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }
        coverView = view.findViewById(ViewIds.cover_view);
        nameText = view.findViewById(ViewIds.name_text);
        jobTitleText = view.findViewById(ViewIds.job_title_text);
        companyText = view.findViewById(ViewIds.company_text);
        headerPresenceView = view.findViewById(ViewIds.header_presence_view);
        headerSection = view.findViewById(ViewIds.header_section);
        boolean profileEnabled = FeatureFlags.isProfileFeatureEnabled();
        // This is the initial header state before any presence data arrives; showItemResult later
        // narrows it using the presence flag and status.
        headerSection.setVisibility(!fromAccount && profileEnabled ? View.VISIBLE : View.GONE);
        detailSection = view.findViewById(ViewIds.detail_section);
        detailSection.setVisibility(View.GONE);
        primaryDetailText = view.findViewById(ViewIds.primary_detail_text);
        secondaryDetailText = view.findViewById(ViewIds.secondary_detail_text);
        contentView = view.findViewById(ViewIds.content_view);
        infoSection = view.findViewById(ViewIds.info_section);
        managementSection = view.findViewById(ViewIds.management_section);
        presenceItem = view.findViewById(ViewIds.presence_item);
        presenceOptionItem = view.findViewById(ViewIds.presence_option_item);
        presenceStatusView = view.findViewById(ViewIds.presence_status_view);
        lastSeenText = view.findViewById(ViewIds.last_seen_text);
        emailItem = view.findViewById(ViewIds.email_item);
        emailIcon = view.findViewById(ViewIds.email_icon);
        emailIcon.setOnClickListener(this::onEmailClick);
        phoneIcon = view.findViewById(ViewIds.phone_icon);
        phoneIcon.setOnClickListener(this::onPhoneClick);
        phoneItem = view.findViewById(ViewIds.phone_item);
        detailItem = view.findViewById(ViewIds.detail_item);
        detailItem.setTitleMaxLines(Integer.MAX_VALUE); // no limit for Member's detail
        passwordItem = view.findViewById(ViewIds.password_item);
        notificationItem = view.findViewById(ViewIds.notification_item);
        settingsItem = view.findViewById(ViewIds.settings_item);
        availabilityItem = view.findViewById(ViewIds.availability_item);
        fab = view.findViewById(ViewIds.fab);

        availabilityItem.setVisibility(View.GONE);

        presenceOptionItem.setOnClickListener(this::openPresenceSettings);
        presenceItem.setOnClickListener(this::openPresenceEditor);
        passwordItem.setOnClickListener(this::openChangePassword);
        notificationItem.setOnClickListener(this::openNotificationSettings);
        settingsItem.setOnClickListener(this::openSettingsPage);
        availabilityItem.setOnClickListener(this::openMeetSettings);
        fab.setOnClickListener(this::onFabClick);

        if(isFromOutside()) {
            managementSection.setVisibility(View.GONE);
        }

        // A single callback is shared by every setStatus call below; it only logs success or
        // failure and leaves the radio selection as it is.
        Callback<Void> result = new Callback<Void>() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: " +
                        "errorCode={}, message={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(Void data) {
                Log.d("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: " +
                        "completed");
            }
        };
        allRadio = view.findViewById(ViewIds.radio_all);
        mentionsRadio = view.findViewById(ViewIds.radio_mentions);
        offRadio = view.findViewById(ViewIds.radio_off);
        radioGroup = view.findViewById(ViewIds.radio_group);
        // A stored level of 0, 10 or 20 checks the matching radio, and any other value leaves none
        // checked. This runs before the change listener is set, so the initial check does not send
        // setStatus.
        int notificationStatus = MyProfileInteractorImpl.getInstance().getTagCount();
        switch (notificationStatus) {
            case 0: // all
                radioGroup.check(ViewIds.radio_all);
                break;
            case 10: // mentions
                radioGroup.check(ViewIds.radio_mentions);
                break;
            case 20: // off
                radioGroup.check(ViewIds.radio_off);
                break;
        }
        mentionsRadio.setText(StringRes.mentions_only);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            private void notifyChanged(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Offline, nothing is sent now; on "try again" the lambda
                // re-enters this same handler with the same arguments.
                if(!AndroidUtils.confirmNetworkAvailable(getContext(), ()->notifyChanged(group, checkedId))) {
                    return;
                }
                // The ids map back to the same 0, 10 and 20 values read at setup; an unmatched id
                // sends nothing.
                if(checkedId == ViewIds.radio_all) {
                    MyProfileInteractorImpl.getInstance().setStatus(0,
                            result);
                } else if(checkedId == ViewIds.radio_mentions) {
                    MyProfileInteractorImpl.getInstance().setStatus(
                            10, result);
                } else if(checkedId == ViewIds.radio_off) {
                    MyProfileInteractorImpl.getInstance().setStatus(
                            20, result);
                }

            }
        });
        // Bound before onGroupUpdated runs, so that call's null check passes and the row gets the
        // same binder-based visibility again.
        meetRequestItem = view.findViewById(ViewIds.meet_request_item);
        meetRequestItem.setVisibility(BinderUtil.isBinderSupported() ? View.VISIBLE : View.GONE);
        meetRequestItem.setOnClickListener(this::openMeetRequest);
        GroupObject groupInteractor = CoreManager.getInstance().getUserManager().getCurrentGroup();
        // Subscribes only after all views are bound; onDestroyView removes this listener.
        groupInteractor.addListener(this);
        onGroupUpdated(); // update UI

        // Attached last because the presenter immediately calls showItemDetail, which needs the
        // views bound above.
        presenter.attachView(this);
    }

}
