/*
 * Shows one user's profile, rebuilt in onCreate from the parceled user and optional binder that
 * newInstance puts in the arguments. onViewCreated binds the views and shows or hides sections by
 * three things: whether the profile is the viewer's own, whether the user is a bot, and
 * current-group settings. It then attaches two presenters that answer through refreshUserView,
 * showRelatedUsers, showPresence and the other view callbacks. Presence is re-requested by a
 * delayed handler post, and the backup-user prompt is re-checked whenever presence or the binder's
 * member list changes. Presenters are detached in onDestroyView and cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import com.belrazo.mepsdk.clientgroup.ClientGroupFragment;
import com.belrazo.mepsdk.clientgroup.InvitationMessageFragment;
import com.belrazo.mepsdk.clientgroup.PresenceView;
import com.belrazo.mepsdk.clientgroup.PresencePresenter;
import com.belrazo.mepsdk.clientgroup.PresencePresenterImpl;
import com.belrazo.mepsdk.contactlist.DefaultTeamProfile;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.helpers.TimeUtils;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.chatmodel.AsyncResult;
import app.feed.model.ActionResult;
import app.feed.CoreManager;
import jwt.JwtRequestBuilder;
import app.meet.ui.MeetFloatingManager;
import app.ooo.ui.PresenceMessage;
import app.ooo.ui.UserBinderAdapter;
import app.resources.ColorIds;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import theme.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserProfileFragment extends BaseFragment2 implements PresenceView, UserProfileContract.UserProfileView, View.OnClickListener, TeamListAdapter.ActionListener {
    static final String TAG = "h";
    /**
     * Argument keys. newInstance always writes the user and the three flags, and writes the binder
     * only when one is given. onCreate reads them back, defaulting the meet and edit flags to
     * false and the change-password flag to true when a key is absent.
     */
    static final String ARGS_USER = "user";
    static final String ARGS_BINDEROBJECT = "BinderObjectVO";
    static final String ARGS_HIDE_MEET = "hide_chat_meet";
    static final String ARGS_HIDE_EDIT = "hide_edit_button";
    static final String ARGS_HIDE_CHANGE_PASSWORD = "hide_change_password";
    private RecyclerView collaboratorRecyclerView;

    /**
     * Related-groups section, filled by showRelatedUsers with at most five groups plus a "more"
     * entry.
     */
    private RecyclerView groupRecyclerView;
    private UserBinderAdapter groupAdapter;
    private TextView moreGroupsText;
    private View moreGroupsButton;
    private TextView groupsSection;
    private TextView emptyGroupsText;

    private MXCoverView coverView;
    private TextView nameText;
    private MXProfileDetailItemView orgItem;
    private TextView phoneText;
    private TextView emailText;

    private TextView chatMeetButton;
    private TextView editButton;
    /**
     * Presence presenter, built in onCreate for the profile user, attached in onViewCreated,
     * detached in onDestroyView and cleaned up in onDestroy; presenceRefreshRunnable calls its
     * subscribePresence again.
     */
    private PresencePresenter meetPresenter;
    /**
     * Profile presenter that decides chat and meet availability, loads related groups and runs
     * chat, meet and quick-link requests; it follows the same attach, detach and cleanup cycle as
     * meetPresenter.
     */
    private DefaultTeamProfile presenter;
    /**
     * Fragment-scoped view model whose invite state and member list are observed from onStart;
     * loadBinder is requested in onCreate only when a binder was passed.
     */
    private BinderInviteViewModel viewModel;
    /**
     * Profile subject, rebuilt from the arguments in onCreate. onViewCreated dereferences it
     * without a check, so the fragment relies on the user argument that newInstance always writes.
     */
    private User2 user;
    private View meetInfoContainer;
    private MXProfileDetailItemView quickLinkItem;
    /**
     * Bound only on the viewer's own profile with change-password not hidden, and null otherwise,
     * hence the null check in refreshUserView. Its tag carries the hasPassword Boolean set in
     * refreshUserView, which openChangePassword reads.
     */
    private MXProfileDetailItemView2 passwordItem;
    /**
     * Bound under the same condition as passwordItem; onPresenceChanged returns early while either
     * of these rows is null.
     */
    private View adminSwitchRow;
    private MXProfileDetailItemView2 dataBackupItem;

    private View presenceRow;
    private MXPresenceTextView presenceView;

    private View presenceDetailContainer;
    private TextView presenceStatusText;
    private TextView presenceDetailText;
    private MXProfileDetailItemView emailItem;
    private View chatMeetRow;
    private View chatMeetDivider;
    /**
     * Optional binder the profile was opened from; null when newInstance received none. It feeds
     * the backup-user checks and the quick-link request.
     */
    private BinderEntity binderObject;
    private View infoDivider;
    private TextView infoSectionTitle;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView addressItem;
    private View chatButtonsContainer;
    private TeamListAdapter collaboratorAdapter;
    /**
     * Last value passed to showPresence, possibly null; kept so a member-list change can re-run
     * updateBackupUser without new presence data.
     */
    private PresenceInteractor.PresenceData presenceInfo;
    private View addUserContainer;
    private MXBackupUserItemView backupUserItem;
    private TextView vendorNameText;
    private FloatingActionButton fab;
    /**
     * Copied from the arguments in onCreate before any view is bound, so onViewCreated and
     * refreshUserView can read them.
     */
    private boolean hideChatMeet;
    private boolean hideEditButton;
    private boolean hideChangePassword;

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment; it
     * carries only presenceRefreshRunnable.
     */
    private final Handler handler = new Handler();
    /**
     * Re-subscribes presence when the delay computed in showPresence elapses. showPresence removes
     * any pending post before scheduling, so at most one is queued, and onDestroy removes it.
     */
    private final Runnable presenceRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            meetPresenter.subscribePresence();
        }
    };
    private ProfileListener listener;

    public interface ProfileListener {
        void onBackClicked();

        void onViewAllClicked();

        void onEditProfile();
    }

    private void dialPhone(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // The secondary name is used as the number. With no app to handle ACTION_DIAL nothing
        // starts, which avoids the ActivityNotFoundException that startActivity would throw.
        intent.setData(Uri.parse("tel:" + MepUiUtil.getSecondaryName(user)));
        if (UiUtils.canResolveIntent(getActivity(), intent)) {
            startActivity(intent);
        }
    }

    private void onFabClicked(View view) {
        if (listener != null) {
            listener.onEditProfile();
        }
    }

    private void openChangePassword(View v) {
        // The tag is the Boolean stored by refreshUserView. Request code 2000 is passed when the
        // user already has a password and 1000 when one must be set, so hasPassword false gives
        // 1000.
        Boolean hasPassword = (Boolean) passwordItem.getTag();
        int requestCode;
        if (hasPassword) {
            requestCode = 2000;
        } else {
            requestCode = 1000;
        }
        Intent intent = ChangePasswordActivity.newIntent(getContext(), requestCode);
        startActivity(intent);
    }

    private void openDataBackup(View v) {
        Navigator.navigateToFullscreenFragment(getActivity(), InvitationMessageFragment.class, null);
    }

    private void onAddBackupUserClicked(View v) {
        // Without a connection or business readiness the click is only logged.
        if (!AndroidUtils.checkConnectionAndBizReady(requireActivity())) {
            Log.w(TAG, "onClick: no internet connection!");
            return;
        }
        // The invite is sent only when isCallAvailable reports the member-count limit as not
        // reached for the binder.
        if (!isCallAvailable(binderObject)) {
            viewModel.inviteBackupUser(user.getUserId());
        }
    }

    private void setChatRowsVisibility(int visibility) {
        chatMeetRow.setVisibility(visibility);
        chatMeetDivider.setVisibility(visibility);
    }

    private void setContactVisibility(int visibility) {
        phoneText.setVisibility(visibility);
        emailText.setVisibility(visibility);
    }

    /**
     * The emitted member list is ignored; the prompt is recomputed from the stored presenceInfo.
     */
    private void refreshBackupUser(List list) {
        updateBackupUser(presenceInfo);
    }

    /**
     * Compares two teams by group name.
     */
    private static int compareByTitle(final UserTeam item1, final UserTeam item2) {
        // String.compareTo orders by UTF-16 code units, so it is case-sensitive: "Zeta" sorts
        // before "alpha".
        return item1.getGroupName().compareTo(item2.getGroupName());
    }

    static UserProfileFragment newInstance(User2 user, BinderEntity binderObject, boolean hideChatMeet,
                                        boolean hideEditButton, boolean hideChangePassword) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle arg = new Bundle();
        // A UserRelation is wrapped as UserRelationVO so that onCreate's instanceof check can
        // restore it as a UserRelation; every other user becomes a UserObjectVO.
        if (user instanceof UserRelation) {
            arg.putParcelable(ARGS_USER, Parcels.wrap(UserRelationVO.from((UserRelation) user)));
        } else {
            arg.putParcelable(ARGS_USER, Parcels.wrap(UserObjectVO.from(user)));
        }
        if (binderObject != null) {
            arg.putParcelable(ARGS_BINDEROBJECT, Parcels.wrap(BinderObjectVO.from(binderObject)));
        }
        arg.putBoolean(ARGS_HIDE_MEET, hideChatMeet);
        arg.putBoolean(ARGS_HIDE_EDIT, hideEditButton);
        arg.putBoolean(ARGS_HIDE_CHANGE_PASSWORD, hideChangePassword);
        fragment.setArguments(arg);
        return fragment;
    }

    private void onChatMeetClicked(AppCompatActivity activity, View view) {
        // While a meeting runs, the button brings the floating meeting back to full screen instead
        // of starting another.
        if (LiveMeetManager.isMeetInProgress()) {
            MeetFloatingManager.getInstance().switchToFullScreen();
        } else {
            // A true return from onCallButtonClicked means the presenter handled the click itself,
            // so no meeting is started here.
            if (presenter != null && presenter.onCallButtonClicked()) {
                return;
            }

            CoreManager.getInstance().getBinderManager().refreshUserBoard();

            // The topic name is the org alias, a plus sign and the first name, so alias A and
            // first name B give A+B, which is then placed into the meet_topic_format string.
            String domain = MyProfileInteractorImpl.getInstance().getOrgAlias();
            String name = domain + "+" + user.getFirstName();
            String title = ApplicationDelegate.getStringWithArgs(StringRes.meet_topic_format, name);
            presenter.startMeet(title);
        }
    }

    private void onMeetStateChanged(AsyncResult result) {
        // Follows the view model's invite-request state. REQUESTING shows progress; COMPLETED
        // hides it, broadcasts action_back_to_chat_stream locally and finishes the host activity;
        // FAILED hides it and shows the alert. Any other state leaves the screen unchanged.
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showProgress();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            hideProgress();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("action_back_to_chat_stream"));
            requireActivity().finish();
        } else if (state == AsyncResult.RequestState.FAILED) {
            hideProgress();
            AndroidUtils.showLogoutAlert(getActivity(), null);
        }
    }

    private boolean isMember(BinderEntity binderObject, User2 contact) {
        // Linear scan by user id; an empty member list yields false.
        for (BoardUser boardUser : binderObject.getMembers()) {
            if (boardUser.getUserId().equals(contact.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private void openChat(View v, UserBinder binder) {
        OpenChat openChat = new OpenChat(getActivity(), null);
        openChat.openChat(binder);
    }

    private void updateBackupUser(PresenceInteractor.PresenceData presence) {
        // The prompt appears only if every condition holds: integration apps enabled, presence
        // present with status 400 and a contact, a shared-channel binder owned by the profile
        // user, the contact not yet a member, and adding users allowed. The && chain stops at the
        // first false, so the binder checks run only after the presence checks pass.
        User2 contact = presence != null ? presence.contact : null;
        boolean isLink = CoreManager.getInstance().getUserManager().getCurrentGroup().isOtherIntegrationAppsEnabled();
        if (isLink && presence != null && presence.status == 400 &&
                contact != null && BinderUtil.isSharedChannel(binderObject) &&
                isOwner(binderObject, user) && !isMember(binderObject, contact) &&
                BinderUtil.canAddUserInChat(binderObject)) {
            addUserContainer.setVisibility(View.VISIBLE);
            vendorNameText.setVisibility(View.VISIBLE);
            backupUserItem.setVisibility(View.VISIBLE);
            // The prompt text embeds the contact's name, and the add button routes to
            // onAddBackupUserClicked.
            String name = ActorNames.getNameOrEmpty(contact);
            vendorNameText.setText(getResources().getString(StringRes.backup_user_prompt, name));
            backupUserItem.setAddButtonOnClickListener(this::onAddBackupUserClicked);
            backupUserItem.bind(contact, false);
        } else {
            // Any failed condition hides all three views, so a later presence or member change can
            // remove a prompt shown earlier.
            addUserContainer.setVisibility(View.GONE);
            backupUserItem.setVisibility(View.GONE);
            vendorNameText.setVisibility(View.GONE);
        }
    }

    private boolean isOwner(BinderEntity binderObject, User2 contact) {
        return binderObject.getOwner().getUserId().equals(contact.getUserId());
    }

    private boolean isCallAvailable(BinderEntity binderObject) {
        // Returns true when UserCapUtil reports the limit reached for the binder's current member
        // count.
        int maxUsers = binderObject.getMembersCount();
        return UserCapUtil.isBoardUsersLimitReached(getContext(), maxUsers);
    }

    private void onEditClicked(View v) {
        // Starts a chat with the profile user through the presenter.
        presenter.startChat();
    }

    private void onQuickLinkClicked(View v) {
        WebApp webApp = new WebApp();
        String linkUrl = CoreManager.getInstance().getUserManager().getCurrentGroup().getOrgConfigCustomizeLink();
        webApp.setUrl(linkUrl);
        // A binder id goes into the request only for a binder that exists and is not local;
        // otherwise the request carries null.
        String binderId = binderObject != null && !binderObject.isLocal() ? binderObject.getEntityId() : null;
        String label = CoreManager.getInstance().getUserManager().getCurrentGroup().getOrgConfigCustomizeLinkLabel();
        String reqJson = JwtRequestBuilder.buildRequestJson(user, binderId, linkUrl, label);
        webApp.setExtraOne(reqJson);
        webApp.setIdentity("JWT");
        // The presenter requests the token; JwtTokenCallback then opens webApp with it, in a
        // browser or in QuickLinkBrowser as the group setting decides.
        presenter.openQuickLink(webApp, new JwtTokenCallback(this, webApp));
    }

    private void sendEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The primary name is used as the address; the intent is started only when some app
        // resolves it.
        intent.setData(Uri.parse("mailto:" + MepUiUtil.getPrimaryName(user)));
        if (UiUtils.canResolveIntent(getActivity(), intent)) {
            startActivity(intent);
        }
    }

    @Override
    public void openChatScreen(String chatId) {
        MepClient.openChat(chatId, 0L, null);
    }

    @Override
    public void showChatError(int errorCode, String message) {
        Log.d(TAG, "showChatCreateError: errorCode={}, message={}", errorCode, message);
        // Error code 100 gets the alternative dialog; every other code gets the default one.
        if (errorCode == 100) {
            AndroidUtils.showSimpleDialogAlt(requireContext());
        } else {
            AndroidUtils.showSimpleDialog(requireContext());
        }
    }

    @Override
    public void refreshUserView(User2 user) {
        // Header: avatar and fallback name. The chat rows are shown only when
        // MepUiUtil.isExternalRestricted is true for the user.
        CoverViews.showMemberAvatarOrSelf(coverView, this.user, false);
        nameText.setText(ActorNames.getFallbackName(this.user));
        int chatRowsVisibility = (MepUiUtil.isExternalRestricted(this.user)) ? View.VISIBLE : View.GONE;
        setChatRowsVisibility(chatRowsVisibility);

        // Bots show neither header line. For others, the first line shows the title and the second
        // the organization name, each hidden when empty.
        if (this.user.isBot()) {
            setContactVisibility(View.GONE);
        } else {
            setContactVisibility(View.VISIBLE);
            String phone = this.user.getTitle();
            phoneText.setText(phone);
            phoneText.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);

            // 显示所属组织
            String orgName = this.user.getOrgName();
            emailText.setText(orgName);
            emailText.setVisibility(TextUtils.isEmpty(orgName) ? View.GONE : View.VISIBLE);
        }

        GroupObject currentGroup = CoreManager.getInstance().getUserManager().getCurrentGroup();

        boolean isCollaborator = CoreManager.getInstance().getSyncManager().isBizMember(this.user);
        UserRelation relation = CoreManager.getInstance().getSyncManager().getMember(this.user.getUserId());
        // Collaborator conversations count as blocked only when the group disables them and the
        // sync manager has no relation for this user id.
        boolean noCollaboratorConversation = currentGroup.isCreateCollaboratorConversationDisabled() && (relation == null);
        Log.d(TAG, "showUserInfo: isCollaborator={}", isCollaborator);
        // The chat and meet buttons are hidden in four cases: the viewer's own profile, bots when
        // hideChatMeet is set, internal bots with blocked collaborator conversations, and disabled
        // users.
        boolean hideButton = this.user.isMyself2() || (hideChatMeet && user.isBot())
                || (user.isInternal() && this.user.isBot() && noCollaboratorConversation)
                || this.user.isDisabled();
        if (hideButton) {
            chatButtonsContainer.setVisibility(View.GONE);
        } else {
            // Otherwise the presenter decides each button; when neither is allowed the container
            // is hidden, so an empty bar never shows.
            boolean shouldShowEditButton = presenter.canChat();
            boolean shouldShowMeetButton = presenter.canStartMeet();
            if (!shouldShowEditButton && !shouldShowMeetButton) {
                chatButtonsContainer.setVisibility(View.GONE);
            } else {
                chatButtonsContainer.setVisibility(View.VISIBLE);
                editButton.setVisibility(shouldShowEditButton ? View.VISIBLE : View.GONE);
                chatMeetButton.setVisibility(shouldShowMeetButton ? View.VISIBLE : View.GONE);
                // always enabled.
                chatMeetButton.setEnabled(true);
                editButton.setEnabled(true);
            }
        }

        // The quick-link row appears only for internal bots in a group with the customized link
        // enabled, subtitled with the group's link label.
        if (this.user.isBot()
                && user.isInternal()
                && currentGroup.isOrgConfigCustomizeLinkEnabled()) {
            meetInfoContainer.setVisibility(View.VISIBLE);
            String linkLabel = currentGroup.getOrgConfigCustomizeLinkLabel();
            quickLinkItem.setSubtitle(linkLabel);
        } else {
            meetInfoContainer.setVisibility(View.GONE);
        }
        // Bots and other users use different MepUiUtil checks; every contact row below also
        // requires this flag.
        boolean isCheckSession = false;
        if (user.isBot()) {
            isCheckSession = MepUiUtil.needsSessionCheck(this.user);
        } else {
            isCheckSession = MepUiUtil.isSessionLimited(this.user);
        }

        String email = MepUiUtil.getPrimaryName(this.user);
        // A row shows only when the check passes and its value is non-empty.
        boolean emailVisible = isCheckSession && !TextUtils.isEmpty(email);
        emailItem.setSubtitle(email);
        emailItem.setVisibility(emailVisible ? View.VISIBLE : View.GONE);


        String phone = MepUiUtil.getSecondaryName(this.user);
        // The phone is formatted first, so emptiness is tested on the formatted text.
        phone = PhoneNumberFormatter.formatPhoneNumber(phone);
        boolean phoneVisible = isCheckSession && !TextUtils.isEmpty(phone);
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(phoneVisible ? View.VISIBLE : View.GONE);

        String address = this.user.getExtensionPhoneNumber();
        boolean addressVisible = isCheckSession && !TextUtils.isEmpty(address);
        addressItem.setSubtitle(address);
        addressItem.setVisibility(addressVisible ? View.VISIBLE : View.GONE);

        String orgId = this.user.getDisplayId();
        // The organization-id row also needs session timeout enabled.
        boolean orgVisible = isCheckSession && MepUiUtil.isSessionTimeoutEnabled() && !TextUtils.isEmpty(orgId);
        orgItem.setSubtitle(orgId);
        orgItem.setVisibility(orgVisible ? View.VISIBLE : View.GONE);

        // The section title and divider follow the rows. With only a non-empty email and the check
        // passing, emailVisible alone is true and both show; with every row hidden, both are
        // hidden.
        boolean isInfoVisible = emailVisible || phoneVisible || addressVisible || orgVisible;
        infoSectionTitle.setVisibility(isInfoVisible ? View.VISIBLE : View.GONE);
        infoDivider.setVisibility(isInfoVisible ? View.VISIBLE : View.GONE);

        // passwordItem exists only on the viewer's own profile; its tag feeds openChangePassword,
        // and the title switches between change and set.
        if (passwordItem != null) {
            passwordItem.setTag(user.hasPassword());
            passwordItem.setTitle(getString(user.hasPassword() ? StringRes.change_password : StringRes.set_password));
        }
    }

    @Override
    public void showRelatedUsers(List<UserBinder> list) {
        // The own profile never shows related groups; onViewCreated also skips loading them in
        // that case.
        if (user.isMyself2()) return;
        // A null or empty list still shows the section header, now with the empty text and no
        // "more" button.
        if (list == null || list.isEmpty()) {
            if (groupsSection != null) {
                groupsSection.setVisibility(View.VISIBLE);
            }
            if (emptyGroupsText != null) {
                emptyGroupsText.setVisibility(View.VISIBLE);
            }
            if (moreGroupsButton != null) {
                moreGroupsButton.setVisibility(View.GONE);
            }
        } else {
            if (groupsSection != null) {
                groupsSection.setVisibility(View.VISIBLE);
            }
            if (emptyGroupsText != null) {
                emptyGroupsText.setVisibility(View.GONE);
            }
            // Only the first five groups are shown, and the "more" text reports the full count:
            // eight groups give five rows and a message built with 8. subList is a view backed by
            // the given list.
            if (list.size() > 5) {
                groupAdapter.setUsers(list.subList(0, 5));
                if (moreGroupsText != null) {
                    String message = ApplicationDelegate.getStringWithArgs(StringRes.more_groups_format, list.size());
                    moreGroupsText.setText(message);
                }
                if (moreGroupsButton != null) {
                    moreGroupsButton.setVisibility(View.VISIBLE);
                }
            } else {
                groupAdapter.setUsers(list);
                if (moreGroupsButton != null) {
                    moreGroupsButton.setVisibility(View.GONE);
                }
            }
            // One full refresh covers both the truncated and the complete case.
            groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showLoading() {
        String message = getString(StringRes.loading);
        ProgressHelper.show(getActivity(), message);
    }

    @Override
    public void onPresenceChanged() {
        // Runs only for the viewer's own profile, once both rows are bound in onViewCreated; both
        // rows follow the group's welcome-message setting.
        if (dataBackupItem == null || adminSwitchRow == null) return;
        if (user == null || !user.isMyself2()) return;
        boolean isWelcomeEnabled = CoreManager.getInstance().getUserManager().getCurrentGroup().isWelcomeMessageEnabled();
        adminSwitchRow.setVisibility(isWelcomeEnabled ? View.VISIBLE : View.GONE);
        dataBackupItem.setVisibility(isWelcomeEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideLoading() {
        UiUtils.showConfirmDialog(getContext());
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData data) {
        Log.d(TAG, "showPresenceInfo(), {}", data == null ? "" : data.toString());
        // Stored before the null check, so a null update clears presenceInfo while leaving the
        // views unchanged.
        presenceInfo = data;
        if (data == null) return;
        boolean enabled = FeatureFlags.isPresenceFeatureEnabled();
        boolean limited = FeatureFlags.isPresenceFeatureLimited();
        int visibility = View.GONE;
        // With the feature enabled and not limited, the row shows. Enabled and limited, it shows
        // only for status 400, so any other status hides it. With the feature disabled it is
        // always hidden.
        if ((enabled && !limited) || (enabled && limited && data.status == 400)) {
            visibility = View.VISIBLE;
        }
        presenceRow.setVisibility(visibility);
        // Accessible presence shows a relative time and schedules the next refresh. Otherwise the
        // custom message is passed only when the status is customized, else null.
        if (data.isAccessible()) {
            String relativeTime = TimeUtils.formatRelativeTime(data.accessedTime);
            presenceView.updateStatus(data.status, relativeTime, data.type);
            // Any pending refresh is removed first so only one is queued; a negative delay from
            // TimeUtils schedules none.
            handler.removeCallbacks(presenceRefreshRunnable);
            long refreshDelay = TimeUtils.getRefreshDelay(data.accessedTime);
            if (refreshDelay >= 0) {
                handler.postDelayed(presenceRefreshRunnable, refreshDelay);
            }
        } else {
            presenceView.updateStatus(data.status, data.customized ? data.message : null, data.type);
        }
        // Status 400 fills the detail container with a time range and a detail title; for any
        // other status, only a customized title can show it.
        if (data.status == 400) {
            presenceDetailContainer.setVisibility(View.VISIBLE);
            String startTime = TimeUtils.formatDateTime(data.startTime);
            String endTime = TimeUtils.formatDateTime(data.endTime);
            String duration = startTime;
            // An endTime of 0 uses the "from" format with the start. A positive endTime whose
            // formatted text differs from the start gives "start - end". Equal formatted texts or
            // a negative endTime leave just the start.
            if (data.endTime == 0) {
                duration = ApplicationDelegate.getStringWithArgs(StringRes.presence_from_format, startTime);
            } else if (data.endTime > 0 && !startTime.equals(endTime)) {
                duration = startTime + " - " + endTime;
            }
            presenceStatusText.setVisibility(View.VISIBLE);
            presenceStatusText.setText(duration);
            // A non-negative index picks a predefined title from PresenceMessage, hiding the line
            // when that title is empty; without an index, the status's own title is used when
            // present.
            if (data.index >= 0) {
                String title = PresenceMessage.getTitle(data.index);
                if (TextUtils.isEmpty(title)) {
                    presenceDetailText.setVisibility(View.GONE);
                } else {
                    presenceDetailText.setText(title);
                    presenceDetailText.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(data.title)) {
                presenceDetailText.setText(data.title);
                presenceDetailText.setVisibility(View.VISIBLE);
            } else {
                presenceDetailText.setVisibility(View.GONE);
            }
        } else if (data.customized && !TextUtils.isEmpty(data.title)) {
            presenceDetailContainer.setVisibility(View.VISIBLE);
            presenceStatusText.setVisibility(View.GONE);
            presenceDetailText.setVisibility(View.VISIBLE);
            presenceDetailText.setText(data.title);
        } else {
            presenceDetailContainer.setVisibility(View.GONE);
        }
        // Re-checked on every non-null update so the backup-user prompt tracks the presence
        // status.
        updateBackupUser(presenceInfo);
    }


    @Override
    public void setCallButtonVisible(boolean visible) {
        // The adapter exists only when the collaborator list was set up in onViewCreated; its
        // editable state follows the call-button visibility.
        if (collaboratorAdapter != null) {
            collaboratorAdapter.setEditable(visible);
        }
    }

    @Override
    public void startExternalCall(String vendorServiceType, UserBinder binder, User2 user) {
        Log.d(TAG, "navigateToVendorInstantMeet: vendorServiceType={}", vendorServiceType);
        Bundle args = new Bundle();
        // Peer and binder are each optional and added only when non-null. Only the Zoom service
        // type navigates; any other is logged and ignored.
        if ((user != null)) {
            UserContactAdapter peer = new UserContactAdapter(user);
            args.putParcelable("call_peer_user", peer);
        }
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }
        if ("SERVICE_ZOOM".equals(vendorServiceType)) {
            Navigator.navigateToZoomInstantMeet(getContext(), args);
        } else {
            Log.w(TAG, "navigateToVendorInstantMeet: {} unsupported!", vendorServiceType);
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void handleEvents(ActionResult event) {
        int code = event.getCode();
        // Event code 236 replaces the collaborator list with the groups carried by the event;
        // other codes are ignored.
        if (code == 236) {
            List<UserTeam> list = new ArrayList<>();
            // A missing key yields an empty string, leaving the list empty so the adapter is
            // cleared.
            String groups = event.getExtras().getString("groups", "");
            if (!TextUtils.isEmpty(groups)) {
                // Gson parses the value as a JSON string array. Each element becomes a UserTeam
                // with only its object id set, so two ids give two teams.
                List<String> array = Arrays.asList(new Gson().fromJson(groups, String[].class));
                for (Object item : array) {
                    String objectId = (String) item;
                    UserTeam userTeam = new UserTeam();
                    userTeam.setObjectId(objectId);
                    list.add(userTeam);
                }
            }
            // Teams are ordered by compareByTitle before the adapter sees them.
            Collections.sort(list, (t1, t2) -> {
                return compareByTitle(t1, t2);
            });
            // The adapter is null unless the collaborator list was set up; the snackbar is shown
            // either way.
            if (collaboratorAdapter != null) {
                collaboratorAdapter.setTeams(list);
                collaboratorAdapter.notifyDataSetChanged();
            }
            SnackbarUtils.makeSnackbarFromResId(getView(), StringRes.groups_updated, 0).show();
        }
    }

    /**
     * 接口回调
     */
    public void setListener(ProfileListener listener) {
        // Every caller null-checks the listener, so leaving it unset only disables back, view-all,
        // edit-profile and relation-removed navigation.
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the "more groups" text is registered with this listener, and it forwards to
        // onViewAllClicked.
        if (viewId == ViewIds.more_groups_text) {
            if (listener != null) {
                listener.onViewAllClicked();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The wrapped type decides the model: UserRelationVO restores a UserRelation, and
            // anything else is treated as UserObjectVO, mirroring newInstance.
            Parcelable parcelable = arguments.getParcelable(ARGS_USER);
            Object o = Parcels.unwrap(parcelable);

            if (o != null) {
                if (o instanceof UserRelationVO) {
                    user = ((UserRelationVO) o).toUserRelation();
                } else {
                    UserObjectVO vo = (UserObjectVO) o;
                    user = vo.toUserObject();
                }
            }

            parcelable = arguments.getParcelable(ARGS_BINDEROBJECT);
            BinderObjectVO binderVO = (BinderObjectVO) Parcels.unwrap(parcelable);
            binderObject = binderVO != null ? binderVO.toBinderObject() : null;

            hideChatMeet = arguments.getBoolean(ARGS_HIDE_MEET, false);
            hideEditButton = arguments.getBoolean(ARGS_HIDE_EDIT, false);
            // Unlike the other two flags, change-password defaults to hidden when the key is
            // absent.
            hideChangePassword = arguments.getBoolean(ARGS_HIDE_CHANGE_PASSWORD, true);
        }
        // Presenters are created here rather than with the view, so they survive view recreation
        // and only detach in onDestroyView.
        meetPresenter = new PresencePresenterImpl(user);
        presenter = new DefaultTeamProfile();
        presenter.initialize(user);

        // The view model is scoped to this fragment; the binder is loaded only when one was
        // passed.
        ViewModelProvider vmp = new ViewModelProvider(this, SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication()));
        viewModel = vmp.get(BinderInviteViewModel.class);
        if (binderObject != null) {
            viewModel.loadBinder(binderObject.getObjectId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_user_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending refresh keeps subscribePresence from running on a cleaned-up
        // presenter; the bus is unregistered only if onViewCreated registered it.
        handler.removeCallbacks(presenceRefreshRunnable);
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
        meetPresenter.cleanup();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views go away here, so the presenters stop reporting to them; onViewCreated attaches
        // them again if the view is recreated.
        meetPresenter.detachView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up button is consumed even with no listener set.
        if (itemId == android.R.id.home) {
            if (listener != null) {
                listener.onBackClicked();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers are registered on the first onStart with this fragment as owner.
        if (!viewModel.getInviteStateLiveData().hasObservers()) {
            // Invite-state changes drive onMeetStateChanged; member-list changes only trigger
            // refreshBackupUser.
            viewModel.getInviteStateLiveData().observe(this, result -> onMeetStateChanged(result));
        }
        if (!viewModel.getAllMembersLiveData().hasObservers()) {
            viewModel.getAllMembersLiveData().observe(this, list -> refreshBackupUser(list));
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // The host is cast to AppCompatActivity. With an action bar present, up navigation and the
        // options menu are enabled so that home clicks reach onOptionsItemSelected.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = root.findViewById(ViewIds.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        collaboratorRecyclerView = root.findViewById(ViewIds.collaborator_list);

        groupRecyclerView = root.findViewById(ViewIds.group_list);
        FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(getContext());
        groupRecyclerView.setLayoutManager(layoutManager);
        // Group rows open the tapped binder's chat through openChat.
        groupAdapter = new UserBinderAdapter((v, binder) -> openChat(v, binder));
        groupRecyclerView.setAdapter(groupAdapter);

        moreGroupsButton = root.findViewById(ViewIds.more_groups_button);
        moreGroupsText = root.findViewById(ViewIds.more_groups_text);
        moreGroupsText.setOnClickListener(this);

        groupsSection = root.findViewById(ViewIds.groups_section);
        emptyGroupsText = root.findViewById(ViewIds.empty_groups_text);

        coverView = root.findViewById(ViewIds.cover_view);
        nameText = root.findViewById(ViewIds.name_text);

        orgItem = root.findViewById(ViewIds.org_item);
        phoneText = root.findViewById(ViewIds.phone_text);
        emailText = root.findViewById(ViewIds.email_text);
        chatButtonsContainer = root.findViewById(ViewIds.chat_buttons_container);
        chatMeetButton = root.findViewById(ViewIds.chat_meet_button);
        chatMeetButton.setOnClickListener(v -> onChatMeetClicked(activity, v));
        chatMeetRow = root.findViewById(ViewIds.chat_meet_row);
        chatMeetDivider = root.findViewById(ViewIds.chat_meet_divider);
        editButton = root.findViewById(ViewIds.edit_button);
        editButton.setOnClickListener(v -> onEditClicked(v));

        presenceView = root.findViewById(ViewIds.presence_view);
        presenceRow = root.findViewById(ViewIds.presence_row);
        // The initial presence row follows only the enabled flag; showPresence later applies the
        // limited check, and the detail container stays hidden until then.
        boolean presenceEnabled = FeatureFlags.isPresenceFeatureEnabled();
        presenceRow.setVisibility(presenceEnabled ? View.VISIBLE : View.GONE);
        presenceDetailContainer = root.findViewById(ViewIds.presence_detail_container);
        presenceDetailContainer.setVisibility(View.GONE);
        presenceStatusText = root.findViewById(ViewIds.presence_status_text);
        presenceDetailText = root.findViewById(ViewIds.presence_detail_text);

        meetInfoContainer = root.findViewById(ViewIds.meet_info_container);
        quickLinkItem = root.findViewById(ViewIds.quick_link_item);
        quickLinkItem.setSubtitleTextColor(ThemeColors.getThemeColor(quickLinkItem, ColorIds.link_text_color));
        quickLinkItem.setOnClickListener(v -> onQuickLinkClicked(v));

        infoSectionTitle = root.findViewById(ViewIds.info_section_title);
        infoDivider = root.findViewById(ViewIds.info_divider);
        emailItem = root.findViewById(ViewIds.email_item);
        emailItem.setSubtitleTextColor(ThemeColors.getThemeColor(emailItem, ColorIds.link_text_color));
        emailItem.setOnClickListener(v -> sendEmail(v));

        phoneItem = root.findViewById(ViewIds.phone_item);
        phoneItem.setIcon(ResourceIdsMain.ic_phone);
        phoneItem.setSubtitleTextColor(ThemeColors.getThemeColor(emailItem, ColorIds.link_text_color));
        phoneItem.setOnClickListener(v -> dialPhone(v));

        addressItem = root.findViewById(ViewIds.address_item);
        addressItem.setIcon(ResourceIdsMain.ic_address);

        fab = root.findViewById(ViewIds.fab);
        // The edit-profile button appears only on the viewer's own profile, unless the argument
        // hides it.
        if (user.isMyself2() && !hideEditButton) {
            fab.show();
            fab.setOnClickListener(v -> onFabClicked(v));
        } else {
            fab.hide();
        }

        // The password section and item are shown. onPresenceChanged runs here, after both of
        // its views are bound, so the welcome-message rows get their initial state.
        if (user.isMyself2() && !hideChangePassword) {
            View passwordSection = root.findViewById(ViewIds.password_section);
            passwordItem = root.findViewById(ViewIds.password_item);
            passwordSection.setVisibility(View.VISIBLE);
            passwordItem.setVisibility(View.VISIBLE);
            passwordItem.setOnClickListener(v -> openChangePassword(v));

            adminSwitchRow = root.findViewById(ViewIds.admin_switch_row);
            dataBackupItem = root.findViewById(ViewIds.data_backup_item);
            onPresenceChanged();
            dataBackupItem.setOnClickListener(v -> openDataBackup(v));
        }

        vendorNameText = root.findViewById(ViewIds.vendor_name_text);
        addUserContainer = root.findViewById(ViewIds.add_user_container);
        backupUserItem = root.findViewById(ViewIds.backup_user_item);
        // The collaborator team list appears only for bots, when integration apps are disabled and
        // client groups are enabled, and only if the user has a team list. EventBus registration
        // is guarded because registering the same subscriber twice throws.
        boolean isLink = CoreManager.getInstance().getUserManager().getCurrentGroup().isOtherIntegrationAppsEnabled();
        if (!isLink && user.isBot() && CoreManager.getInstance().getUserManager().getCurrentGroup().isClientGroupEnabled()) {
            List<UserTeam> userTeamList = user.getClientTeams();
            if (userTeamList != null) {
                if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
                    org.greenrobot.eventbus.EventBus.getDefault().register(this);
                }
                collaboratorRecyclerView.setVisibility(View.VISIBLE);
                root.findViewById(ViewIds.collaborator_header).setVisibility(View.VISIBLE);
                collaboratorRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
                collaboratorAdapter = new TeamListAdapter(this);
                collaboratorAdapter.setTeams(userTeamList);
                collaboratorRecyclerView.setAdapter(collaboratorAdapter);
            }
        } else {
            collaboratorRecyclerView.setVisibility(View.GONE);
            root.findViewById(ViewIds.collaborator_header).setVisibility(View.GONE);
        }
        // Presenters are attached last, after every view field is bound, because their callbacks
        // write into those views.
        meetPresenter.attachView(this);
        presenter.attachView(this);
        // Related groups are requested only for other users' profiles.
        if (!user.isMyself2()) {
            presenter.loadRelatedUsers();
        }
    }

    @Override
    public void onEditGroupsClicked() {
        Bundle args = new Bundle();
        // The profile user is passed as a UserObjectVO to ClientGroupFragment inside a stack
        // activity.
        args.putParcelable("UserObjectVO", Parcels.wrap(UserObjectVO.from(user)));
        UiUtils.startStackActivity(requireContext(), MXStackActivity.class, ClientGroupFragment.class.getName(), args);
    }

    @Override
    public void onMeetCreated(User2 user) {
        Bundle args = new Bundle();
        // The created meeting's peer goes to the audio call screen as call_peer_user.
        UserContactAdapter peer = new UserContactAdapter(user);
        args.putParcelable("call_peer_user", peer);
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void onRelationRemoved() {
        // Leaves the profile through onBackClicked unless the chat and meet controls were hidden
        // by the argument.
        if (listener != null && !hideChatMeet) {
            listener.onBackClicked();
        }
    }

}
