/*
 * Shows and edits the settings of one conversation: a header with cover avatars and title, role,
 * files, notifications, member and pending lists, bots, teams, and leave, archive, duplicate and
 * mute actions. onCreate turns the "user_binder" argument into binder and builds the presenter,
 * the three adapters and an activity-scoped UnreadViewModel. onViewCreated binds every view and
 * calls presenter.attachView(this) as its last step. From then on the MemberListView2 overrides
 * (showSections, showNoMembers, hideLoading and others) are the presenter's way of updating the
 * screen. User actions go to the presenter, to the host through the ConversationActions set with
 * setListener6, or to client-level listeners from MEPClientDelegate when those are registered.
 */
package com.belrazo.mepsdk.workflow;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.bots.WorkspaceBotsFragment;
import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepsdk.chat3.ChatStatusHolder;
import com.belrazo.mepsdk.chat3.ChatViewModelFactory;
import com.belrazo.mepsdk.chat3.ConnectReasonFragment;
import com.belrazo.mepsdk.chat3.UnreadViewModel;
import com.belrazo.mepsdk.model.ChatMemberImpl;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.members.MemberActionListener;
import com.belrazo.mepsdk.members.MembersAdapter;
import com.belrazo.mepsdk.members.MemberActionListener2;
import com.belrazo.mepsdk.members.UserListAdapter;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.timeline.TimelineUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.SoftKeyboardListener;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.util2.WorkspacePermissions;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import listeners.Callback;

import app.livechat.MEPClientDelegate;

import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed.RelationManager;

import dialog.AlertDialogBuilder;

import app.binder.feed.FeedFragment;

import app.flags.FlagManager;

import app.ui.BaseFragment2;

import org.parceler.Parcels;

import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.PluralRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.ApplicationDelegate;

import theme.ThemeColors;

/**
 * Acts as the presenter's view, listens to the app bar's collapse offset, handles clicks on the
 * close and edit-title buttons, and receives the primary and secondary actions of the invitation
 * card driven by ChatStatusHolder.
 */
public class ConversationSettingsFragment extends BaseFragment2 implements MemberListView2, AppBarLayout.OnOffsetChangedListener, View.OnClickListener, ChatStatusHolder.ActionListener {
    private static final String TAG = "ConversationSettingsFragment";
    private View rootView2;
    private TextView titleText, subtitleText;
    private View moreOptionsView;
    private View manageView;
    private SoftKeyboardListener scrollHelper;
    private NestedScrollView scrollView;
    private GestureDetector gestureDetector;
    private UserListAdapter botAdapter;
    private View emptyView;
    private TextView unreadCountView;
    private AppBarLayout appBar;
    /**
     * Resolved from header_color in onCreate; onOffsetChanged reuses its red, green and blue
     * channels with a changing alpha.
     */
    private int accentColor;
    private View toolbarBackground, headerBackground, titleBarOverlay;
    private MXCoverView avatarCover1, avatarCover2, avatarCover3, avatarCover4;
    private AppCompatImageView closeButton;
    private AppCompatImageView editTitleButton;
    private RecyclerView contactsList;
    private TextView membersCountText;
    private RecyclerView membersList;
    private View membersFooterView;
    private View notificationRow;
    private TextView pendingCountText;
    private RecyclerView pendingList;
    private View showAllMembersView;
    private View inviteMembersView;
    private View invitationCard;
    /**
     * Set only from the "user_binder" argument in onCreate; onCreate, onViewCreated and
     * showNoMembers call it without a null check, so the fragment needs that argument to start.
     */
    private UserBinder binder;
    /**
     * A new BinderEntity that holds only binder's id; it is shared by the three adapters and the
     * view model, and is passed to the profile screens as their context.
     */
    private BinderEntity conversation;
    private MemberPresenter presenter;
    private ConstraintLayout botsSection;
    private AppCompatTextView noBotsText;
    private TextView statusText;
    private View infoRow;
    private TextView emptyStateText2;
    private MaterialSwitch notificationSwitch;
    private MembersAdapter membersAdapter;
    private MembersAdapter pendingAdapter;
    /**
     * Global AclManager; its listener is added in onCreate and removed in onDestroy, and it also
     * gates the archive button in hideLoading.
     */
    private AclManager sessionManager;
    private MXCoverView botsCover;
    private ExtendedFloatingActionButton addMemberFab;
    private MaterialButton removeButton;
    private MaterialButton archiveButton;
    private MaterialButton duplicateButton;
    private MaterialButton toggleButton;
    /**
     * Drives the invitation card; a progress of 200 marks a finished request and 0 a reset one, in
     * showBinder and onResendInvitedResult.
     */
    private ChatStatusHolder invitationHelper;
    /**
     * Scoped to the activity through ViewModelProvider(requireActivity()), so other fragments of
     * the same activity get this same instance.
     */
    private UnreadViewModel viewModel;
    private MaterialButton muteButton;
    private View actionsContainer;
    private View archiveInfoView;

