/*
 * Builds a client profile screen with a toolbar up action, the member's cover, name and email
 * line, and items for team, help, support, terms and privacy, QR scanning, archived conversations
 * and sign-out. Most item visibility is recomputed from the current GroupObject in onGroupUpdated.
 * That method runs once when the view is created and again whenever the group notifies this
 * fragment as a listener. A BinderDetailsPresenter calls back into this fragment as its view,
 * while a BinderListPresenter's member list drives the team item through badgeListener. Both
 * presenters are attached in onViewCreated, detached in onDestroyView and cleaned up in onDestroy;
 * with the feature flag on, an inactive-item badge in the options menu is refreshed between
 * onStart and onStop.
 */
package com.belrazo.mepsdk.profile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.archived.ClientArchivedFragment;
import com.belrazo.mepsdk.binderlist.BinderListPresenter;
import com.belrazo.mepsdk.binderlist.MemberItem;
import com.belrazo.mepsdk.binderlist.MemberListView;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.clientgroup.BinderDetailsPresenter;
import com.belrazo.mepsdk.clientgroup.BinderDetailsView;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.YourTeamFragment;
import com.belrazo.mepsdk.helpers.BrowserHelper;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.InviteLinks;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.helpers.SsoHelper;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.WorkspacePermissions;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileItemView3;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.dialog.PermissionHelper;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment;
import app.feed.CoreManager;
import app.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import app.factory.ItemFactory;
import app.resources.FeatureFlags;
import app.module.ModuleManager;
import app.lookup.ModuleLookup;
import com.google.android.material.elevation.SurfaceColors;
import app.settings.AppSettings;
import theme.ThemeColors;

/**
 * Acts as the BinderDetailsView for presenter and as a listener on the current group; host code
 * may set a ProfileNavigationListener to handle the up action and taps on the profile item.
 */
public class MyClientProfileFragment extends BaseFragment implements BinderDetailsView, GroupObject.GroupListener {
    private static final String TAG = "MyClientProfileFragment";
    private ImageView qrCodeButton;
    private TextView emailView;
    private TextView nameView;
    private MXCoverView coverView;
    private TextView companyView;
    private View contactView;
    private TextView supportView;
    private View helpView;
    private View supportExtraView;
    private View termsPrivacyView;
    private View privacyView;
    private View privacyAsSingleView;
    private View qrCodeItemView;
    private View signOutView;
    private View archivedView;
    private View contactSupportView;
    private MXProfileItemView3 teamView;
    /**
     * Badge inside the account menu's action view; it is assigned only when the feature flag lets
     * onCreateOptionsMenu inflate the menu, so it stays null otherwise and fetchInactiveBadgeCount
     * checks it before use.
     */
    private ExtBadgeView inactiveBadgeView;
    /**
     * Repeating task created in onStart and cancelled in onStop; it is kept in a field so the same
     * instance that was scheduled can be cancelled.
     */
    private ThreadHelper.Task<Void> badgeTask;
    private ProfileNavigationListener navigationListener;

