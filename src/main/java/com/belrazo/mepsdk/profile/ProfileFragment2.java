/*
 * Builds and drives the signed-in user's profile screen: a header with cover, name and either
 * email or a presence dot, navigation items for contacts, updates, pending invites and archived
 * conversations, a collapsible horizontal members list with a paging indicator, a collapsible
 * files section, an SSO cover photo, help links and a logout entry. onCreate creates the shared
 * ContactAdapter and a MyProfilePresenter. onViewCreated binds every view, sets visibility from
 * the current GroupObject and settings, registers as a group listener and attaches to the
 * presenter. onDestroyView and onDestroy undo these steps in reverse order. The presenter answers
 * through the BinderDetailsView callbacks, which fill or trim the adapter and toggle visibility.
 * preloadData is started by whichever of setUserVisibleHint and onViewCreated sees the initialized
 * flag, and the hasUsers and hasPhoto flags jointly decide whether the list header stays visible.
 */
package com.belrazo.mepsdk.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.ui.BaseFragment;
import listeners.Callback;
import app.feed.CoreManager;
import app.livechat.MEPClientDelegate;
import dialog.AlertDialogBuilder;
import app.search.GroupListFragment;
import app.members.MemberListFragment;
import com.google.android.material.elevation.SurfaceColors;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.settings.AppSettings;
import theme.ThemeColors;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.clientgroup.BinderDetailsPresenter;
import com.belrazo.mepsdk.clientgroup.BinderDetailsView;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.dashboard.ContactAdapter;
import com.belrazo.mepsdk.dashboard.QuickLinkListFragment;
import com.belrazo.mepsdk.helpers.BrowserHelper;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.timeline.ArchivedConversationsActivity;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.WorkspacePermissions;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceDotTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView3;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is the fragment which display Profile view.
 */
public class ProfileFragment2 extends BaseFragment implements BinderDetailsView, ContactAdapter.ContactClickListener, GroupObject.GroupListener {
    private static final String TAG = "e";
    /**
     * Set to true the first time setUserVisibleHint reports the fragment visible. onViewCreated
     * checks it so that a hint arriving before the views existed still leads to preloadData once
     * the presenter is attached; in that order preloadData runs twice, once from each place.
     */
    private boolean initialized = false;
    private MXCoverView coverView;
    private TextView nameView;
    private TextView emailView;
    private MXPresenceDotTextView presenceView;
    private MXProfileItemView3 contactsItem;
    private MXProfileItemView3 pendingInvitesItem;
    private MXProfileItemView3 updatesItem;
    private MXProfileItemView3 teamItem;
    private TextView subtitleView;
    private View teamDivider;
    private ImageView avatarView;
    private View logoutView;
    private View profileDetailsView;
    private MXProfileItemView3 membersItem;
    private View membersContainer;
    private RecyclerView membersList;
    private HorizontalPagingIndicator pagingIndicator;
    private View view_help_help;
    private View view_help_owner;
    private View view_help_admin;
    private View view_help_feedback;
    private View view_help_guest;
    private View view_help_invite;
    private View view_help_upgrade;
    /**
     * Filled only by showCover, and only with a bitmap loaded through SSO.
     */
    private ImageView iv_cover;
    private MXProfileItemView3 fileItem;
    private View photoContainer;
    private View filesContainer;
    /**
     * Created in onCreate, before any view exists, and shared by the members list. showMembers
     * replaces its contents, showAdmins appends, showPending updates, and showUsers and
     * showContacts remove entries.
     */
    private ContactAdapter adapter;

