/*
 * Shows a member profile screen whose contents come from MyProfilePresenter through the
 * BinderDetailsView callbacks: showItemDetail fills in the avatar, name, title, email, phone,
 * display id and password row, and showItemResult fills in presence and the SSO row. The presenter
 * is attached at the end of onViewCreated, detached in onDestroyView and cleaned up in onDestroy.
 * Choosing a notification radio button sends level 0, 10 or 20 through
 * MyProfileInteractorImpl.setStatus. Email and phone edits go through a result launcher that shows
 * a snackbar on success. The "from_outside" and "from_account" arguments decide which rows and
 * buttons stay visible, and a Listener receives up-navigation and FAB taps.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.clientgroup.BinderDetailsPresenter;
import com.belrazo.mepsdk.clientgroup.BinderDetailsView;
import com.belrazo.mepsdk.clientgroup.SwitchSettingsFragment;
import com.belrazo.mepsdk.clientgroup.ToggleSettingsFragment;
import com.belrazo.mepsdk.helpers.InviteLinks;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.helpers.TimeUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.account.DeleteAccountActivity;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import app.feed.CoreManager;
import app.resources.ClientInternal;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

/**
 * Of the BinderDetailsView callbacks, showItemDetail, showItemResult, showLoading and hideLoading
 * have bodies, and the rest are empty.
 */
public class ProfileFragment extends BaseFragment2 implements BinderDetailsView {

    private static final String TAG = "a";

    private View ssoRow;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView titleText;
    private MXPresenceTextView presenceText;

    private RadioButton notifyAllButton;
    private RadioGroup notifyGroup;

    private MXProfileDetailItemView emailItem;

    private MXProfileDetailItemView phoneItem;

    private MXProfileDetailItemView secondaryEmailItem;

    private View passwordRow;

    private FloatingActionButton fab;

    /**
     * Set from the "from_account" argument in onCreate. When true, the SSO row is hidden both at
     * view creation and when presence arrives.
     */
    private boolean fromAccount = false;

    private View notificationsRow;