    /**
     * View for secondaryPresenter; every callback is empty except showMemberList, which uses the
     * member list to toggle the team item and set its unread badge.
     */
    private MemberListView badgeListener = new MemberListView() {
        @Override
        public void showPermission(BoardUser user) {
        }

        @Override
        public void showLoading() {
        }

        @Override
        public void hideLoading() {
        }

        @Override
        public void showProgress() {
        }

        @Override
        public void hideProgress() {
        }

        @Override
        public void showToast(String message) {
        }

        @Override
        public void showMemberList(List<MemberItem> items) {
            // Returns early when the team view has not been bound yet or the list presenter
            // reference is missing.
            if (teamView == null || secondaryPresenter == null) {
                return;
            }
            // A null or empty list hides the team item. A non-empty list refreshes the badge but
            // shows the item only when isTeamEnabled holds; otherwise the visibility already set
            // elsewhere is left as it is.
            if (items == null || items.isEmpty()) {
                teamView.setVisibility(View.GONE);
            } else {
                teamView.setBadge(secondaryPresenter.getUnreadCount());
                if (isTeamEnabled()) {
                    teamView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void showEmpty() {
        }

        @Override
        public void showMemberAction(String type, UserBinder item, BoardUser user) {
        }
    };

    /**
     * Created with the fragment and initialized in the constructor, so the same instance is
     * attached and detached with each view this fragment creates.
     */
    private BinderDetailsPresenter presenter = new MyProfilePresenter();
    private BinderListPresenter secondaryPresenter;

    /**
     * Both presenters are initialized here rather than in a lifecycle method, so they live as long
     * as the fragment instance and survive view recreation until onDestroy cleans them up.
     */
    public MyClientProfileFragment() {
        presenter.initialize(null);
        secondaryPresenter = new BinderListPresenter();
        secondaryPresenter.initialize(null);
    }

    /**
     * Called when the help item is clicked.
     *
     * @param view the view that was clicked.
     */
    private void openHelp(View view) {
        CommonUtils.openBrowser(getContext());
    }

    /**
     * Opens the support screen.
     *
     * @param view the view that was clicked.
     */
    private void openSupport(View view) {
        SupportActivity.startWithTipOff(getActivity(), false);
    }

    /**
     * Called when the terms or privacy item is clicked.
     *
     * @param view the view that was clicked.
     */
    private void openTermsPrivacy(View view) {
        CommonUtils.openAboutPage(getContext());
    }

    /**
     * Called when the scan button is clicked.
     *
     * @param view the view that was clicked.
     */
    private void onScanClicked(View view) {
        startQrScanner();
    }

    private void onArchivedClicked(View view) {
        showArchivedFragment();
    }

    /**
     * Called when the sign out button is clicked.
     *
     * @param view the view that was clicked.
     */
    private void onSignOutClicked(View view) {
        showSignOutDialog();
    }

    /**
     * Called when the logo button is clicked.
     *
     * @param view the view that was clicked.
     */
    private void onCoverClicked(View view) {
        BrowserHelper.openInBrowser(getActivity(), true);
    }

    /**
     * Returns a constant true, so onViewCreated always sets the sign-out item to GONE while its
     * click handler and confirmation dialog stay wired up.
     */
    private boolean isSignOutHidden() {
        return true;
    }

    /**
     * Showing the 'Archived' screen.
     */
    private void showArchivedFragment() {
        // Opens ClientArchivedFragment inside the activity class Navigator returns for the
        // argument 8, with no arguments and the fragment's simple name as the tag.
        UiUtils.startStackActivityWithArg(requireActivity(), Navigator.getActivityClass(8),
                ClientArchivedFragment.class.getName(), null, "ClientArchivedFragment");
    }

    /**
     * True only when the current group reports isHideTeamInDashboard, a client group exists and
     * the user is not a group client; all three conditions must hold.
     */
    private boolean isTeamEnabled() {
        return CoreManager.getInstance().getUserManager().getCurrentGroup().isHideTeamInDashboard() &&
            ClientInternal.hasClientGroup() && !ClientInternal.isGroupClient();
    }

    /**
     * The list, count, cover and presence callbacks of BinderDetailsView do nothing on this
     * screen.
     */
    @Override
    public void showMembers(List<WebApp> items) {

    }

    @Override
    public void showPending(List<WebApp> items) {

    }

    @Override
    public void showAdmins(List<WebApp> items) {

    }

    @Override
    public void showUsers(Collection<UserBinder> users) {

    }

    @Override
    public void showContacts(List<BinderFeed> users) {

    }

    @Override
    public void showCount(int count) {

    }

    @Override
    public void showItemResult(PresenceInteractor.PresenceData presence, Member item) {

    }

    @Override
    public void showTotal(int total) {

    }

    @Override
    public void showCover(Bitmap in, boolean hide) {

    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData status) {

    }

    private void fetchInactiveBadgeCount() {
        // On success the total is written to the menu badge if that badge exists; on error a log
        // line is written and the previous badge count stays in place.
        AccountManager.getInstance().queryTotalInactiveBadgeNumber(new Callback<Integer>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "queryTotalInactiveBadgeNumber errorCode={}, message={}",
                    errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Integer total) {
                Log.v(TAG, "Update badge number {}", total);
                if (inactiveBadgeView != null) {
                    inactiveBadgeView.setBadgeCount(total);
                }
            }
        });
    }

    private void showSignOutDialog() {
        // The positive button label is a SpannableString colored across its full length with the
        // theme's sign-out text color, with Color.TRANSPARENT passed as the default.
        SpannableString message = new SpannableString(getString(StringRes.sign_out_action));
        ForegroundColorSpan span = new ForegroundColorSpan(
            ThemeColors.getColor(requireContext(), ColorIds.sign_out_text_color, Color.TRANSPARENT));
        message.setSpan(span, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Cancel passes a null listener, and confirming calls onSignOutConfirmed.
        new AlertDialogBuilder(requireContext())
            .setTitle(StringRes.sign_out_title)
            .setPositiveButton(message, this::onSignOutConfirmed)
            .setNegativeButton(StringRes.cancel, null)
            .show();
    }

    private void onSignOutConfirmed(DialogInterface dialog, int which) {
        // Forwards the confirmation to the details presenter through onItemChanged.
        if (presenter != null) {
            presenter.onItemChanged();
        }
    }

    //////////////////////////////////////////////////////////////
    // QR scan implementation.
    //////////////////////////////////////////////////////////////

    /**
     * Constant value for the scan request.
     */
    private static final int REQUEST_QR_SCANNER = 1001;

    /**
     * Starts the QR scanner. Install the scanner module if it's not installed yet.
     */
    private void startQrScanner() {
        // A host activity is needed for the permission request, so the method returns silently
        // when the fragment is detached.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The scanner is looked up as the ItemFactory module. When a loader exists but the module
        // is missing, the QRScanner module is installed and onQrModuleInstalled re-enters this
        // method; otherwise the camera permission is requested and its callback calls
        // launchScanner.
        ModuleLookup fetcher = (ModuleLookup) ModuleManager.getModule(ItemFactory.class);
        if (ModuleManager.getLoader() != null && fetcher == null) {
            ModuleManager.getLoader().installModule("QRScanner", state ->
                    onQrModuleInstalled(state));
        } else {
            // When there is no loader at all, fetcher can still be null here, and launchScanner
            // then does nothing after the permission step.
            String[] perms = {Manifest.permission.CAMERA};
            PermissionHelper.requestPermissions(activity, perms, REQUEST_QR_SCANNER,
                requestCode -> launchScanner(fetcher, requestCode));
        }
    }

    /**
     * Ignores the requestCode handed back by the permission callback and always launches with
     * REQUEST_QR_SCANNER, the code onActivityResult checks for.
     */
    private void launchScanner(ModuleLookup fetcher, int requestCode) {
        if (fetcher != null) {
            fetcher.launch(this, REQUEST_QR_SCANNER);
        }
    }

    private void onQrModuleInstalled(ModuleManager.InstallState state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        // After a successful install startQrScanner runs again so the module lookup repeats; any
        // other reported state shows an alert instead.
        if (state == ModuleManager.InstallState.INSTALLED) {
            startQrScanner();
        } else {
            CommonUtils.showAlert(getActivity());
        }
    }

    @Override
    public void onGroupUpdated() {
        // Every flag is read from the current group at call time, so repeated calls are harmless;
        // onViewCreated calls this once before registering as a listener so the first layout
        // reflects the group.
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        boolean supportVisible = group.isShowHelpSupport();
        boolean termsPrivacyHidden = group.isHideTermsPolicy();
        boolean qrCodeVisible = group.isQrCodeEnabled() && !SsoHelper.hasSsoOptions() &&
            ClientInternal.hasClientGroup() && !ClientInternal.isGroupClient();
        // The team item also requires the list presenter to already hold items, which matches
        // showMemberList hiding it for an empty list.
        boolean teamVisible = isTeamEnabled() && secondaryPresenter.hasItems();
        // privacyAsSingle is true only when support is hidden and terms are shown. Example:
        // support shown with terms shown gives privacyView GONE and privacyAsSingleView VISIBLE;
        // support hidden with terms hidden gives both GONE; support hidden with terms shown gives
        // both VISIBLE.
        boolean privacyAsSingle = supportVisible || termsPrivacyHidden ? false : true;
        // Contact support appears whenever the group has a non-empty client support email;
        // TextUtils.isEmpty also treats null as empty.
        boolean contactSupport = !TextUtils.isEmpty(group.getClientSupportEmail());
        Log.d(TAG, "onUpdated: showSupport={}, hideTermsPrivacy={}, showQrCode={}, showTeam={}, " +
                "showPrivacyAsSingle={}, showContactSupport={}", supportVisible, termsPrivacyHidden,
                qrCodeVisible, teamVisible, privacyAsSingle, contactSupport);

        // Each view field stays null until onViewCreated binds it, hence the checks before every
        // visibility change.
        if (teamView != null) {
            teamView.setVisibility(teamVisible ? View.VISIBLE : View.GONE);
        }
        if (supportView != null) {
            supportView.setVisibility(supportVisible ? View.VISIBLE : View.GONE);
        }
        if (supportExtraView != null) {
            supportExtraView.setVisibility(supportVisible ? View.VISIBLE : View.GONE);
        }
        if (termsPrivacyView != null) {
            termsPrivacyView.setVisibility(termsPrivacyHidden ? View.GONE : View.VISIBLE);
        }
        if (privacyView != null) {
            privacyView.setVisibility(supportVisible || termsPrivacyHidden ? View.GONE : View.VISIBLE);
        }
        if (privacyAsSingleView != null) {
            privacyAsSingleView.setVisibility(privacyAsSingle || supportVisible ? View.VISIBLE : View.GONE);
        }
        if (qrCodeItemView != null) {
            qrCodeItemView.setVisibility(qrCodeVisible ? View.VISIBLE : View.GONE);
        }
        if (contactSupportView != null) {
            contactSupportView.setVisibility(contactSupport ? View.VISIBLE : View.GONE);
            // The team title is chosen inside the contact support branch from the group's direct
            // conversation section title: the exact string your_rm selects your_rm_title, and
            // anything else, including null, selects your_team_title.
            if ("your_rm".equals(CoreManager.getInstance().getUserManager().getCurrentGroup()
                .getClientPortalDirectConversationSectionTitle())) {
                teamView.setTitle(StringRes.your_rm_title);
            } else {
                teamView.setTitle(StringRes.your_team_title);
            }
        }
    }

    @Override
    public void showLoading() {
        // The presenter's loading callback stores false under the tag_sso_login preference key.
        PreferenceUtil.putPreference(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    @Override
    public void hideLoading() {
        // When the presenter finishes loading, ClientInternal shows the default window for the
        // host activity.
        ClientInternal.showDefaultWindow(getActivity());
    }

    @Override
    public void showItemDetail(Member member) {
        // Fills the header from the member the presenter supplies: cover avatar, the name from
        // ActorNames.getFallbackName, and MepUiUtil's full display name on the line bound to
        // emailView.
        CoverViews.showMemberAvatarOrSelf(coverView, member, false);
        nameView.setText(ActorNames.getFallbackName(member));
        emailView.setText(MepUiUtil.getFullDisplayName(member));
    }

    @Override
    public void onError(int code, String msg) {
        Log.e(TAG, "errorCode={}, message={}", code, msg);
    }

    @Override
    public void onGroupSubscribed() {
    }

    /**
     * Account (Profile) item clicked.
     *
     * @param view the view that was clicked.
     */
    private void openAccount(View view) {
        AccountActivity.launch(getActivity());
    }

    /**
     * Called when the profile item is clicked.
     *
     * @param view The view that was clicked.
     */
    private void onProfileClicked(View view) {
        // Without a listener, clicking the profile item does nothing.
        if (navigationListener != null) {
            navigationListener.onProfileSelected();
        }
    }

    /**
     * Called when the team item is clicked.
     *
     * @param view The view that was clicked.
     */
    private void openTeam(View view) {
        UiUtils.startStackActivityWithArg(requireActivity(), Navigator.getActivityClass(8),
                YourTeamFragment.class.getName(), null, "YourTeamFragment");
    }

    /**
     * The listener is read at click time, so setting it after the view is created still takes
     * effect.
     */
    public void setNavigationListener(ProfileNavigationListener listener) {
        this.navigationListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled scan, is logged and dropped without reaching
        // super.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == REQUEST_QR_SCANNER) {
            // The scanner returns its text in the result extra, which is parsed as a Uri and
            // handed to InviteLinks.handleInviteUri.
            String content = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", content);
            InviteLinks.handleInviteUri(activity, Uri.parse(content));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The account menu and its inactive badge exist only when FeatureFlags is enabled; the
        // badge is filled once here and then refreshed by the periodic task started in onStart.
        if (FeatureFlags.isEnabled(getContext())) {
            inflater.inflate(MenuRes.menu_my_client_profile, menu);
            MenuItem accountItem = menu.findItem(ViewIds.menu_account);
            View accountView = accountItem.getActionView();
            inactiveBadgeView = accountView.findViewById(ViewIds.inactive_badge);
            accountView.setOnClickListener(this::openAccount);
            fetchInactiveBadgeCount();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_my_client_profile, container, false);
    }

    @Override
    public void onDestroy() {
        // Presenters are cleaned up only when the fragment itself is destroyed, because the
        // constructor created them once for the whole instance.
        super.onDestroy();
        presenter.cleanup();
        secondaryPresenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made in onViewCreated, removing the group listener and
        // detaching both presenter views so their callbacks stop reaching the destroyed layout.
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        group.removeListener(this);
        presenter.detachView();
        secondaryPresenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up action is consumed and returns true even when no listener is set.
        if (id == android.R.id.home) {
            if (navigationListener != null) {
                navigationListener.onUpClicked();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (FeatureFlags.isEnabled(getContext())) {
            // doInBackground returns null at once; each run exists for onSuccess, which issues a
            // fresh badge query, while failures and cancellation are ignored.
            badgeTask = new ThreadHelper.Task<Void>() {
                @Override
                public void onFail(Throwable error) {
                }
                @Override
                public void onCancel() {
                }
                @Override
                public void onSuccess(Void aVoid) {
                    fetchInactiveBadgeCount();
                }
                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }
            };
            // Scheduled at a fixed rate with a period of 10 seconds for as long as the fragment is
            // started.
            ThreadHelper.executeByCpuAtFixRate(badgeTask, 10, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancellation is gated on the same flag as scheduling in onStart.
        if (FeatureFlags.isEnabled(getContext())) {
            ThreadHelper.cancel(badgeTask);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment's toolbar becomes the activity's action bar; the up arrow and options menu
        // are enabled only when that yields an action bar, and the cast expects an
        // AppCompatActivity host.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.toolbar);
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        view.findViewById(ViewIds.profile_item).setOnClickListener(this::onProfileClicked);

        // The version label is formatted as app version followed by build number in parentheses,
        // then set to GONE right away.
        TextView versionView = view.findViewById(ViewIds.version_text);
        String appVersion = AndroidUtils.getAppVersion(requireContext(), "9.6.2");
        String buildNumber = AndroidUtils.getBuildNumber(requireContext());
        String version = String.format("%s (%s)", appVersion, buildNumber);
        versionView.setText(version);
        versionView.setVisibility(View.GONE);

        companyView = view.findViewById(ViewIds.company_name);
        // With the flag on, the company line shows the group's brand name or name; otherwise it is
        // hidden.
        if (FeatureFlags.isEnabled(getActivity())) {
            String companyName = CoreManager.getInstance().getUserManager().getCurrentGroup().getOrgConfigBrandNameOrName();
            companyView.setText(companyName);
            companyView.setVisibility(View.VISIBLE);
        } else {
            companyView.setVisibility(View.GONE);
        }

        teamView = view.findViewById(ViewIds.team_item);
        teamView.setOnClickListener(this::openTeam);
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        coverView = view.findViewById(ViewIds.cover_view);
        nameView = view.findViewById(ViewIds.name_text);
        emailView = view.findViewById(ViewIds.email_text);
        contactView = view.findViewById(ViewIds.contact_item);
        supportExtraView = view.findViewById(ViewIds.support_extra);
        supportView = view.findViewById(ViewIds.support_title);

        View bottomView = view.findViewById(ViewIds.bottom_container);
        bottomView.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(requireContext()));

        helpView = view.findViewById(ViewIds.help_item);
        helpView.setOnClickListener(this::openHelp);

        contactSupportView = view.findViewById(ViewIds.contact_support_item);
        contactSupportView.setOnClickListener(this::openSupport);

        termsPrivacyView = view.findViewById(ViewIds.terms_privacy_item);
        // The full terms and privacy item and the privacy-only item share one click listener that
        // opens the about page.
        View.OnClickListener listener = this::openTermsPrivacy;
        termsPrivacyView.setOnClickListener(listener);
        privacyView = view.findViewById(ViewIds.privacy_item);
        privacyView.setOnClickListener(listener);
        privacyAsSingleView = view.findViewById(ViewIds.privacy_section);

        qrCodeItemView = view.findViewById(ViewIds.qr_code_item);
        qrCodeItemView.setOnClickListener(this::onScanClicked);

        archivedView = view.findViewById(ViewIds.archived_item);
        // Archived is hidden when workspace permissions are unavailable, though its click listener
        // is still set.
        if (!WorkspacePermissions.isAvailable()) {
            archivedView.setVisibility(View.GONE);
        }
        archivedView.setOnClickListener(this::onArchivedClicked);

        signOutView = view.findViewById(ViewIds.sign_out_item);
        signOutView.setVisibility(isSignOutHidden() ? View.GONE : View.VISIBLE);
        signOutView.setOnClickListener(this::onSignOutClicked);

        // Despite the field name, this view shows the logo: it loads the logo image, opens the
        // browser on click, and is hidden when the AppSettings feature is enabled.
        qrCodeButton = view.findViewById(ViewIds.logo_image);
        BrowserHelper.loadLogo(qrCodeButton, ApplicationDelegate.getContext());
        qrCodeButton.setOnClickListener(this::onCoverClicked);
        qrCodeButton.setVisibility(AppSettings.getInstance().isFeatureEnabled() ? View.GONE : View.VISIBLE);

        // Group state is applied once before subscribing to group updates, and the presenters
        // attach last so their callbacks find every view already bound.
        onGroupUpdated();
        group.addListener(this);
        presenter.attachView(this);
        secondaryPresenter.attachView(badgeListener);
    }

    /**
     * Implemented by the host to handle the toolbar up action and taps on the profile item.
     */
    public interface ProfileNavigationListener {
        void onUpClicked();
        void onProfileSelected();
    }
}