    /**
     * Lives from onCreate to onDestroy. A view is attached to it only between onViewCreated and
     * onDestroyView.
     */
    private BinderDetailsPresenter presenter;
    private View listHeader;
    private View sectionDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ContactAdapter(getActivity(), 1, this);
        presenter = new MyProfilePresenter();
        // The presenter's calls run in this order: initialize here, attachView in onViewCreated,
        // detachView in onDestroyView, cleanup in onDestroy.
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(LayoutRes.fragment_profile,
                container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView has already run detachView by this point, so cleanup is the last call made
        // on the presenter.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addListener call in onViewCreated, so group updates stop arriving once
        // this view hierarchy is destroyed.
        CoreManager.getInstance().getUserManager().getGroup().removeListener(this);
        presenter.detachView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Re-evaluates presence versus email visibility against the presenter's current user each
        // time the fragment starts.
        updateStatusVisibility();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView txtVersion = view.findViewById(ViewIds.tv_version);
        // The label is filled as "version (build)" but hidden on the next lines, so this code
        // never makes it visible.
        String appVersion = AndroidUtils.getAppVersion(requireContext(), "9.6.2");
        String buildNumber = AndroidUtils.getBuildNumber(requireContext());
        txtVersion.setText(String.format("%s (%s)", appVersion, buildNumber));
        txtVersion.setVisibility(View.GONE);

        subtitleView = view.findViewById(ViewIds.tv_subtitle);
        // The subtitle shows the organisation's brand name, or its name, only when site-name
        // display is enabled. Otherwise it is removed from the layout.
        if (AndroidUtils.isSiteNameEnabled(getActivity())) {
            subtitleView.setText(CoreManager.getInstance().getUserManager().getGroup().getOrgConfigBrandNameOrName());
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        coverView = view.findViewById(ViewIds.cover_view);
        nameView = view.findViewById(ViewIds.tv_name);
        emailView = view.findViewById(ViewIds.tv_email);
        presenceView = view.findViewById(ViewIds.presence_view);
        contactsItem = view.findViewById(ViewIds.item_contacts);
        contactsItem.setOnClickListener(v -> onContactsClick(v));
        updatesItem = view.findViewById(ViewIds.item_updates);
        updatesItem.setOnClickListener(v -> onGroupsClick(v));
        pendingInvitesItem = view.findViewById(ViewIds.item_pending_invites);
        pendingInvitesItem.setOnClickListener(v -> onInvitesClick(v));
        sectionDivider = view.findViewById(ViewIds.section_divider);
        // Must run after the three items and sectionDivider are bound, because refreshViews reads
        // and writes all four.
        refreshViews();

        profileDetailsView = view.findViewById(ViewIds.profile_details);
        profileDetailsView.setOnClickListener(v -> onProfileClick(v));

        // Runs after presenceView and emailView are bound. While the presenter has no user yet,
        // this shows the email and hides the presence dot.
        updateStatusVisibility();

        teamItem = view.findViewById(ViewIds.item_archived);
        teamDivider = view.findViewById(ViewIds.archived_divider);
        updateTeamVisibility();

        listHeader = view.findViewById(ViewIds.list_header);
        membersItem = view.findViewById(ViewIds.item_members);
        membersItem.setInfoTextDrawable(ResourceIdsMain.arrow_collapsed);
        membersContainer = view.findViewById(ViewIds.members_container);
        // The whole members section starts hidden. showMembers and showAdmins reveal the header
        // and the toggle item when contacts arrive, and the list itself stays collapsed until
        // toggleMembersList expands it.
        membersContainer.setVisibility(View.GONE);
        pagingIndicator = view.findViewById(ViewIds.paging_indicator);
        pagingIndicator.setVisibility(View.GONE);
        membersList = view.findViewById(ViewIds.members_list);
        //add horizontal layout manager for the list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        membersList.setLayoutManager(layoutManager);
        membersList.setAdapter(adapter);
        //hidden by default
        membersList.setVisibility(View.GONE);
        membersItem.setVisibility(View.GONE);
        listHeader.setVisibility(View.GONE);
        membersItem.setOnClickListener(v -> toggleMembersList(v));
        // attach the pageIndicator
        pagingIndicator.attachToRecyclerView(membersList);

        photoContainer = view.findViewById(ViewIds.photo_container);
        photoContainer.setVisibility(View.GONE);
        filesContainer = view.findViewById(ViewIds.files_container);
        filesContainer.setVisibility(View.GONE);
        fileItem = view.findViewById(ViewIds.item_files);
        fileItem.setInfoTextDrawable(ResourceIdsMain.arrow_collapsed);
        fileItem.setOnClickListener(v -> toggleFilesList(v));

        iv_cover = view.findViewById(ViewIds.iv_cover);

        view.findViewById(ViewIds.container_divider).setBackgroundColor(SurfaceColors.SURFACE_1.getColor(requireContext()));

        GroupObject groupObject = CoreManager.getInstance().getUserManager().getGroup();
        // When there is no group, help support counts as off, and the owner and admin help rows
        // are removed.
        boolean isShowHelpSupport = (groupObject != null && groupObject.isShowHelpSupport());

        view_help_admin = view.findViewById(ViewIds.help_admin);
        view_help_owner = view.findViewById(ViewIds.help_owner);
        view_help_owner.setVisibility(isShowHelpSupport ? View.VISIBLE : View.GONE);
        view_help_admin.setVisibility(isShowHelpSupport ? View.VISIBLE : View.GONE);

        view_help_help = view.findViewById(ViewIds.help_help);
        view_help_help.setOnClickListener(v -> onHelpClick(v));
        view_help_feedback = view.findViewById(ViewIds.help_feedback);
        view_help_feedback.setOnClickListener(v -> onSupportClick(v));

        boolean hide_terms_policy = CoreManager.getInstance().getUserManager().getGroup().isHideTermsPolicy();
        // The guest and invite rows share this listener, and both open the about page.
        View.OnClickListener clickListener = v -> onFeedbackClick(v);
        view_help_guest = view.findViewById(ViewIds.help_guest);
        view_help_guest.setVisibility(hide_terms_policy ? View.GONE : View.VISIBLE);
        view_help_guest.setOnClickListener(clickListener);
        view_help_invite = view.findViewById(ViewIds.help_invite);
        view_help_invite.setOnClickListener(clickListener);
        // Invite and upgrade show only when help support is off and the terms policy is not
        // hidden. For example, help=false and hide=false gives VISIBLE, while either flag set to
        // true gives GONE. onGroupUpdated applies the same rules.
        view_help_invite.setVisibility(isShowHelpSupport || hide_terms_policy ? View.GONE : View.VISIBLE);
        view_help_upgrade = view.findViewById(ViewIds.help_upgrade);
        view_help_upgrade.setVisibility(isShowHelpSupport || hide_terms_policy ? View.GONE : View.VISIBLE);

        logoutView = view.findViewById(ViewIds.logout);
        // hide by default.
        logoutView.setVisibility(View.GONE);
        logoutView.setOnClickListener(v -> onLogoutClick(v));
        avatarView = view.findViewById(ViewIds.logo);
        BrowserHelper.loadLogo(avatarView, ApplicationDelegate.getContext());
        avatarView.setOnClickListener(this::onSettingsClick);
        // The logo is removed when the settings feature is enabled. Tapping it opens the browser
        // through BrowserHelper.
        avatarView.setVisibility(AppSettings.getInstance().isFeatureEnabled() ? View.GONE : View.VISIBLE);

        // Registered only after every view is bound, so onGroupUpdated finds the help rows and
        // items in place.
        CoreManager.getInstance().getUserManager().getGroup().addListener(this);

        // attachView runs before preloadData so that results from the presenter can reach this
        // view.
        presenter.attachView(this);
        // in case the setUserVisibleHint() called before view created
        if (initialized) {
            preloadData();
        }
    }

    private void onSettingsClick(View view) {
        BrowserHelper.openInBrowser(getActivity(), true);
    }

    private void onInvitesClick(View view) {
        // Opens MemberListFragment in a stack activity chosen by Navigator, with no arguments,
        // tagged by the fragment's simple name.
        UiUtils.startStackActivityWithArg(getContext(), Navigator.getActivityClass(8),
                MemberListFragment.class.getName(), null, MemberListFragment.class.getSimpleName());
    }

    private void onProfileClick(View view) {
        // Opens the details screen for the presenter's current user, which may be null if nothing
        // has loaded yet.
        startActivity(ProfileDetailsActivity.createChangePasswordIntent(getActivity(), presenter.getItem(), false));
    }

    /**
     * Expanding reveals the list and its container and recomputes the indicator for the current
     * count. Collapsing also hides the indicator, because updatePagingIndicator is skipped while
     * the list is hidden.
     */
    private void toggleMembersList(View view) {
        if (membersList.getVisibility() == View.GONE) {
            membersList.setVisibility(View.VISIBLE);
            membersContainer.setVisibility(View.VISIBLE);
            updatePagingIndicator();
            membersItem.setInfoTextDrawable(ResourceIdsMain.arrow_expanded);
        } else {
            membersList.setVisibility(View.GONE);
            membersContainer.setVisibility(View.GONE);
            pagingIndicator.setVisibility(View.GONE);
            membersItem.setInfoTextDrawable(ResourceIdsMain.arrow_collapsed);
        }
    }

    /**
     * Expands or collapses the files container based on its current visibility and flips the arrow
     * icon to match.
     */
    private void toggleFilesList(View view) {
        if (filesContainer.getVisibility() == View.GONE) {
            filesContainer.setVisibility(View.VISIBLE);
            fileItem.setInfoTextDrawable(ResourceIdsMain.arrow_expanded);
        } else {
            filesContainer.setVisibility(View.GONE);
            fileItem.setInfoTextDrawable(ResourceIdsMain.arrow_collapsed);
        }
    }

    private void onHelpClick(View view) {
        CommonUtils.openBrowser(getContext());
    }

    private void onSupportClick(View view) {
        SupportActivity.startWithTipOff(getActivity(), false);
    }

    private void onFeedbackClick(View view) {
        CommonUtils.openAboutPage(getContext());
    }

    private void onLogoutClick(View view) {
        showLogoutDialog();
    }

    /**
     * The null checks matter because setUserVisibleHint calls this on each visible hint, which can
     * happen before onViewCreated binds teamItem and teamDivider. The click listener is attached
     * only in the available branch.
     */
    private void updateTeamVisibility() {
        if (WorkspacePermissions.isAvailable()) {
            if (teamItem != null) {
                teamItem.setVisibility(View.VISIBLE);
                teamItem.setOnClickListener(v -> onArchivedClick(v));
            }
            if (teamDivider != null) {
                teamDivider.setVisibility(View.VISIBLE);
            }
        } else {
            if (teamItem != null) {
                teamItem.setVisibility(View.GONE);
            }
            if (teamDivider != null) {
                teamDivider.setVisibility(View.GONE);
            }
        }
    }

    private void updateContactsVisibility() {
        // With no binder manager the contacts item stays visible. Otherwise it follows access to
        // the business directory.
        boolean alwaysShow = CoreManager.getInstance().getBinderManager() != null ?
                CoreManager.getInstance().getBinderManager().canAccessBusinessDirectory() : true;
        contactsItem.setVisibility(alwaysShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The three update calls must run first, because the divider decision reads the visibility
     * they set. The divider is shown when at least one of the three items is visible.
     */
    private void refreshViews() {
        updateUpdatesVisibility();
        updatePendingInvitesVisibility();
        updateContactsVisibility();

        // visible if any above items is visible
        boolean something =
                contactsItem.getVisibility() == View.VISIBLE
                        || updatesItem.getVisibility() == View.VISIBLE
                        || pendingInvitesItem.getVisibility() == View.VISIBLE;
        sectionDivider.setVisibility(something ? View.VISIBLE : View.GONE);
    }

    // visible if availableCount > 2
    private void updatePagingIndicator() {
        // always hide on tablet
        if (AndroidUtils.isTablet(getContext())) {
            Log.d(TAG, "checkPagingIndicatorVisibility: always hidden on tablet");
            pagingIndicator.setVisibility(View.GONE);
        } else {
            if (adapter != null) {
                int total = adapter.getContactCount();
                Log.d(TAG, "checkPagingIndicatorVisibility: total={}", total);
                if (total > 4) {
                    pagingIndicator.setItemCountAndPosition(3, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else if (total > 2) {
                    pagingIndicator.setItemCountAndPosition(total - 1, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else {
                    pagingIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updatePendingInvitesVisibility() {
        GroupObject groupObject = CoreManager.getInstance().getUserManager().getGroup();
        // Parsed as (directInvitation || groupClient) ? GONE : VISIBLE, so either condition hides
        // pending invites.
        pendingInvitesItem.setVisibility(groupObject.isDirectInvitationEnabled()
                || ClientInternal.isGroupClient() ? View.GONE : View.VISIBLE);
    }

    private void updateUpdatesVisibility() {
        GroupObject groupObject = CoreManager.getInstance().getUserManager().getGroup();
        // Parsed as (!directInvitation && meetAvailable) ? VISIBLE : GONE. With direct invitation
        // enabled, both this item and pending invites are hidden.
        updatesItem.setVisibility(!groupObject.isDirectInvitationEnabled()
                && ClientInternal.isMeetAvailable() ? View.VISIBLE : View.GONE);
    }

    private void openArchivedConversations() {
        startActivity(new Intent(requireContext(), ArchivedConversationsActivity.class));
    }

    /**
     * Calls presenter.onItemLoaded and then re-evaluates presence visibility. With no presenter it
     * only logs.
     */
    private void preloadData() {
        Log.d(TAG, "preloadData: ");
        if (presenter != null) {
            presenter.onItemLoaded();
            updateStatusVisibility();
        } else {
            Log.d(TAG, "preloadData: presenter object is null!!");
        }
    }

    private void updateStatusVisibility() {
        User2 user = presenter.getItem();
        // Presence needs the feature flag, a loaded user and an internal user. The email view
        // takes the opposite visibility, so exactly one of the two is shown, and the null checks
        // cover calls made before views are bound.
        boolean visible = FeatureFlags.isPresenceEnabled() && user != null && user.isInternal();
        if (presenceView != null) {
            presenceView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (emailView != null) {
            emailView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    private void showLogoutDialog() {
        // The positive button's text is tinted with the resolved logout text colour (0 if
        // unresolved). Cancel has no listener and only dismisses the dialog.
        new AlertDialogBuilder(requireContext())
                .setTitle(
                StringRes.logout_dialog_title)
                .setPositiveButton(
                        AndroidUtils.colorText(
                                getString(StringRes.logout_confirm),
                                ThemeColors.resolveColor(requireContext(), ColorIds.logout_text_color, 0)),
                        (dialog, which) -> performLogout(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    private void performLogout(DialogInterface dialog, int which) {
        Callback<Void> logoutCallback =
                ((MEPClientDelegate) MepClient.getClientDelegate())
                        .getOnLogoutButtonListener();
        // When the client delegate supplies a logout-button callback, control goes to that
        // callback with logoutView and the method returns. Only without one does it call
        // presenter.onItemChanged.
        if (logoutCallback != null) {
            Log.i(TAG, "on logout button clicked: callback to 3rd party");
            logoutCallback.onAction(logoutView, null);
            return;
        }
        presenter.onItemChanged();
    }

    private void onArchivedClick(View v) {
        openArchivedConversations();
    }

    private void onContactsClick(View v) {
        startActivity(ContactsActivity.newIntent(getContext()));
    }

    private void onGroupsClick(View v) {
        UiUtils.startStackActivityWithArg(getContext(), Navigator.getActivityClass(8),
                GroupListFragment.class.getName(), null, GroupListFragment.class.getSimpleName());
    }

    @Override
    public void onGroupSubscribed() {

    }

    /**
     * if group get updated, refresh the help section and the list items
     */
    @Override
    public void onGroupUpdated() {
        // Repeats the help-row rules from onViewCreated against the updated group, null-guarded
        // for each view, then reruns refreshViews so the navigation items and divider follow the
        // new group flags.
        updateStatusVisibility();
        boolean isHelpAvailable = CoreManager.getInstance().getUserManager().getGroup().isShowHelpSupport();
        boolean hidePolicy = CoreManager.getInstance().getUserManager().getGroup().isHideTermsPolicy();
        if (view_help_owner != null) {
            view_help_owner.setVisibility(isHelpAvailable ? View.VISIBLE : View.GONE);
        }
        if (view_help_admin != null) {
            view_help_admin.setVisibility(isHelpAvailable ? View.VISIBLE : View.GONE);
        }
        if (view_help_guest != null) {
            view_help_guest.setVisibility(hidePolicy ? View.GONE : View.VISIBLE);
        }
        if (view_help_invite != null) {
            view_help_invite.setVisibility(isHelpAvailable || hidePolicy ? View.GONE : View.VISIBLE);
        }
        if (view_help_upgrade != null) {
            view_help_upgrade.setVisibility(isHelpAvailable || hidePolicy ? View.GONE : View.VISIBLE);
        }
        refreshViews();
    }

    @Override
    public void showCount(int count) {
        // Shows the count as the updates item's info text, ignored if the view is not bound.
        Log.d(TAG, "showUpdatesCount: count={}", count);
        if (updatesItem != null) {
            updatesItem.setInfoText(String.valueOf(count));
        }
    }

    @Override
    public void showTotal(int count) {
        // Shows the count as the pending-invites item's info text, ignored if the view is not
        // bound.
        Log.d(TAG, "showPendingInvitesCount: count={}", count);
        if (pendingInvitesItem != null) {
            pendingInvitesItem.setInfoText(String.valueOf(count));
        }
    }

    @Override
    public void showItemResult(PresenceInteractor.PresenceData presenceData, Member member) {

    }

    @Override
    public void showPending(List<WebApp> contacts) {
        // Replaces the adapter contents and, while the list is expanded, recomputes the indicator
        // for the new count.
        adapter.updateContacts(contacts);
        if (membersList.getVisibility() == View.VISIBLE) {
            updatePagingIndicator();
        }
    }

    @Override
    public void showAdmins(List<WebApp> contacts) {
        // An empty list changes nothing. Otherwise contacts are appended rather than replaced, so
        // repeated calls accumulate, and the header and toggle item are revealed if hidden.
        if (!contacts.isEmpty()) {
            if (listHeader != null && listHeader.getVisibility() == View.GONE) {
                listHeader.setVisibility(View.VISIBLE);
            }
            if (membersItem != null && membersItem.getVisibility() == View.GONE) {
                membersItem.setVisibility(View.VISIBLE);
            }
            if (adapter != null) {
                adapter.addContacts(contacts);
                adapter.notifyDataSetChanged();
            }
            if (membersList.getVisibility() == View.VISIBLE) {
                updatePagingIndicator();
            }
        }
    }

    @Override
    public void showUsers(Collection<UserBinder> users) {
        if (users != null) {
            // Removes each given binder from the adapter. Afterwards an empty adapter hides the
            // header and toggle item, and the indicator is recomputed only while the list is
            // expanded.
            for (UserBinder user : users) {
                adapter.removeBinder(user);
            }

            adapter.notifyDataSetChanged();
        }
        if (adapter != null && adapter.getItemCount() == 0) {
            if (listHeader != null) {
                listHeader.setVisibility(View.GONE);
            }
            if (membersItem != null) {
                membersItem.setVisibility(View.GONE);
            }
        }
        if (membersList.getVisibility() == View.VISIBLE) {
            updatePagingIndicator();
        }
    }

    @Override
    public void showContacts(List<BinderFeed> contacts) {
        // Removes the given feeds' entries. An adapter left empty hides the header and toggle
        // item, as in showUsers.
        adapter.removeMembers(contacts);
        if (adapter != null && adapter.getItemCount() == 0) {
            if (listHeader != null) {
                listHeader.setVisibility(View.GONE);
            }
            if (membersItem != null) {
                membersItem.setVisibility(View.GONE);
            }
        }
        if (membersList.getVisibility() == View.VISIBLE) {
            updatePagingIndicator();
        }
    }

    @Override
    public void showMembers(List<WebApp> members) {
        // A null or empty result clears hasUsers and resets the adapter to an empty list, since
        // null becomes a new ArrayList. The header is hidden only if no SSO photo is showing.
        if (members == null || members.isEmpty()) {
            //hide cause there is no user in the list.
            hasUsers = false;
            if (!hasPhoto) {
                listHeader.setVisibility(View.GONE);
            }
            membersItem.setVisibility(View.GONE);
            if (adapter != null) {
                List<WebApp> contacts;
                if (members == null) {
                    contacts = new ArrayList<>();
                } else {
                    contacts = members;
                }
                adapter.setContacts(contacts);
                adapter.notifyDataSetChanged();
            }
        } else {
            // A non-empty result replaces the adapter contents and reveals the header and toggle
            // item.
            hasUsers = true;
            listHeader.setVisibility(View.VISIBLE);
            membersItem.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setContacts(members);
                adapter.notifyDataSetChanged();
            }
        }
        if (membersList.getVisibility() == View.VISIBLE) {
            updatePagingIndicator();
        }
    }

    @Override
    public void showItemDetail(Member member) {
        // set cover
        CoverViews.showMemberAvatarOrSelf(coverView, member, false);

        nameView.setText(ActorNames.getFallbackName(member));
        // This text is visible only while the presence dot is hidden.
        emailView.setText(MepUiUtil.getFullDisplayName(member));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onError(int errorCode, String message) {
        // Errors are only logged, and no message is shown on screen.
        Log.e(TAG, "errorCode={}, message={}", errorCode, message);
    }

    @Override
    public void onContactClick(WebApp webApp) {
        // moreItem is a sentinel compared by identity. Tapping it opens QuickLinkListFragment,
        // while any other contact goes to the registered chat action handler and is ignored if
        // none is registered.
        if (webApp == ContactAdapter.moreItem) {
            Log.d(TAG, "onContactClick: click more");
            UiUtils.startStackActivityWithArg(getContext(), Navigator.getActivityClass(8),
                    QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
        } else {
            // call action handler
            ClientInternal.ChatActionHandler actionHandler = ClientInternal.getActionHandler();
            if (actionHandler != null) {
                actionHandler.onAction(null, null, webApp, null);
            }
        }
    }

    @Override
    public void showLoading() {
        // Only writes false to the "tag_sso_login" preference and makes no change to the screen.
        PreferenceUtil.putPreference(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser={}", isVisibleToUser);

        // here we preload data if any
        if (isVisibleToUser) {
            if (!initialized) {
                initialized = true;
                preloadData();
            }
            updateTeamVisibility();
        }
    }

    @Override
    public void hideLoading() {
        // Calls ClientInternal.showDefaultWindow with the application context and does not touch
        // this fragment's views.
        ClientInternal.showDefaultWindow(ApplicationDelegate.getContext());
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData status) {
        Log.d(TAG, "showPresenceInfo(), {}", status.toString());
        // Passes the status straight to the presence dot, which stays hidden unless
        // updateStatusVisibility allowed it.
        presenceView.setStatus(status);
    }

    /**
     * Shared by showMembers and showCover: the list header is hidden only when both are false. For
     * example, an SSO photo with an empty member list keeps the header visible.
     */
    boolean hasUsers = false, hasPhoto = false;

    @Override
    public void showCover(Bitmap bmp, boolean isLoadedFromSSO) {
        // Only a non-null bitmap loaded from SSO is shown. Anything else clears hasPhoto and hides
        // the photo, and the header too if there are no users.
        if (isLoadedFromSSO && bmp != null) {
            iv_cover.setImageBitmap(bmp);
            photoContainer.setVisibility(View.VISIBLE);
            hasPhoto = true;
            listHeader.setVisibility(View.VISIBLE);
        } else {
            hasPhoto = false;
            if (!hasUsers) {
                listHeader.setVisibility(View.GONE);
            }
            photoContainer.setVisibility(View.GONE);
        }
    }
}