    private View securityRow;

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created. Results from the email and phone editors arrive in
     * onEditResult.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onEditResult);

    private User2 entity = null;
    /**
     * Created once per fragment instance, so a recreated view reattaches to the same presenter.
     * cleanup runs only when the fragment itself is destroyed.
     */
    private BinderDetailsPresenter presenter = new MyProfilePresenter();
    /**
     * Set from outside through setListener and may stay null, so every use checks it first.
     */
    private Listener listener;

    private ImageView editEmailButton;
    private ImageView editPhoneButton;

    /**
     * Any non-OK result is logged and dropped without reaching super. With no attached activity,
     * super gets the result. Only request code 1001 is handled here: its "result" extra is parsed
     * as a Uri and given to InviteLinks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 1001) {
            final String uri = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", uri);
            InviteLinks.handleInviteUri(activity, Uri.parse(uri));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built without a factory method, and
        // fromAccount then keeps its false default.
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_profile_account, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after onDestroyView has already detached the view, so cleanup never races a live
        // view.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home action is consumed and returns true even when no listener is set, so super
            // never handles it.
            case android.R.id.home: {
                if (listener != null) {
                    listener.onNavigateUp();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be an AppCompatActivity or this cast fails. The toolbar back handler is
        // wired only while an activity is attached.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.toolbar);
            toolbar.setNavigationOnClickListener(this::onBackClick);
        }

        coverView = view.findViewById(ViewIds.cover_view);
        nameText = view.findViewById(ViewIds.name_text);
        titleText = view.findViewById(ViewIds.title_text);
        presenceText = view.findViewById(ViewIds.presence_text);
        ssoRow = view.findViewById(ViewIds.sso_row);
        boolean isSsoEnabled = FeatureFlags.isSsoEnabled();
        // Initial guess based on the flag alone. showItemResult recomputes it once presence, and
        // with it SSO exclusivity, is known.
        ssoRow.setVisibility(!fromAccount && isSsoEnabled ? View.VISIBLE : View.GONE);

        emailItem = view.findViewById(ViewIds.email_item);
        phoneItem = view.findViewById(ViewIds.phone_item);
        phoneItem.setIcon(ResourceIdsMain.ic_phone);

        editEmailButton = view.findViewById(ViewIds.edit_email_button);
        editEmailButton.setOnClickListener(this::onEditEmailClick);
        editPhoneButton = view.findViewById(ViewIds.edit_phone_button);
        editPhoneButton.setOnClickListener(this::onEditPhoneClick);

        secondaryEmailItem = view.findViewById(ViewIds.secondary_email_item);

        View passwordHeader = view.findViewById(ViewIds.password_header);
        passwordRow = view.findViewById(ViewIds.password_row);
        // When the profile settings report SSO, the password section is hidden, since its
        // visibility is based on that check.
        boolean isSsoConfigured = MepUiUtil.isSsoConfigured(MyProfileInteractorImpl.getInstance().getSettings());
        passwordHeader.setVisibility(isSsoConfigured ? View.GONE : View.VISIBLE);
        passwordRow.setVisibility(isSsoConfigured ? View.GONE : View.VISIBLE);
        passwordRow.setOnClickListener(this::openChangePassword);

        CoreManager.getInstance().getUserManager().getCurrentGroup();
        fab = view.findViewById(ViewIds.fab);
        fab.setOnClickListener(this::onFabButtonClick);
        notificationsRow = view.findViewById(ViewIds.notifications_row);
        // These rows start hidden. Their click handlers are attached anyway, so showing a row is
        // enough to make it work.
        notificationsRow.setVisibility(View.GONE);
        notificationsRow.setOnClickListener(this::openNotificationSettings);
        securityRow = view.findViewById(ViewIds.security_row);
        securityRow.setVisibility(View.GONE);
        securityRow.setOnClickListener(this::openSecuritySettings);

        View deleteAccountRow = view.findViewById(ViewIds.delete_account_row);
        deleteAccountRow.setVisibility(View.GONE);
        deleteAccountRow.setOnClickListener(this::openDeleteAccount);

        // Applied after the SSO-based choice, so a "from_outside" launch hides the password
        // section regardless of SSO configuration.
        if (isFromOutside()) {
            passwordHeader.setVisibility(View.GONE);
            passwordRow.setVisibility(View.GONE);
            notificationsRow.setVisibility(View.GONE);
            fab.hide();
        }

        // One callback is shared by all three setStatus calls. It only logs, so a failed update
        // leaves the radio selection as the user left it.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "updateDefaultNotificationSettings: completed");
            }
        };

        notifyAllButton = view.findViewById(ViewIds.notify_level_10);
        notifyGroup = view.findViewById(ViewIds.notify_group);
        // The stored level picks the initial button. Any value other than 0, 10 or 20 leaves no
        // button checked.
        int initTagCount = MyProfileInteractorImpl.getInstance().getTagCount();
        switch (initTagCount) {
            case 0:
                notifyGroup.check(ViewIds.notify_level_0);
                break;
            case 10:
                notifyGroup.check(ViewIds.notify_level_10);
                break;
            case 20:
                notifyGroup.check(ViewIds.notify_level_20);
                break;
            default:
                break;
        }

        notifyAllButton.setText(StringRes.notify_level_10_label);

        // The listener is registered after the initial check, so restoring the stored level does
        // not send it back through setStatus.
        notifyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Re-enters onCheckedChanged with the same group and id. It is handed to
            // confirmNetworkAvailable as the retry action.
            private void recheck(final RadioGroup group, final int checkedId) {
                onCheckedChanged(group, checkedId);
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Offline: retried through recheck when the user taps "try again"
                if (!AndroidUtils.confirmNetworkAvailable(getContext(), () -> recheck(group, checkedId))) {
                    return;
                }
                // Maps button ids to levels: tapping notify_level_20, for example, calls
                // setStatus(20, callback). Ids outside the three buttons send nothing.
                if (checkedId == ViewIds.notify_level_0) {
                    MyProfileInteractorImpl.getInstance().setStatus(0, callback);
                } else if (checkedId == ViewIds.notify_level_10) {
                    MyProfileInteractorImpl.getInstance().setStatus(10, callback);
                } else if (checkedId == ViewIds.notify_level_20) {
                    MyProfileInteractorImpl.getInstance().setStatus(20, callback);
                }
            }
        });

        // Attached last, so every view field the presenter callbacks touch is already bound.
        presenter.attachView(this);
    }


    /**
     * The SSO row shows only when not fromAccount and SSO is enabled, and either it is not
     * exclusive or presence.status is 400. For example, enabled plus exclusive with status 200
     * gives GONE. Accessible presence shows the relative access time. Otherwise the custom message
     * shows only when customized is set, or null if not.
     */
    @Override
    public void showItemResult(PresenceInteractor.PresenceData presence, Member member) {
        boolean ssoEnabled = FeatureFlags.isSsoEnabled();
        boolean ssoExclusive = FeatureFlags.isSsoExclusive();
        ssoRow.setVisibility(!fromAccount && ((ssoEnabled && !ssoExclusive) || (ssoEnabled && ssoExclusive && presence.status == 400)) ? View.VISIBLE : View.GONE);
        if (presence.isAccessible()) {
            presenceText.updateStatus(presence.status,
                    TimeUtils.formatRelativeTime(presence.accessedTime),
                    presence.title);
        } else {
            presenceText.updateStatus(presence.status,
                    presence.customized ? presence.message : null,
                    presence.title);
        }
    }

    /**
     * Caches the member and fills the header and contact rows. The email and phone edit buttons
     * are hidden every time this runs.
     */
    @Override
    public void showItemDetail(Member member) {
        this.entity = member;
        CoverViews.showMemberAvatarOrSelf(coverView, member, false);
        String title = member.getTitle();
        String displayId = member.getDisplayId();
        boolean isBot = member.isBot();
        nameText.setText(ActorNames.getFallbackName(member));
        // Bots and members with an empty title get no title line.
        if (isBot || TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }
        }

        CoreManager.getInstance().getUserManager().getCurrentGroup().refresh();

        // The primary email is preferred, with the display email as fallback. The row hides when
        // both are empty.
        String email = member.getEmail();
        if (TextUtils.isEmpty(email)) {
            email = member.getDisplayEmail();
        }
        emailItem.setSubtitle(email);
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        editEmailButton.setVisibility(View.GONE);

        String phoneNumber = member.getPhoneNumber();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = member.getDisplayPhoneNumber();
        }
        // Formatting happens after the fallback, so the row's visibility is judged on the
        // formatted number.
        phoneNumber = PhoneNumberFormatter.formatPhoneNumber(phoneNumber);
        phoneItem.setSubtitle(phoneNumber);
        phoneItem.setVisibility(TextUtils.isEmpty(phoneNumber) ? View.GONE : View.VISIBLE);
        editPhoneButton.setVisibility(View.GONE);

        // The display id row appears only when session timeout is enabled and the id is non-empty.
        if (!MepUiUtil.isSessionTimeoutEnabled() || TextUtils.isEmpty(displayId)) {
            secondaryEmailItem.setVisibility(View.GONE);
        } else {
            secondaryEmailItem.setSubtitle(displayId);
            secondaryEmailItem.setVisibility(View.VISIBLE);
        }

        // openChangePassword unboxes this tag, so it relies on showItemDetail having run before
        // the row is tapped. The same flag picks the "change" or "set" title.
        passwordRow.setTag(member.hasPassword());
        ((MXProfileItemView2)passwordRow).setTitle(getString(member.hasPassword() ? StringRes.change_password : StringRes.set_password));
    }

    /**
     * The password flag chooses the request code passed to the intent factory: 2000 with an
     * existing password, 1000 without. The activity is started with startActivity, so no result
     * returns to this fragment.
     */
    private void openChangePassword(View view) {
        boolean hasPassword = (boolean) passwordRow.getTag();
        int requestCode = hasPassword ? 2000 : 1000;
        Intent intent = ChangePasswordActivity.newIntent(getContext(), requestCode);
        startActivity(intent);
    }

    /**
     * The FAB does nothing by itself and only forwards to the listener when one is set.
     */
    private void onFabButtonClick(View view) {
        if (listener != null) {
            listener.onAddClicked();
        }
    }

    @Override
    public void showCover(Bitmap cover, boolean animate) {

    }

    @Override
    public void showUsers(Collection<UserBinder> users) {

    }

    @Override
    public void showTotal(int total) {

    }

    @Override
    public void showContacts(List<BinderFeed> contacts) {

    }

    @Override
    public void showMembers(List<WebApp> members) {

    }

    @Override
    public void showPending(List<WebApp> pending) {

    }

    @Override
    public void showAdmins(List<WebApp> admins) {

    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presence) {

    }

    @Override
    public void showCount(int count) {

    }

    @Override
    public void showLoading() {
        // Clears the SSO login tag: stores false rather than removing the key.
        PreferenceUtil.putPreference(getContext(), "tag_sso_login", Boolean.FALSE);
    }


    @Override
    public void hideLoading() {
        ClientInternal.showDefaultWindow(getActivity());
    }

    private void openNotificationSettings(View view) {
        Navigator.navigateToFullscreenFragment(getActivity(), ToggleSettingsFragment.class, null);
    }

    private void openSecuritySettings(View view) {
        Navigator.navigateToFullscreenFragment(getActivity(), SwitchSettingsFragment.class, null);
    }

    private void openDeleteAccount(View view) {
        startActivity(new Intent(getContext(), DeleteAccountActivity.class));
    }

    /**
     * True only when the argument exists and is true. newInstance writes this key only for true,
     * so an absent key means false.
     */
    private boolean isFromOutside() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("from_outside", false);
    }

    /**
     * Cancelled results or a null Intent show nothing. Edit type 0 shows the email snackbar, and
     * every other type shows the phone one. The snackbar is anchored to the activity's content
     * view.
     */
    private void onEditResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            int type = data.getIntExtra("arg_edit_type", 0);
            final View contentView = requireActivity().findViewById(android.R.id.content);
            if (type == 0) {
                SnackbarUtils.showSnackbarFromResId(contentView, StringRes.email_updated, 0);
            } else {
                SnackbarUtils.showSnackbarFromResId(contentView, StringRes.phone_updated, 0);
            }
        }
    }

    private void onBackClick(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Type 0 matches the email branch of onEditResult. The current email subtitle is passed as the
     * starting value.
     */
    private void onEditEmailClick(View view) {
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(),
                0,
                emailItem.getSubtitle().toString(),
                null);
        editLauncher.launch(intent);
    }

    /**
     * Type 1 falls into the phone branch of onEditResult. The displayed, formatted number is
     * passed as the starting value.
     */
    private void onEditPhoneClick(View view) {
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(),
                1,
                null,
                phoneItem.getSubtitle().toString());
        editLauncher.launch(intent);
    }

    /**
     * onNavigateUp is called for the toolbar home menu item, and onAddClicked for the FAB.
     */
    public interface Listener {
        void onNavigateUp();

        void onAddClicked();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * "from_account" is always written, while "from_outside" is written only when true, which
     * isFromOutside treats the same as false.
     */
    public static ProfileFragment newInstance(boolean fromOutside, boolean fromAccount) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean("from_outside", true);
        }
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Delegates with fromAccount false, so the SSO row stays eligible to show.
     */
    public static ProfileFragment newInstanceFromOutside(boolean fromOutside) {
        return newInstance(fromOutside, false);
    }
}