    /**
     * Rebinds every row of both member lists, so presence indicators refresh whichever contacts
     * changed; adapters still null are skipped.
     */
    @Override
    public void updatePresence(List<? extends User2> contacts) {
        if (membersAdapter != null) {
            membersAdapter.notifyDataSetChanged();
        }
        if (pendingAdapter != null) {
            pendingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks to the hosting screen; each call site first checks that a listener was set through
     * setListener6, so the fragment also runs without one.
     */
    public interface ConversationActions {
        void onClose();

        void onViewAllMembers(UserBinder binder, List<BoardUser> aclList, boolean permanent);

        void onAddMembers(List<BoardUser> members);

        void onBinderDisabled();

        void onManage(String chatId);

        void onAddRequested();

        void onMemberEdit(BoardUser member);

        void onMemberChat(BoardUser member);
    }

    /**
     * Full member list from the last showSections call; the adapter shows at most five of them,
     * while this whole list goes to onViewAllMembers.
     */
    private final List<BoardUser> members = new ArrayList<>();
    private ConversationActions callback = null;

    /**
     * Scroll position saved when the soft keyboard opens and restored with a smooth scroll when it
     * closes.
     */
    private int savedScrollY = 0;
    private View secondarySectionDivider;

    private View inviteExternalView;
    /**
     * Full pending list from the last showSections call, handed to onViewAllMembers with permanent
     * set to true.
     */
    private final List<BoardUser> otherMembers = new ArrayList<>();

    /**
     * Routes the member adapters' row events: edit goes to the host, remove goes to the
     * presenter's handleMemberClick, invite opens the profile, selection starts the remove flow,
     * and chat goes to the host.
     */
    private final MemberActionListener memberListener = new MemberActionListener() {
        @Override
        public void onMoreClicked(View view) {

        }

        @Override
        public void onEditMember(BoardUser member) {
            ConversationSettingsFragment.this.notifyMemberEdit(member);
        }

        @Override
        public void onRemoveMember(BoardUser member) {
            ConversationSettingsFragment.this.forwardMemberClick(member);
        }

        @Override
        public void onInviteMember(BoardUser member) {
            ConversationSettingsFragment.this.onMemberProfile(member);
        }

        @Override
        public void onMemberSelected(BoardUser member) {
            ConversationSettingsFragment.this.onRemoveMemberRequest(member);
        }

        @Override
        public void onMemberChat(BoardUser member) {
            if (ConversationSettingsFragment.this.callback != null) {
                ConversationSettingsFragment.this.callback.onMemberChat(member);
            }
        }
    };

    /**
     * Listener of the teams list adapter; picking a member respects the workspace cap from
     * UserCapUtil.
     */
    private final MemberActionListener2 memberActionListener = new MemberActionListener2() {
        @Override
        public void onMemberPicked(BoardUser member) {
            // A cap below 1 means no limit; otherwise adding is allowed only while the count is
            // under it. With a cap of 10, a count of 9 adds the member and a count of 10 shows the
            // limit dialog with both numbers.
            long l = UserCapUtil.getBoardUsersMax();
            int i = ConversationSettingsFragment.this.presenter.getMemberCount();
            if ((l < 1L) || (l > i)) {
                ConversationSettingsFragment.this.presenter.addMember(member);
                return;
            }
            new AlertDialogBuilder(ConversationSettingsFragment.this.requireContext())
                    .titleRes(StringRes.alert_title)
                    .messageText(ConversationSettingsFragment.this.getString(StringRes.member_limit_message, i, l))
                    .setPositiveButton(StringRes.ok, null)
                    .display();
        }

        @Override
        public void onMemberToggled(BoardUser member) {
            ConversationSettingsFragment.this.presenter.toggleMember(member);
        }
    };

    private void onMuteClick(View view) {
        toggleMute();
    }

    /**
     * With a presenter binder the check is whether a chat may be started on conversation; without
     * one, whether binder is unlocked. Both remove flows use it to decide whether required members
     * are protected.
     */
    private boolean canEditMembers() {
        return presenter.hasBinder() ? BinderUtil.canInitiateChat(this.conversation) : BinderUtil.isUnlockedBinder(this.binder);
    }

    /**
     * Copies binder into a UserBinderVO and wraps it with Parceler under "user_binder", the same
     * key onCreate reads, so the duplicate screen gets the same conversation data.
     */
    private void openDuplicateConversation() {
        Bundle bundle = new Bundle();

        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        bundle.putParcelable("user_binder", Parcels.wrap(userBinderVO));

        Intent intent = new Intent(getActivity(), DuplicateConversationActivity.class);
        intent.putExtras(bundle);
        this.startActivity(intent);

    }

    /**
     * True only for a non-null personal binder; a null binder counts as not personal.
     */
    private boolean isOwnBinder() {
        return (this.binder != null && this.binder.isPersonal());
    }

    /**
     * Runs on every AclManager change and recomputes the leave and archive buttons through
     * hideLoading.
     */
    private void refreshMembersActions() {
        hideLoading();
    }

    /**
     * Kept in a field so the very same listener object can be removed from sessionManager in
     * onDestroy.
     */
    private final AclManager.ChangeListener conversationListener = this::refreshMembersActions;

    /**
     * Tells the presenter which people are on screen: the rows both adapters now hold, without
     * teams. showSections posts it to membersList, so it runs after that method has refilled the
     * adapters.
     */
    private void updateVisibleMembers() {
        if (this.presenter != null) {
            List<BoardUser> visibleMembers = new ArrayList<>();
            visibleMembers.addAll(this.membersAdapter.getMembers());
            visibleMembers.addAll(this.pendingAdapter.getMembers());
            Iterator<BoardUser> iterator = visibleMembers.listIterator();
            // teams are left out of the visible members
            while (iterator.hasNext()) {
                if (iterator.next().isTeam()) {
                    iterator.remove();
                }
            }

            this.presenter.setVisibleMembers(visibleMembers);
        }

    }

    /**
     * Scene 30 first opens ConnectReasonFragment in a stack activity through sendRequestLauncher,
     * so the request is sent from onSendRequestResult with the reason typed there; every other
     * scene sends the request at once without a reason.
     */
    @Override
    public void onPrimaryAction(View view, int scene) {
        if (scene == 30) {
            UiUtils.launchStackActivity(requireContext(), this.sendRequestLauncher, Navigator.getActivityClass(8), ConnectReasonFragment.class.getName(), null);
        } else {
            sendConnectionRequest(view, null);
        }
    }

    /**
     * When the presenter reports that a callback handles invitations, nothing else runs and the
     * card shows no progress; otherwise progress starts before the presenter sends the invitation.
     */
    @Override
    public void onSecondaryAction(View view) {
        if ((this.presenter != null) && (this.presenter.handledByCallback())) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }
        if (this.invitationHelper != null) {
            this.invitationHelper.startProgress();
        }
        if (this.presenter != null) {
            this.presenter.sendInvitation(view);
        }
    }

    /**
     * Sets the leave and archive buttons: leave follows canLeave, and archive needs canArchive
     * plus, when an AclManager exists, isArchived. With neither allowed both hide; the actions
     * container is then recomputed.
     */
    @Override
    public void hideLoading() {
        boolean archivable = this.presenter.canLeave();
        boolean deletable = this.presenter.canArchive();
        if (this.sessionManager != null) {
            deletable = deletable && this.sessionManager.isArchived();
        }
        if (deletable || archivable) {
            this.removeButton.setVisibility(archivable ? View.VISIBLE : View.GONE);
            this.archiveButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
        } else {
            this.removeButton.setVisibility(View.GONE);
            this.archiveButton.setVisibility(View.GONE);
        }
        updateActionsVisibility();
    }

    /**
     * The duplicate button follows presenter.canDuplicate, and the actions container is recomputed
     * because that button counts toward it.
     */
    @Override
    public void showRefreshing() {
        if (presenter.canDuplicate()) {
            this.duplicateButton.setVisibility(View.VISIBLE);
        } else {
            this.duplicateButton.setVisibility(View.GONE);
        }
        updateActionsVisibility();
    }

    /**
     * A relation marks the invitation card finished (progress 200), no relation resets it (0); the
     * card is then redrawn.
     */
    @Override
    public void showBinder(UserBinder binder, boolean relation) {
        if (this.invitationHelper != null) {
            this.invitationHelper.setProgress((relation) ? 200 : 0);
            this.invitationHelper.updateViews();
        }
    }

    /**
     * muteButton is bound to activate_button, so this hides the activate or deactivate control.
     */
    private void hideSendButton() {
        muteButton.setVisibility(View.GONE);
    }

    /**
     * Sets the role row and its label: in a restricted chat the row shows only when the role may
     * be changed, otherwise it shows unless the role feature flag hides it.
     */
    @Override
    public void hideAddButton() {

        if (this.presenter.isRestricted()) {
            if (this.presenter.canChangeRole()) {
                moreOptionsView.setVisibility(View.VISIBLE);
            } else {
                moreOptionsView.setVisibility(View.GONE);
            }
        } else {
            if (FeatureFlags.isRoleHidden()) {
                moreOptionsView.setVisibility(View.GONE);
            } else {
                moreOptionsView.setVisibility(View.VISIBLE);
            }
        }
        statusText.setText(mapRoleLabel(this.presenter.getRole()));

    }

    /**
     * Null means not yet computed; it is read from the binder once and then reused for the life of
     * this fragment instance.
     */
    private Boolean canAddUser = null;

    /**
     * The add button shows only for a non-personal binder when both the presenter and the binder
     * allow adding, and it is disabled while binder is null or socially suspended.
     */
    private void updateAddMemberView() {
        if (canAddUser == null) {
            canAddUser = BinderUtil.canAddUserInBinderChat(this.binder);
        }
        Log.d(TAG, "updateAddMemberView: mCanAddUserInChat={}", canAddUser);

        if (!isOwnBinder()
                && this.presenter.canAddMembers()
                && canAddUser) {
            this.addMemberFab.setVisibility(View.VISIBLE);
            addMemberFab.setEnabled(this.binder != null && !this.binder.isSocialSuspended());

            // A personal binder gets the invite label and others the add label; when the presenter
            // hides the label the button shrinks to its icon.
            if (this.presenter.showsAddLabel()) {
                this.addMemberFab.setText(this.binder != null && this.binder.isPersonal() ? StringRes.invite_label : StringRes.add_members_label);
                this.addMemberFab.extend();
            } else {
                this.addMemberFab.shrink();
            }
        } else {
            this.addMemberFab.setVisibility(View.GONE);
        }
    }

    /**
     * For an inactive binder the button offers activation and is visible only to the owner; for an
     * active one it is hidden and labeled for deactivation.
     */
    @Override
    public void showBinderInfo(BinderEntity binder) {
        if (binder.isInactive()) {
            if (this.binder != null && this.binder.isOwner()) {
                this.muteButton.setVisibility(View.VISIBLE);
            } else {
                this.muteButton.setVisibility(View.GONE);
            }
            this.muteButton.setText(getString(StringRes.activate));
        } else {
            this.hideSendButton();
            this.muteButton.setText(getString(StringRes.deactivate));
        }
    }

    /**
     * Case-insensitive comparison of display names from ActorNames; used to sort the bots before
     * they go into the cover grid.
     */
    private static int compareMembersByName(BoardUser user1, BoardUser user2) {
        return ActorNames.getName(user1).compareToIgnoreCase(ActorNames.getName(user2));
    }

    /**
     * Turning notifications on while the meeting limit is reached shows an error and flips the
     * switch back; that setChecked(false) fires this listener again with false, so the presenter
     * is told notifications are off.
     */
    private void onNotificationToggled(CompoundButton button, boolean isChecked) {
        if (isChecked && TimelineUtils.isMeetingLimitReached()) {
            TimelineUtils.showErrorDialog(requireContext());
            this.notificationSwitch.setChecked(false);
        } else {
            this.presenter.setNotificationEnabled(isChecked);
        }
    }

    /**
     * Concatenating with "" makes a string, so the CharSequence setText runs instead of the
     * overload that takes an int resource id.
     */
    @Override
    public void showCount(int count) {
        if (this.unreadCountView != null) {
            this.unreadCountView.setText("" + count);
        }
    }

    /**
     * Refreshes the member and pending sections from the presenter; a null acl leaves the screen
     * as it was. Each list shows at most five rows: with eight members and aclCount 8, the first
     * five are shown and the show-all row appears.
     */
    @Override
    public void showSections(List<BoardUser> acl, int aclCount, List<BoardUser> pending, int pendingCount) {
        if (acl == null) {
            return;
        }
        Log.d(TAG, "updateMemberView: ");
        this.members.clear();
        this.members.addAll(acl);
        this.otherMembers.clear();
        if (pending != null) {
            this.otherMembers.addAll(pending);
        }

        // aclCount is both the quantity that picks the plural form and its format argument, so the
        // text can count members that the five-row list does not show.
        this.membersCountText.setText(ApplicationDelegate.getQuantityString(binder.isPersonal() ? PluralRes.members_count_personal : PluralRes.members_count, aclCount, aclCount));
        if (acl.size() > 5) {
            this.membersAdapter.updateMembers(acl.subList(0, 5), aclCount, this.presenter.getRequiredMembers().keySet(), false);
            this.membersAdapter.notifyDataSetChanged();
            this.showAllMembersView.setVisibility(View.VISIBLE);
        } else {
            this.membersAdapter.updateMembers(acl, aclCount, this.presenter.getRequiredMembers().keySet(), false);
            this.membersAdapter.notifyDataSetChanged();
            this.showAllMembersView.setVisibility(View.GONE);
        }

        // Personal binders hide the member count and, further down, the member footer.
        if (isOwnBinder()) {
            this.membersCountText.setVisibility(View.GONE);
        }

        updateAddMemberView();
        // A personal binder or an empty or missing pending list clears the pending adapter and
        // hides its count, divider and view-all link.
        if (isOwnBinder() || pending == null || pending.isEmpty()) {
            this.pendingAdapter.updateMembers(new ArrayList<>(), 0, this.presenter.getRequiredMembers().keySet(), false);
            this.pendingAdapter.notifyDataSetChanged();
            this.pendingCountText.setVisibility(View.GONE);
            this.secondarySectionDivider.setVisibility(View.GONE);
            this.inviteExternalView.setVisibility(View.GONE);
        } else {
            this.pendingCountText.setVisibility(View.VISIBLE);
            this.secondarySectionDivider.setVisibility(View.VISIBLE);
            emptyStateText2.setVisibility(View.GONE);
            this.pendingCountText.setText(ApplicationDelegate.getQuantityString(binder.isPersonal() ? PluralRes.pending_count_personal : PluralRes.pending_count, pendingCount, pendingCount));

            // Same five-row cap as the member list; here the view-all pending link appears only
            // past five.
            if (pending.size() > 5) {
                this.pendingAdapter.updateMembers(pending.subList(0, 5), pendingCount, this.presenter.getRequiredMembers().keySet(), false);
                this.pendingAdapter.notifyDataSetChanged();
                this.inviteExternalView.setVisibility(View.VISIBLE);
            } else {
                this.pendingAdapter.updateMembers(pending, pendingCount, this.presenter.getRequiredMembers().keySet(), false);
                this.pendingAdapter.notifyDataSetChanged();
                this.inviteExternalView.setVisibility(View.GONE);
            }
        }
        emptyStateText2.setVisibility(View.GONE);
        if (isOwnBinder()) {
            this.membersFooterView.setVisibility(View.GONE);
        }

        // The actions container depends on the show-all row and the pending divider set above, so
        // it is recomputed after them.
        updateActionsVisibility();
        this.membersList.post(this::updateVisibleMembers);
    }

    /**
     * Bot section: hidden when the workspace has no bots and this chat has none, and also when the
     * presenter does not support bots. Otherwise it shows the chat's bots sorted by name, or the
     * no-bots text when there are none; the sort reorders the passed list itself.
     */
    @Override
    public void showMemberList(List<BoardUser> members, int count) {
        Log.d(TAG, "updateBotsView: ");
        boolean noWorkspaceBots = CoreManager.getInstance().getUserManager().fetchBots(null).isEmpty();

        if (noWorkspaceBots && members.isEmpty()) {
            this.botsSection.setVisibility(View.GONE);
        } else {
            if (presenter != null && presenter.supportsBots()) {
                this.botsSection.setVisibility(View.VISIBLE);
                if (members != null && !members.isEmpty()) {
                    this.noBotsText.setVisibility(View.GONE);
                    this.botsCover.setVisibility(View.VISIBLE);
                    Collections.sort(members, ConversationSettingsFragment::compareMembersByName);
                    CoverViews.showMemberGrid(this.botsCover, members);
                } else {
                    this.noBotsText.setVisibility(View.VISIBLE);
                    this.botsCover.setVisibility(View.GONE);
                }
            } else {
                this.botsSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * emptyView is the teams section; it shows only when teams exist, and only then is the adapter
     * given the list.
     */
    @Override
    public void showTeams(List<BoardUser> members) {
        if (members.isEmpty()) {
            this.emptyView.setVisibility(View.GONE);
        } else {
            this.emptyView.setVisibility(View.VISIBLE);
            botAdapter.setUsers(members);
            botAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the host's callbacks; passing null turns the host-bound actions off, because every
     * use checks for null first.
     */
    public void setListener6(ConversationActions callback) {
        this.callback = callback;
    }

    /**
     * Menu ids 100, 200 and 300 become roles 0, 10 and 20, the chosen item is checked and sent to
     * the presenter; any other id only goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int role = menuItemToRole(item.getItemId());
        if (role != -1) {
            item.setChecked(true);
            this.presenter.setRole(role);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: binder comes from the arguments before the presenter is initialized with it,
     * and conversation exists before the adapters and the view model that take it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so it spans the whole fragment lifetime, not
        // just the view.
        this.sessionManager = CoreManager.getInstance().getAclManager();
        this.sessionManager.addListener(this.conversationListener);

        // A local broadcast of this action finishes the hosting activity through mBackReceiver; it
        // is unregistered in onDestroy.
        IntentFilter backFilter = new IntentFilter("action_back_to_chat_stream");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBackReceiver, backFilter);

        if (getArguments() != null) {
            Object userBinderVO = Parcels.unwrap(getArguments().getParcelable("user_binder"));
            if (userBinderVO instanceof UserBinderVO) {
                binder = ((UserBinderVO) userBinderVO).toUserBinder();
            }
        }

        presenter = new ConversationSettingsPresenter();
        presenter.initialize(binder);
        accentColor = getResources().getColor(ColorRes.header_color);

        conversation = new BinderEntity();
        conversation.setBinderId(binder.getBinderId());

        botAdapter = new UserListAdapter(requireContext(), conversation, memberActionListener);
        membersAdapter = new MembersAdapter(requireContext(), conversation, false, memberListener);
        pendingAdapter = new MembersAdapter(requireContext(), conversation, true, memberListener);

        // The factory is given the view model for conversation; load() starts fetching right away,
        // before any view exists.
        ChatViewModelFactory factory = new ChatViewModelFactory(UnreadViewModel.getInstance(conversation));
        viewModel = new ViewModelProvider(requireActivity(), factory).get(UnreadViewModel.class);
        viewModel.load();
    }

    /**
     * Only the role row gets a menu; its ids 100, 200 and 300 are the ones menuItemToRole
     * understands.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view == this.moreOptionsView) {
            menu.add(0, 100, 0, StringRes.role_member);
            menu.add(0, 200, 0, StringRes.role_editor);
            menu.add(0, 300, 0, StringRes.role_viewer);
        }

        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_conversation_settings, container, false);
    }

    /**
     * Undoes the onCreate registrations: presenter cleanup, the AclManager listener and the local
     * broadcast receiver.
     */
    @Override
    public void onDestroy() {
        if (this.presenter != null) {
            this.presenter.cleanup();
        }
        if (this.sessionManager != null) {
            this.sessionManager.removeListener(this.conversationListener);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBackReceiver);
        super.onDestroy();
    }

    /**
     * Pairs with onViewCreated: the keyboard listener attached there is detached, and the
     * presenter stops calling into views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        scrollHelper.detach();
        this.presenter.detachView();
    }

    /**
     * Hiding or showing the fragment is passed to the presenter as visibility, as onStart and
     * setUserVisibleHint also do.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.presenter.setVisible(!hidden);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.presenter.setVisible(true);
    }

    /**
     * Both launchers are registered during construction, since the Activity Result API requires
     * registration before the fragment reaches the started state.
     */
    private final ActivityResultLauncher<Intent> resendLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onResendInvitedResult);
    private final ActivityResultLauncher<Intent> sendRequestLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSendRequestResult);

    // closes the hosting activity when returning to the chat stream
    BroadcastReceiver mBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_back_to_chat_stream".equals(intent.getAction())) {
                ConversationSettingsFragment.this.getActivity().finish();
            }
        }
    };
    /**
     * A single tap on the role row opens the role menu: on API 24 and above at the touch point,
     * below that at the default position.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                moreOptionsView.showContextMenu(e.getX(), e.getY());
            } else {
                moreOptionsView.showContextMenu();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };
    /**
     * Feeds every touch on the role row to the gesture detector and consumes it, so the row's own
     * click and long-press handling never runs and taps reach the menu only through
     * gestureListener.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            ConversationSettingsFragment.this.gestureDetector.onTouchEvent(e);
            return true;
        }
    };

    /**
     * Binds every view and its handlers; presenter.attachView comes last, so all fields the view
     * methods use are set before the presenter can call them.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.toolbar);
            toolbar.setTitle(null);
            // The toolbar becomes the support action bar with no title and no up arrow; close is
            // handled by closeButton instead.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        avatarCover1 = view.findViewById(ViewIds.avatar_cover1);
        avatarCover2 = view.findViewById(ViewIds.avatar_cover2);
        avatarCover3 = view.findViewById(ViewIds.avatar_cover3);
        avatarCover4 = view.findViewById(ViewIds.avatar_cover4);

        appBar = view.findViewById(ViewIds.app_bar);
        appBar.addOnOffsetChangedListener(this);

        closeButton = view.findViewById(ViewIds.close_button);
        editTitleButton = view.findViewById(ViewIds.edit_title_button);
        closeButton.setOnClickListener(this);
        editTitleButton.setOnClickListener(this);

        toolbarBackground = view.findViewById(ViewIds.toolbar_background);
        headerBackground = view.findViewById(ViewIds.header_background);
        titleBarOverlay = view.findViewById(ViewIds.title_bar_overlay);

        emptyView = view.findViewById(ViewIds.teams_section);
        contactsList = view.findViewById(ViewIds.teams_list);
        contactsList.setLayoutManager(new FixedLinearLayoutManager(this.getContext()));
        contactsList.setNestedScrollingEnabled(false);
        contactsList.setAdapter(botAdapter);

        titleText = view.findViewById(ViewIds.title_text);
        infoRow = view.findViewById(ViewIds.info_row);
        subtitleText = view.findViewById(ViewIds.subtitle_text);
        moreOptionsView = view.findViewById(ViewIds.role_row);
        // Initial role row state from the feature flag; hideAddButton may change it later.
        moreOptionsView.setVisibility(FeatureFlags.isRoleHidden() ? View.GONE : View.VISIBLE);
        gestureDetector = new GestureDetector(moreOptionsView.getContext(), gestureListener);
        moreOptionsView.setOnTouchListener(touchListener);
        registerForContextMenu(moreOptionsView);
        unreadCountView = view.findViewById(ViewIds.unread_count);

        // The files row shows only when the presenter allows opening files; its click opens the
        // binder's feed.
        boolean isVisible = presenter.canOpenFiles();
        view.findViewById(ViewIds.files_row).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.files_row).setOnClickListener(this::openBinderFiles);

        statusText = view.findViewById(ViewIds.role_text);
        manageView = view.findViewById(ViewIds.manage_row);
        if (this.presenter.canManage()) {
            manageView.setVisibility(View.VISIBLE);
            manageView.setOnClickListener(this::onOwnerAction);
        } else {
            manageView.setVisibility(View.GONE);
        }

        // Bots
        bindBotViews(view);

        notificationSwitch = view.findViewById(ViewIds.notification_switch);
        notificationRow = view.findViewById(ViewIds.notification_row);
        // The notification row shows only if the binder can be managed, and the switch starts as
        // the binder's favorite flag; the listener is attached afterwards, so this first
        // setChecked does not reach the presenter.
        setControls(TimelineUtils.canManageBinder(this.binder), (this.binder != null && this.binder.isFavorite()));
        notificationSwitch.setOnCheckedChangeListener(this::onNotificationToggled);

        membersCountText = view.findViewById(ViewIds.members_count);
        membersFooterView = view.findViewById(ViewIds.members_footer);
        membersList = view.findViewById(ViewIds.members_list);
        membersList.setLayoutManager(new FixedLinearLayoutManager(this.getContext()));
        membersList.setNestedScrollingEnabled(false);
        membersList.setAdapter(membersAdapter);
        pendingCountText = view.findViewById(ViewIds.pending_count);
        pendingList = view.findViewById(ViewIds.pending_list);
        pendingList.setLayoutManager(new FixedLinearLayoutManager(this.getContext()));
        pendingList.setNestedScrollingEnabled(false);
        pendingList.setAdapter(pendingAdapter);

        showAllMembersView = view.findViewById(ViewIds.show_all_members);
        inviteMembersView = view.findViewById(ViewIds.view_all_members);
        inviteMembersView.setOnClickListener(this::onInviteMembers);
        inviteExternalView = view.findViewById(ViewIds.view_all_pending);
        inviteExternalView.setOnClickListener(this::onInviteExternal);
        secondarySectionDivider = view.findViewById(ViewIds.pending_divider);

        // Share-link row; its copy button asks the presenter for the link, which comes back
        // through showTitle.
        rootView2 = view.findViewById(ViewIds.share_link_row);
        view.findViewById(ViewIds.copy_link_button).setOnClickListener(this::onSettingsClick);
        addMemberFab = view.findViewById(ViewIds.add_member_fab);
        addMemberFab.setOnClickListener(this::onAddMember);
        emptyStateText2 = view.findViewById(ViewIds.empty_state_text);

        removeButton = view.findViewById(ViewIds.leave_button);
        removeButton.setOnClickListener(this::onRemoveClick);

        archiveButton = view.findViewById(ViewIds.archive_button);
        archiveButton.setOnClickListener(this::onArchiveButtonClick);

        muteButton = view.findViewById(ViewIds.activate_button);
        // Starts hidden; showBinderInfo decides later whether the activate button appears.
        hideSendButton();
        muteButton.setOnClickListener(this::onMuteClick);

        MaterialButton supportButton = view.findViewById(ViewIds.support_button);
        supportButton.setOnClickListener(this::openSupport);
        // The support button is made visible only when the SHOW_SUPPORT feature is on; otherwise
        // it keeps the layout's visibility.
        if (FlagManager.getInstance().isEnabled(ChatFeature.SHOW_SUPPORT)) {
            supportButton.setVisibility(View.VISIBLE);
        }

        scrollView = view.findViewById(ViewIds.scroll_view);
        // Saves the scroll position when the keyboard opens and scrolls back to it when the
        // keyboard closes.
        scrollHelper = SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.Callback() {
            @Override
            public void onKeyboardHidden(int i) {
                ConversationSettingsFragment.this.scrollView.smoothScrollTo(0, ConversationSettingsFragment.this.savedScrollY);
            }

            @Override
            public void onKeyboardShown(int i) {
                ConversationSettingsFragment.this.savedScrollY = ConversationSettingsFragment.this.scrollView.getScrollY();
            }
        });

        // The invitation card is bound to the view model and the binder's social type but stays
        // hidden until setVisible shows it.
        invitationCard = view.findViewById(ViewIds.invitation_card);
        invitationHelper = new ChatStatusHolder();
        invitationHelper.bind(getActivity(), viewModel, invitationCard, this.binder.getSocialType(), this);
        invitationCard.setVisibility(View.GONE);

        // Hidden until updateActionsVisibility finds at least one visible action button.
        actionsContainer = view.findViewById(ViewIds.actions_container);
        actionsContainer.setVisibility(View.GONE);

        duplicateButton = view.findViewById(ViewIds.duplicate_button);
        duplicateButton.setOnClickListener(this::onDuplicateClick);

        toggleButton = view.findViewById(ViewIds.mute_button);

        archiveInfoView = view.findViewById(ViewIds.mute_info);
        archiveInfoView.setOnClickListener(this::onArchiveClick);

        // Mute controls: the feature flag hides them; an editable or archived binder shows them
        // with the current state; in any other case they keep the layout's visibility.
        if (FeatureFlags.isMuteHidden()) {
            toggleButton.setVisibility(View.GONE);
            archiveInfoView.setVisibility(View.GONE);
        } else if (WorkspacePermissions.isEditable(binder) || binder.isArchive()) {
            toggleButton.setVisibility(View.VISIBLE);
            archiveInfoView.setVisibility(View.VISIBLE);
            setEditable(binder.isArchive());
        }

        this.presenter.attachView(this);

    }

    /**
     * Save handler of the title dialog; the text is trimmed, and a blank result leaves the title
     * unchanged.
     */
    private void onTitleEntered(EditText titleText, DialogInterface dialog, int which) {
        String title = titleText.getText().toString().trim();
        if (!TextUtils.isEmpty(title)) {
            this.presenter.updateTitle(title);
        }
    }

    /**
     * -1 is Activity.RESULT_OK; the "isSuccess" extra marks the invitation card finished (200) or
     * reset (0), and a missing extra counts as false.
     */
    private void onResendInvitedResult(ActivityResult result) {
        Log.d(TAG, "mResendInvitedLauncher result={}", result);
        if (result.getResultCode() == -1) {
            Intent data = result.getData();
            if (data != null && this.invitationHelper != null) {
                this.invitationHelper.setProgress(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                this.invitationHelper.updateViews();
            }
        }
    }

    /**
     * After the reason screen returns OK, the request goes out with its "reason_to_connect" text,
     * or with null when the text is missing or empty; the card's action button is passed as the
     * view.
     */
    private void onSendRequestResult(ActivityResult result) {
        Log.d(TAG, "mSendRequestLauncher result={}", result);
        if (result.getResultCode() == -1) {
            Button actionButton = this.invitationHelper != null ? this.invitationHelper.actionButton : null;
            String reason = result.getData() != null ? result.getData().getStringExtra("reason_to_connect") : null;
            if (!TextUtils.isEmpty(reason)) {
                sendConnectionRequest(actionButton, reason);
            } else {
                sendConnectionRequest(actionButton, null);
            }
        }
    }

    /**
     * Progress starts on the card before the presenter sends the request.
     */
    private void sendConnectionRequest(View view, String reason) {
        if (this.invitationHelper != null) {
            this.invitationHelper.startProgress();
        }
        if (this.presenter != null) {
            this.presenter.sendConnectionRequest(view, reason);
        }
    }

    /**
     * Skipped when the fragment has no activity; the retry button calls the presenter's listener,
     * and cancel just closes.
     */
    @Override
    public void showRetryDialog(int title, DialogInterface.OnClickListener listener) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialogBuilder(activity).setTitle(title)
                .setMessage(StringRes.retry_message)
                .setPositiveButton(StringRes.retry, listener)
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        presenter.setVisible(isVisibleToUser);
    }

    /**
     * Code 100 shows a success snackbar, 110 a failure dialog, 200 a completed snackbar; other
     * codes show nothing.
     */
    @Override
    public void showMessage(int code) {
        if (code == 100) {
            Snackbar.make(emptyView, StringRes.action_succeeded, Snackbar.LENGTH_SHORT).show();
        } else if (code == 110) {
            new AlertDialogBuilder(requireContext())
                    .titleRes(StringRes.alert_title)
                    .messageRes(StringRes.action_failed)
                    .setPositiveButton(StringRes.ok, null)
                    .display();
        } else if (code == 200) {
            Snackbar.make(emptyView, StringRes.action_completed, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * After the archive state changes, the mute toggle's label and a snackbar follow
     * binder.isArchive().
     */
    @Override
    public void clearList() {
        if (binder != null) {
            toggleButton.setText(binder.isArchive() ? StringRes.unmute : StringRes.mute);
            SnackbarUtils.showSnackbarFromResId(getView(),
                    this.binder.isArchive() ? StringRes.muted_message
                            : StringRes.unmuted_message,
                    0);
        }
    }

    /**
     * The card shows only when visible is true and the presenter allows it; a null presenter
     * counts as allowing. Redrawing happens only when made visible.
     */
    @Override
    public void setVisible(boolean visible) {
        if (this.invitationCard != null) {
            boolean canVisible = presenter == null || presenter.canShowRelationCard();
            Log.i(TAG, "onUserRelationPending: canShow={}", canVisible);
            this.invitationCard.setVisibility(!visible || !canVisible ? View.GONE : View.VISIBLE);
        }
        if (visible && this.invitationHelper != null) {
            this.invitationHelper.updateViews();
        }
    }

    /**
     * Opens InviteFragment in a stack activity with the binder under "UserBinderVO"; its result
     * comes back to onResendInvitedResult through resendLauncher.
     */
    @Override
    public void showAnchor(View anchorView) {
        Bundle bundle = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(this.binder);
        bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        UiUtils.launchStackActivity(getActivity(), this.resendLauncher, MXStackActivity.class, InviteFragment.class.getName(), bundle);
    }

    @Override
    public void showAddButton() {
        ConversationActions liteCallback = this.callback;
        if (liteCallback != null) {
            liteCallback.onAddRequested();
        }
    }

    @Override
    public void showOwnerCap() {
        UiUtils.showShortToast(getContext(), StringRes.owner_cap_reached);
    }

    /**
     * Fades the toolbar tint in as the app bar collapses. For example, with totalRange 200 and
     * offset 100, scrollRatio is 0.5 and alpha is 127. The header tint uses (totalRange - offset)
     * * 2 as its alpha, floored at 0 and capped at 255, so offset 150 gives 100. The title
     * overlay stays invisible until offset is past half the range, which is 100 here.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int offset = Math.abs(verticalOffset);
        int totalRange = appBarLayout.getTotalScrollRange();
        float scrollRatio = (float) offset / (float) totalRange;
        int alpha = (int) (scrollRatio * 255);

        Log.v(TAG, "scroll={}, alpha={}", scrollRatio, alpha);
        int composite = Color.argb(alpha,
                Color.red(accentColor),
                Color.green(accentColor),
                Color.blue(accentColor));

        int composite2 = Color.argb(Math.min(Math.max(totalRange - offset, 0) * 2, 255),
                Color.red(accentColor),
                Color.green(accentColor),
                Color.blue(accentColor));

        if (offset <= totalRange / 2) {
            titleBarOverlay.setVisibility(View.INVISIBLE);
        } else {
            titleBarOverlay.setVisibility(View.VISIBLE);
            headerBackground.setBackgroundColor(composite2);
        }
        toolbarBackground.setBackgroundColor(composite);
    }

    /**
     * Teams open the team profile; bots and deleted users open nothing; users need the
     * SHOW_PROFILE feature. In an external binder, internal users open nothing.
     */
    private void onMemberProfile(BoardUser boardUser) {
        if (boardUser.isTeam()) {
            startActivity(TeamProfileDetailsActivity.newBinderIntent(getActivity(), boardUser.getTeam(), this.conversation, true));
        } else if (!boardUser.isBot() && !boardUser.isDeleted()) {
            if (!FlagManager.getInstance().isEnabled(ChatFeature.SHOW_PROFILE)) return;
            if (this.binder == null || !this.binder.isExternal() || !boardUser.isInternalUser()) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                } else {
                    startActivity(ProfileDetailsActivity.createBinderObjectIntent(activity, boardUser, this.conversation, true, true));
                }
            }
        }
    }

    /**
     * Builds the share text from the current user's display name, the title and id, copies it to
     * the clipboard as plain text and confirms with a snackbar on the share row.
     */
    @Override
    public void showTitle(String id) {
        String title = getString(StringRes.share_link_text,
                ActorNames.getDisplayNameOfEntity(MyProfileInteractorImpl.getInstance().getCurrentUser()),
                presenter.getTitle(),
                id
        );
        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Moxo", title));
        SnackbarUtils.showSnackbarFromResId(rootView2, StringRes.link_copied, 0);
    }

    @Override
    public void setLoading(boolean loading) {
        if (viewModel != null) {
            viewModel.setLoading(loading);
        }
    }

    /**
     * Handler of the archive question's OK button; it only closes the dialog.
     */
    private static void noOp(DialogInterface dialogInterface, int i) {
    }

    /**
     * Inverse of menuItemToRole for the label: 10 is editor, 20 is viewer, and 0 or any other
     * value is member.
     */
    private int mapRoleLabel(int role) {
        switch (role) {
            case 10:
                return StringRes.role_editor;
            case 20:
                return StringRes.role_viewer;
            default:
                return StringRes.role_member;
        }
    }

    /**
     * Returns -1 for ids that are not role items, which onContextItemSelected treats as no change.
     */
    private static int menuItemToRole(int itemId) {
        if (itemId == 100) {
            return 0;
        }
        if (itemId == 200) {
            return 10;
        }
        if (itemId == 300) {
            return 20;
        }
        return -1;
    }

    /**
     * With a socially suspended binder the host is told the binder is disabled; otherwise it is
     * asked to open management for the presenter's chat id. Nothing happens without a host
     * callback.
     */
    private void onOwnerAction(View view) {
        if (this.callback != null) {
            if ((this.binder != null) && this.binder.isSocialSuspended()) {
                this.callback.onBinderDisabled();
            } else {
                this.callback.onManage(this.presenter.getChatId());
            }
        }
    }

    private void openSupport(View view) {
        SupportActivity.startWithTipOff(getActivity(), true);
    }

    private void onDuplicateClick(View view) {
        openDuplicateConversation();
    }

    private void onSettingsClick(View view) {
        this.presenter.copyShareLink();
    }

    private void onArchiveClick(View view) {
        showArchiveQuestion();
    }

    /**
     * A client-level add listener, when registered, takes precedence and gets the binder id;
     * otherwise the host receives the presenter's member list.
     */
    private void onAddMember(View view) {
        Callback<String> callback = ((MEPClientDelegate) MepClient.getClient()).getAddChatMemberListener();
        if (callback != null && binder != null) {
            Log.i(TAG, "callback to third-party for adding chat member");
            callback.call(null, binder.getBinderId());
        } else {
            if (this.callback != null) {
                this.callback.onAddMembers(this.presenter.getMembers());
            }
        }
    }

    /**
     * Passes the whole member list, not just the five shown rows.
     */
    private void onInviteMembers(View view) {
        if (this.callback != null) {
            this.callback.onViewAllMembers(binder, members, false);
        }
    }

    private void onInviteExternal(View view) {
        if (this.callback != null) {
            this.callback.onViewAllMembers(binder, otherMembers, true);
        }
    }

    /**
     * Opens WorkspaceBotsFragment in a stack activity, giving it the binder id under
     * "key_binder_id".
     */
    private void openWorkspaceBots(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("key_binder_id", binder.getBinderId());

        UiUtils.startStackActivityWithArg(getActivity(),
                Navigator.getActivityClass(8),
                WorkspaceBotsFragment.class.getName(),
                bundle,
                "WorkspaceBotsFragment");

    }

    /**
     * Opens the binder's feed and passes on whether this screen was opened from the timeline,
     * defaulting to false when the argument is absent.
     */
    private void openBinderFiles(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("binderId", binder.getBinderId());
        if (getArguments() != null) {
            bundle.putBoolean("extra_arg_is_from_timeline",
                    getArguments().getBoolean("extra_arg_is_from_timeline", false));
        }

        UiUtils.startStackActivityWithArg(getActivity(),
                Navigator.getActivityClass(8),
                FeedFragment.class.getName(),
                bundle,
                FeedFragment.class.getSimpleName());
    }

    /**
     * Only the close and edit-title buttons are registered with this listener; close goes to the
     * host.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.close_button) {
            ConversationActions liteCallback = this.callback;
            if (liteCallback != null) {
                liteCallback.onClose();
            }

        } else if (id == ViewIds.edit_title_button) {
            showEditTitleDialog();
        }
    }

    /**
     * The dialog starts with the current title selected; save goes to onTitleEntered and cancel
     * hides the soft keyboard.
     */
    private void showEditTitleDialog() {
        View content = getLayoutInflater().inflate(LayoutRes.dialog_edit_title, null);
        final EditText titleText = content.findViewById(ViewIds.title_input);
        TextInputLayout titleLayout = content.findViewById(ViewIds.title_input_layout);
        titleLayout.setHint(ApplicationDelegate.getString(StringRes.title_hint));
        titleText.setText(this.presenter.getTitle());
        titleText.selectAll();
        new AlertDialogBuilder(requireContext())
                .setTitle(MXKtxKt.capitalizeSentence(getString(StringRes.edit_title)))
                .setView(content)
                .setPositiveButton(StringRes.save, (dialogInterface, i) -> this.onTitleEntered(titleText, dialogInterface, i))
                .setNegativeButton(StringRes.cancel, (dialogInterface, i) -> this.focusTextInput(titleText, dialogInterface, i))
                .display();
    }

    private void focusTextInput(EditText titleText, DialogInterface dialog, int which) {
        AndroidUtils.hideSoftKeyboard2(this.requireActivity(), titleText);
    }

    private void onArchiveButtonClick(View view) {
        showArchiveConfirm();
    }

    /**
     * Leave button: when members are editable and the current user is among the presenter's
     * required members, leaving is blocked with a dialog; otherwise a confirmation appears.
     */
    private void onRemoveClick(View view) {
        BoardUser boardMember = this.conversation.getMyself();
        if (canEditMembers() && boardMember != null && this.presenter.getRequiredMembers().containsKey(boardMember.getDisplayTargetId())) {
            showRemoveBlocked();
        } else {
            showLeaveConfirm();
        }
    }

    private void showArchiveQuestion() {
        Log.d(TAG, "showArchiveQuestionAlert: ");
        String msg = getString(StringRes.archive_question_message);
        new AlertDialogBuilder(requireContext())
                .titleRes(StringRes.archive_question_title)
                .messageText(msg)
                .setPositiveButton(StringRes.ok, (dialog, which) -> noOp(dialog, which))
                .display();
    }

    private void showArchiveConfirm() {
        // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; the whole label is tinted with the theme's
        // error color, falling back to 0.
        SpannableString description = new SpannableString(getString(StringRes.archive_action));
        description.setSpan(
                new ForegroundColorSpan(ThemeColors.getColor(requireContext(), ColorIds.error_color, 0)),
                0, description.length(), 33);
        new AlertDialogBuilder(requireContext())
                .titleRes(StringRes.archive_title)
                .messageRes(StringRes.archive_message)
                .setPositiveButton(description, (dialog, which) -> onArchiveConfirmed(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .display();
    }

    private void showLeaveConfirm() {
        SpannableString description = new SpannableString(getString(StringRes.leave_action));
        description.setSpan(
                new ForegroundColorSpan(ThemeColors.getColor(requireContext(), ColorIds.error_color, 0)),
                0, description.length(), 33);
        new AlertDialogBuilder(requireContext())
                .titleRes(StringRes.leave_title)
                .messageRes(StringRes.leave_message)
                .setPositiveButton(description, (dialog, which) -> onLeaveConfirmed(dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .display();
    }

    private void showRemoveBlocked() {
        new AlertDialogBuilder(requireContext())
                .titleRes(StringRes.cannot_leave_title)
                .messageRes(StringRes.cannot_leave_message)
                .setPositiveButton(StringRes.ok, null)
                .display();
    }

    /**
     * Flips the binder's active state through the presenter: inactive becomes active and active
     * becomes inactive.
     */
    private void toggleMute() {
        if (this.presenter != null) {
            if (this.presenter.getBinder().isInactive()) {
                this.presenter.setActive(true);
            } else {
                this.presenter.setActive(false);
            }
        }
    }

    /**
     * mute is the current state, and the dialog offers its opposite; which permission check
     * decides whether the all-members option appears depends on that state.
     */
    private void showMuteDialog(boolean mute, View view) {
        Context context = requireContext();
        boolean canChange = mute ? WorkspacePermissions.canFillFields(this.binder) : WorkspacePermissions.canShowSignAction(this.binder);
        // Only-me archives or unarchives for this user; all-members is offered when the user may
        // change it for everyone.
        AlertDialogBuilder builder = new AlertDialogBuilder(context)
                .setTitle(mute ? StringRes.unmute : StringRes.mute)
                .setPositiveButton(StringRes.only_me_option_title, (dialog, which) -> onMuteConfirmed(mute, dialog, which))
                .setNegativeButton(StringRes.cancel, null);
        if (canChange) {
            builder.setNeutralButton(StringRes.all_members_option_title, (dialog, which) -> onUnmuteConfirmed(mute, dialog, which));
        }
        builder.show();
    }

    private void onArchiveConfirmed(DialogInterface dialogInterface, int i) {
        presenter.archive();
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        presenter.leave();
    }

    /**
     * Only-me choice: the new state is the opposite of mute, applied for this user alone (false).
     */
    private void onMuteConfirmed(boolean mute, DialogInterface dialog, int which) {
        presenter.setMuted(!mute, false);
    }

    /**
     * All-members choice: same new state, applied for everyone (true).
     */
    private void onUnmuteConfirmed(boolean mute, DialogInterface dialog, int which) {
        presenter.setMuted(!mute, true);
    }

    private void notifyMemberEdit(BoardUser boardUser) {
        ConversationActions liteCallback = this.callback;
        if (liteCallback != null) {
            liteCallback.onMemberEdit(boardUser);
        }
    }

    private void forwardMemberClick(BoardUser boardUser) {
        this.presenter.handleMemberClick(boardUser);
    }

    /**
     * A socially suspended binder only tells the host, when one is set; a null member is ignored.
     * A client-level remove listener takes precedence; otherwise required members are protected
     * when editable, and anyone else is removed after confirmation.
     */
    private void onRemoveMemberRequest(BoardUser reason) {
        if ((this.callback != null) && (this.binder != null) && this.binder.isSocialSuspended()) {
            this.callback.onBinderDisabled();
            return;
        }
        if (reason == null) {
            return;
        }
        Callback<ChatMember> callback3 = ((MEPClientDelegate) MepClient.getClient()).getRemoveChatMemberListener();
        if (callback3 != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            callback3.call(null, new ChatMemberImpl(reason));
        } else if (canEditMembers()
                && this.presenter.getRequiredMembers().containsKey(reason.getDisplayTargetId())) {
            showCannotRemove();
        } else {
            new AlertDialogBuilder(requireContext())
                    .messageText(getString(StringRes.remove_member_confirm, ActorNames.getName(reason)))
                    .setPositiveButton(StringRes.remove, (dialog, which) -> onRemoveMemberConfirmed(reason, dialog, which))
                    .setNegativeButton(StringRes.not_now, null)
                    .display();
        }
    }

    private void onRemoveMemberConfirmed(BoardUser reason, DialogInterface dialog, int which) {
        this.presenter.removeMember(reason);
    }

    private void showCannotRemove() {
        new AlertDialogBuilder(requireContext())
                .titleRes(StringRes.cannot_remove_title)
                .messageRes(StringRes.cannot_remove_message)
                .setPositiveButton(StringRes.ok, null)
                .display();
    }

    /**
     * Fills the header. The edit-title button needs a writable, unlocked binder with title editing
     * allowed by the presenter and the feature flag, and must not be personal.
     */
    @Override
    public void showNoMembers() {
        Log.d(TAG, "updateAbstractView: ");
        boolean showInvite = !this.presenter.isReadOnly()
                && !this.presenter.isLocked()
                && !this.binder.getEntity().isLocked()
                && this.presenter.canEditTitle()
                && FeatureFlags.isTitleEditEnabled()
                && !isOwnBinder();

        this.editTitleButton.setVisibility(showInvite ? View.VISIBLE : View.GONE);
        this.titleText.setText(this.presenter.getTitle());

        // Binders with a cover, shared binders and relations use covers 2 and 4; others use covers
        // 1 and 3. Each cover gets a new BinderEntity holding only the binder id.
        if (this.binder.hasCover()
                || BinderUtil.isSharedBinder(this.binder)
                || RelationManager.isRelation(this.binder)) {
            this.avatarCover2.setVisibility(View.VISIBLE);
            this.avatarCover4.setVisibility(View.VISIBLE);
            BinderEntity binder = new BinderEntity();
            binder.setBinderId(this.binder.getBinderId());
            CoverViews.showConversationCover(this.avatarCover2, binder);
            CoverViews.showConversationCover(this.avatarCover4, binder);

            this.avatarCover1.setVisibility(View.GONE);
            this.avatarCover3.setVisibility(View.GONE);
        } else {
            this.avatarCover1.setVisibility(View.VISIBLE);
            this.avatarCover3.setVisibility(View.VISIBLE);
            BinderEntity binder = new BinderEntity();
            binder.setBinderId(this.binder.getBinderId());
            CoverViews.showConversationCover(this.avatarCover1, binder);
            CoverViews.showConversationCover(this.avatarCover3, binder);
            this.avatarCover2.setVisibility(View.GONE);
            this.avatarCover4.setVisibility(View.GONE);
        }

        // The info row shows only for external, non-personal binders.
        infoRow.setVisibility((binder.isExternal() && !binder.isPersonal()) ?
                View.VISIBLE : View.GONE);
        this.subtitleText.setVisibility(this.presenter.isRestricted() ? View.GONE : View.VISIBLE);

        // External and internal binders get a fixed description; a personal one uses the
        // conversation's own description with the subtitle width set to 0.
        String conversationDesc = getString(binder.isExternal() ? StringRes.external_conversation_desc : StringRes.internal_conversation_desc);
        if (binder.isPersonal()) {
            ViewGroup.LayoutParams layoutParams = this.subtitleText.getLayoutParams();
            layoutParams.width = 0;
            this.subtitleText.setLayoutParams(layoutParams);
            conversationDesc = this.conversation.getDescription();
        }
        this.subtitleText.setText(conversationDesc);
        // This overrides the restricted check above: any non-empty description makes the subtitle
        // visible, and an empty one hides it.
        if (!TextUtils.isEmpty(conversationDesc)) {
            this.subtitleText.setVisibility(View.VISIBLE);
        } else {
            this.subtitleText.setVisibility(View.GONE);
        }

        updateAddMemberView();
    }

    /**
     * editable is the archived state; the listener is rebound with the current value, so the next
     * dialog offers the right direction.
     */
    @Override
    public void setEditable(boolean editable) {
        toggleButton.setIcon(getResources().getDrawable(editable ?
                ResourceIdsMain.ic_unmute
                : ResourceIdsMain.ic_mute));
        toggleButton.setText(editable ? StringRes.unmute : StringRes.mute);
        toggleButton.setEnabled(true);
        toggleButton.setOnClickListener(view -> this.showMuteDialog(editable, view));
    }

    /**
     * The row's visibility and the switch's state are set independently; a hidden row can still
     * hold a checked switch.
     */
    @Override
    public void setControls(boolean notificationVisible, boolean notificationEnabled) {
        this.notificationRow.setVisibility(notificationVisible ? View.VISIBLE : View.GONE);
        this.notificationSwitch.setChecked(notificationEnabled);
    }

    /**
     * A null view counts as not visible; only the view's own flag is read, not whether its parents
     * are shown.
     */
    private boolean isViewVisible(View view) {
        if (view == null) {
            return false;
        }
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * The container shows when any of the duplicate, leave or archive buttons shows, except when
     * the show-all row is visible without the pending divider. For example, with leave visible,
     * show-all visible and divider gone, the container is hidden.
     */
    private void updateActionsVisibility() {
        if (this.actionsContainer == null) {
            return;
        }

        boolean hasActions = isViewVisible(this.duplicateButton)
                || isViewVisible(this.removeButton)
                || isViewVisible(this.archiveButton);

        if (isViewVisible(showAllMembersView) && !isViewVisible(secondarySectionDivider)) {
            hasActions = false;
        }

        this.actionsContainer.setVisibility(hasActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Tapping the bot section opens the workspace bots screen; the no-bots text and cover are
     * toggled later in showMemberList.
     */
    private void bindBotViews(View fragmentView) {
        botsSection = fragmentView.findViewById(ViewIds.bots_section);
        botsSection.setOnClickListener(v -> {
            this.openWorkspaceBots(v);
        });
        noBotsText = fragmentView.findViewById(ViewIds.no_bots_text);
        botsCover = fragmentView.findViewById(ViewIds.bots_cover);
    }

    /**
     * Error code 100 shows the limit dialog; any other code shows a generic error. The message
     * text is only logged.
     */
    @Override
    public void showErrorCode(int errorCode, String message) {
        Log.d(TAG, "showActivateError: errorCode={}, message={}", errorCode, message);

        if (errorCode == 100) {
            new AlertDialogBuilder(requireContext()).setTitle(StringRes.alert_title)
                    .setMessage(StringRes.limit_error_message)
                    .setPositiveButton(StringRes.ok, null)
                    .show();
        } else {
            new AlertDialogBuilder(requireContext()).setTitle(StringRes.error_title)
                    .setMessage(StringRes.error_message)
                    .setPositiveButton(StringRes.ok, null)
                    .show();
        }
    }

    /**
     * The share-link row shows only when the presenter allows sharing a link.
     */
    @Override
    public void showEmptyState() {
        rootView2.setVisibility(this.presenter.canShareLink() ? View.VISIBLE : View.GONE);
    }
}
