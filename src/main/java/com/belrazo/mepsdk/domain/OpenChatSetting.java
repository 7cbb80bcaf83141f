/*
 * Opens a chat's settings screen and handles inviting and reassigning its members. OpenChatSetting
 * copies the given UserBinder into a parcelled UserBinderVO and starts ChatSettingActivity. That
 * activity stacks fragments in one container, with conversation settings at the root and the
 * member list, contact picker, member detail and email screens pushed on top. A back-stack
 * listener shows only the topmost tracked fragment and finishes the activity when none remain.
 * Picked contacts go from onSelected through submitInvites, buildInvitees and sendInvites; on
 * success the picker is popped. Removing a member starts a reassign activity whose result reaches
 * ReassignTargetCallback, which reads this activity's selectedMember and chatDetails.
 */
package com.belrazo.mepsdk.domain;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.AnimRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util2.StringUtils;

import chat2.ChatTask;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.workflow.AddMembersFragment;
import com.belrazo.mepsdk.workflow.ConversationSettingsFragment;
import com.belrazo.mepsdk.workflow.ConversationSettingsFragment2;
import com.belrazo.mepsdk.workflow.EmailContactFragment;
import com.belrazo.mepsdk.workflow.MemberInviteFragment;
import com.belrazo.mepsdk.workflow.MemberSelectionListener;
import com.belrazo.util.Log;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import org.parceler.Parcels;

import util.StringUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * As a ChatTask, execute only builds the intent and starts the activity.
 */
public class OpenChatSetting extends ChatTask<UserBinder, MeetCallback<Void>> {
    private Context context;
    /**
     * Passed to the intent as "extra_is_from_timeline" and from there to the fragment argument
     * "extra_arg_is_from_timeline".
     */
    private boolean isFromTimeline;
    public OpenChatSetting(Context context, MeetCallback<Void> listener, boolean isFromTimeline) {
        super(listener);
        this.context = context;
        this.isFromTimeline = isFromTimeline;
    }

    @Override
    public void execute(UserBinder chat) {
        Intent chatIntent = ChatSettingActivity.createIntent(context, chat, isFromTimeline);
        context.startActivity(chatIntent);
    }

    public static class ChatSettingActivity extends BaseActivity
            implements MemberSelectionListener.SelectionCallback {

        private static final String chatFragmentTag =
                ConversationSettingsFragment.class.getSimpleName();

        private static final String emailFragmentTag =
                EmailContactFragment.class.getSimpleName();
        private static final String membersFragmentTag =
                ConversationSettingsFragment2.class.getSimpleName();
        private static final String contactFragmentTag =
                AddMembersFragment.class.getSimpleName();

        private static final String memberDetailFragmentTag =
                MemberInviteFragment.class.getSimpleName();

        /**
         * Holds the most recent contact picker; showContactList is the only place that sets it.
         */
        private MemberSelectionListener presenter;

        private ConversationSettingsFragment chatFragment;

        private UserBinder binder;
        /**
         * Package-visible so ReassignTargetCallback can read it; onCreate fills in only the object
         * id, taken from the binder's board id, and leaves it null when no binder arrived.
         */
        BinderEntity chatDetails;
        /**
         * Created lazily by submitInvites and cleared in onDestroy; sendInvites does nothing while
         * it is null.
         */
        private BinderInteractor inviteInteractor;
        /**
         * The member being reassigned. launchReassign sets it, ReassignTargetCallback reads it,
         * and ReassignResultCallback clears it after a successful reassign.
         */
        BoardUser selectedMember;
        /**
         * Registered as a field initializer because the Activity Result API requires registration
         * before the activity reaches STARTED.
         */
        private final ActivityResultLauncher<Intent> reassignLauncher =
                registerForActivityResult(new StartActivityForResult(),
                        this::onReassignResult);

        /**
         * Success pops back through onInviteSucceeded, unless the owner-capability check reports a
         * delegate; then only a toast is shown and the screen stays.
         */
        private void sendInvites(InviteesVO invitees) {
            if (inviteInteractor != null) {
                inviteInteractor.resendInvite(invitees, 200, null, false, false, new Callback<Void>() {

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e("ChatSettingActivity", "onError(), errorCode={}, message={}", errorCode, message);
                        // Error code 120 gets UserCapUtil's error dialog as well; every error is
                        // logged again by logInviteFailure.
                        if (errorCode == 120) {
                            UserCapUtil.showErrorDialog(ChatSettingActivity.this);
                        }
                        logInviteFailure(errorCode, message);
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("ChatSettingActivity", "inviteMembers onCompleted");
                        // The owner-capability lookup runs only for chats that BinderUtil reports
                        // as not restricted and only while the interactor still exists; otherwise
                        // it counts as an immediate success.
                        if (inviteInteractor != null && BinderUtil.isNotRestricted(chatDetails)) {
                            inviteInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                                @Override
                                public void onError3(int errorCode, String message) {
                                    onInviteSucceeded();
                                }

                                @Override
                                public void onSuccess(Map<String, Object> result) {
                                    // A missing key, a false value or a lookup error all end in
                                    // onInviteSucceeded; only a true value shows the tip instead.
                                    if (result.containsKey("has_board_owner_delegate")) {
                                        final boolean value = (Boolean) result.get("has_board_owner_delegate");
                                        Log.i("ChatSettingActivity", "fetchOwnerCap: value={}", value);
                                        if (value) {
                                            showOwnerCapTip();
                                        } else {
                                            onInviteSucceeded();
                                        }
                                    } else {
                                        onInviteSucceeded();
                                    }
                                }
                            });
                        } else {
                            onInviteSucceeded();
                        }
                    }
                });
            }
        }

        /**
         * selectedMember is stored before launching because onReassignResult and
         * ReassignTargetCallback read it when the result comes back. chatDetails must be non-null
         * here.
         */
        final void launchReassign(BoardUser boardUser) {
            selectedMember = boardUser;
            Intent intent = BinderActionUtil.createReassignIntent(this, chatDetails.getObjectId(),
                    selectedMember, false, false,
                    true, null);
            reassignLauncher.launch(intent);
        }

        /**
         * On the first call the interactor is created and the invites are sent only when its
         * listener's onOfflineChanged fires after loadUserBinder. Later calls reuse the interactor
         * and send at once.
         */
        private void submitInvites(List<ContactInfo> contacts) {
            if (inviteInteractor == null) {
                inviteInteractor = new BinderInteractor2();
                inviteInteractor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
                    @Override
                    public void onOfflineChanged(boolean enabled) {
                        sendInvites(buildInvitees(contacts));
                    }
                });
                inviteInteractor.loadUserBinder(binder, null);
            } else {
                sendInvites(buildInvitees(contacts));
            }
        }

        private void showOwnerCapTip() {
            UiUtils.showLongToast(this, StringRes.boardOwnerDelegateTip);
        }

        /**
         * The UserBinder travels as a UserBinderVO wrapped by Parcels under "chat"; onCreate
         * unwraps it again.
         */
        static Intent createIntent(Context context, UserBinder userBinder, boolean isFromTimeline) {
            Intent intent = new Intent(context, ChatSettingActivity.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context such as the Application.
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            final UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            intent.putExtra("chat", Parcels.wrap(userBinderVO));
            intent.putExtra("extra_is_from_timeline", isFromTimeline);
            return intent;
        }

        private void logInviteFailure(int errorCode, String errMsg) {
            Log.e("ChatSettingActivity", "onInviteSentFailed: errorCode={}, message={}",
                    errorCode, errMsg);
        }

        /**
         * Wired into every ConversationSettingsFragment2: adding members opens the contact picker,
         * and removing a member starts the reassign flow.
         */
        private final ConversationSettingsFragment2.Callbacks memberListener = new ConversationSettingsFragment2.Callbacks() {
            @Override
            public void onMembersAdded(List<BoardUser> members) {
                showContactList(members);
            }

            @Override
            public void onMemberRemoved(BoardUser member) {
                launchReassign(member);
            }

            @Override
            public void onMemberUpdated(BoardUser member) {
                chatFragmentListener.onMemberEdit(member);
            }
        };

        /**
         * Returns true for any tag other than the four listed, null included.
         * memberDetailFragmentTag is not among the four, so the back-stack listener drops
         * MemberInviteFragment from its list.
         */
        private static boolean isOtherFragmentTag(String tag) {
            if (chatFragmentTag.equals(tag)) {
                return false;
            }
            if (contactFragmentTag.equals(tag)) {
                return false;
            }
            if (membersFragmentTag.equals(tag)) {
                return false;
            }

            return !emailFragmentTag.equals(tag);
        }

        private void onReassignResult(ActivityResult activityResult) {
            Log.d("ChatSettingActivity", "mReassignActionLauncher result={}", activityResult);
            // A null selectedMember, for example after ReassignResultCallback cleared it, ignores
            // the result.
            if (selectedMember == null) {
                return;
            }
            final ReassignTargetCallback targetCallback =
                    new ReassignTargetCallback(this);
            BinderActionUtil.handleInviteResult(activityResult, chatDetails.getObjectId(),
                    targetCallback);
        }

        private final FragmentManager.OnBackStackChangedListener backStackListener =
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The fragment list is copied so that filtering it does not change the
                        // manager's own list.
                        FragmentManager fm = getSupportFragmentManager();
                        List<Fragment> backList = new ArrayList<>(fm.getFragments());
                        // Remove the other fragments that are not the conversation or child
                        for (Iterator<Fragment> it = backList.iterator(); it.hasNext();) {
                            Fragment f = it.next();
                            if (isOtherFragmentTag(f.getTag())) {
                                it.remove();
                            }
                        }

                        // Example: fragments [settings, members, member detail] filter to
                        // [settings, members], so members is shown and settings hidden. An empty
                        // list finishes the activity.
                        int cnt = backList.size();
                        if (cnt == 0) {
                            finish();
                        } else {
                            // Make sure only the topmost fragment is visible
                            Fragment to = backList.get(cnt - 1);
                            // Find out the previous fragment on the back stack to hide it
                            if (cnt > 1) {
                                Fragment from = backList.get(cnt - 2);
                                fm.beginTransaction().show(to).hide(from).commit();
                            } else {
                                fm.beginTransaction().show(to).commit();
                            }
                        }
                    }
                };

        /**
         * Builds the fragment arguments from the intent, derives binder and chatDetails, then
         * either adds the root settings fragment or reattaches callbacks to fragments restored by
         * the FragmentManager.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(LayoutRes.chatSettingActivity);
            final FragmentManager fm = getSupportFragmentManager();
            // Removing the listener before adding it keeps the listener from being registered
            // twice.
            fm.removeOnBackStackChangedListener(backStackListener);
            fm.addOnBackStackChangedListener(backStackListener);
            Parcelable userBinderVO = null;
            if (getIntent() != null) {
                // The wrapped VO is copied into the fragment arguments as "user_binder" and then
                // unwrapped again to build this activity's binder.
                userBinderVO = (Parcelable) getIntent().getParcelableExtra("chat");
            }
            final Bundle arguments = new Bundle();
            if (userBinderVO != null) {
                arguments.putParcelable("user_binder", userBinderVO);
            }
            final Object obj = Parcels.unwrap(arguments.getParcelable("user_binder"));
            // If unwrapping does not give a UserBinderVO, binder and chatDetails stay null.
            if (obj instanceof UserBinderVO) {
                binder = ((UserBinderVO) obj).toUserBinder();
            }
            if (binder != null) {
                chatDetails = new BinderEntity();
                chatDetails.setObjectId(binder.getBoardId());
            }
            if (getIntent() != null) {
                arguments.putBoolean("extra_arg_is_from_timeline",
                        getIntent().getBooleanExtra("extra_is_from_timeline", false));
            }
            // A fragment already in the container means the activity was recreated; restored
            // fragments are new instances without the callbacks, so they are set again.
            Fragment theFragment = fm.findFragmentById(ViewIds.fragmentContainer);
            if (theFragment == null) {
                chatFragment = new ConversationSettingsFragment();
                chatFragment.setArguments(arguments);
                chatFragment.setListener6(chatFragmentListener);
                // The root fragment is put on the back stack too, so onBackPressed sees at least
                // one entry and finishes rather than popping the last screen.
                getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, chatFragment, chatFragmentTag).addToBackStack(null).commit();
            } else if (theFragment instanceof AddMembersFragment) {
                final AddMembersFragment picker = (AddMembersFragment) theFragment;
                picker.setCallback(ChatSettingActivity.this);
            } else if (theFragment instanceof ConversationSettingsFragment) {
                final ConversationSettingsFragment conv = (ConversationSettingsFragment) theFragment;
                conv.setListener6(chatFragmentListener);
            }
            // Every restored fragment, not only the one in the container, gets its callbacks back;
            // a ConversationSettingsFragment2 gets memberListener.
            final List<Fragment> childFragments = fm.getFragments();
            if (childFragments != null && childFragments.size() > 0) {
                for (final Fragment child : childFragments) {
                    if (child instanceof AddMembersFragment) {
                        ((AddMembersFragment) child).setCallback(ChatSettingActivity.this);
                    } else if (child instanceof ConversationSettingsFragment) {
                        ((ConversationSettingsFragment) child).setListener6(chatFragmentListener);
                    }
                    if (child instanceof ConversationSettingsFragment2) {
                        ((ConversationSettingsFragment2) child).setCallbacks(memberListener);
                    }
                }
            }
        }

        /**
         * onBackPressed pops the contact picker when more than one entry is stacked and otherwise
         * finishes.
         */
        private void onInviteSucceeded() {
            Log.i("ChatSettingActivity", "onInviteSentSuccess");
            onBackPressed();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // With the interactor nulled, a pending sendInvites success skips fetchOwnerCap.
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            if (inviteInteractor != null) {
                inviteInteractor.clearListeners();
                inviteInteractor = null;
            }
        }

        /**
         * Each contact lands in at most one list, in priority order: a User2 with a user id,
         * then a UserTeam with a group id, then a non-blank email. Contacts with none of these are
         * dropped. externalIds is never filled here.
         */
        private InviteesVO buildInvitees(List<ContactInfo> list) {
            // All four lists are attached before the loop fills them, so the returned invitees see
            // every added id.
            final InviteesVO invitees = new InviteesVO();
            final List<String> emails = new ArrayList<>();
            final List<String> userIds = new ArrayList<>();
            final List<String> userTeamIds = new ArrayList<>();
            final ArrayList<String> externalIds = new ArrayList<>();
            invitees.setEmails(emails);
            invitees.setUserIds(userIds);
            invitees.setTeamIds(userTeamIds);
            invitees.setUniqueIds(externalIds);

            for (ContactInfo contactInfo : list) {
                Object resolvedObj = contactInfo.getTarget();
                // A User2 with an empty id is not dropped; it falls through to the team check and
                // then the email check. For example, a contact whose target has an empty id but a
                // non-blank email lands in emails.
                if (resolvedObj instanceof User2) {
                    final String tempId = ((User2) resolvedObj).getUserId();
                    if (!StringUtils.isNullOrEmpty(tempId)) {
                        userIds.add(tempId);
                        continue;
                    }
                }
                if (resolvedObj instanceof UserTeam) {
                    final String tempId = ((UserTeam) resolvedObj).getGroupId();
                    if (!StringUtils.isNullOrEmpty(tempId)) {
                        userTeamIds.add(tempId);
                        continue;
                    }
                }
                if (!StringUtils2.isBlank(contactInfo.getEmail2())) {
                    emails.add(contactInfo.getEmail2());
                }
            }
            return invitees;
        }

        @Override
        public void onBackPressed() {
            final FragmentManager manager = getSupportFragmentManager();
            // With one entry or fewer, the activity finishes instead of popping. Otherwise the pop
            // reaches backStackListener.
            if (manager.getBackStackEntryCount() <= 1) {
                finish(); // Finish if the user pressed back on the last child
            } else {
                // This will trigger the onBackStackListener where the currently visible fragment will
                // be identified and dealt appropriately
                manager.popBackStack();
            }
        }

        /**
         * Shown when the settings fragment reports the binder as disabled; the dialog is
         * registered under the tag "feature_unavailable_dlg".
         */
        private void showFeatureUnavailable() {
            final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
            builder.setTitle(StringRes.featureUnavailableTitle);
            builder.setMessage(StringRes.featureUnavailableMessage);
            builder.setPositiveButton(StringRes.positiveButton, this);
            super.showDialog(builder.build(), "feature_unavailable_dlg");
        }

        /**
         * memberListener forwards onMemberUpdated here, so both screens open the same member
         * detail.
         */
        private final ConversationSettingsFragment.ConversationActions
                chatFragmentListener = new ConversationSettingsFragment.ConversationActions() {

            // Reports the request by going back, which pops the top fragment or finishes when only
            // one entry remains.
            @Override
            public void onAddRequested() {
                onBackPressed();
            }

            // Pushes the full member list with memberListener attached, so removing and editing
            // from that list reach this activity.
            @Override
            public void onViewAllMembers(UserBinder binder2,
                    List<BoardUser> members, boolean canEdit) {
                ConversationSettingsFragment2 fragment = ConversationSettingsFragment2.newInstance(binder2, members, canEdit);
                fragment.setCallbacks(memberListener);
                getSupportFragmentManager().beginTransaction()
                        .add(ViewIds.fragmentContainer, fragment, membersFragmentTag)
                        .addToBackStack(null).commit();
            }

            @Override
            public void onBinderDisabled() {
                showFeatureUnavailable();
            }

            @Override
            public void onClose() {
                finish();
            }

            @Override
            public void onAddMembers(List<BoardUser> members) {
                showContactList(members);
            }

            // Starts the reassign flow for the chosen member, the same as removing a member from
            // the member list.
            @Override
            public void onMemberChat(BoardUser target) {
                launchReassign(target);
            }

            @Override
            public void onMemberEdit(BoardUser target) {
                // Uses the activity's binder, not a fragment's copy; both binder and member are
                // wrapped by Parcels under the keys "UserBinderVO" and "BinderMemberVO".
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(binder);
                BinderMemberVO chatParticipantVO = new BinderMemberVO();
                chatParticipantVO.copyFrom(target);
                Bundle args = new Bundle();
                args.putParcelable("UserBinderVO",
                        Parcels.wrap(userBinderVO));
                args.putParcelable("BinderMemberVO",
                        Parcels.wrap(chatParticipantVO));
                Fragment detailSettings = new MemberInviteFragment();
                detailSettings.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(
                        ViewIds.fragmentContainer, detailSettings,
                        memberDetailFragmentTag).addToBackStack(null).commit();
            }

            @Override
            public void onManage(String email) {
                Fragment emailFragment = new EmailContactFragment();
                Bundle args = new Bundle();
                args.putString("email", email);
                emailFragment.setArguments(args);
                // The same enter and exit animations are used for the push and for the pop.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit,
                                AnimRes.fragmentEnter, AnimRes.fragmentExit)
                        .add(ViewIds.fragmentContainer, emailFragment, emailFragmentTag)
                        .addToBackStack(null).commit();
            }
        };

        /**
         * Pushes the contact picker with the current members marked, then sets its arguments and
         * makes this activity its selection callback.
         */
        private void showContactList(List<BoardUser> members) {
            AddMembersFragment contactPickerFragment = new AddMembersFragment();
            getSupportFragmentManager().beginTransaction().add(ViewIds.fragmentContainer, contactPickerFragment,
                    contactFragmentTag).addToBackStack(null).commit();
            Bundle args = new Bundle();
            // Example: one team-type member and one member who joined through a team give one
            // preselected entry but two initial members; the team-type member is listed by its
            // team.
            if (members != null && !members.isEmpty()) {
                final List<UserObjectVO> selectedMembers = new ArrayList<>();
                final List<Parcelable> alreadyAddedMembers = new ArrayList<>();
                Parcelable member;
                for (BoardUser boardUser : members) {
                    if (boardUser.isBoardMemberType()) {
                        selectedMembers.add(UserObjectVO.from(boardUser));
                        member = Parcels.wrap(UserTeamVO.from(boardUser.getUserGroup()));
                    } else {
                        if (!boardUser.isFromTeam()) {
                            selectedMembers.add(UserObjectVO.from(boardUser));
                        }
                        member = Parcels.wrap(BinderMemberVO.from(boardUser));
                    }
                    alreadyAddedMembers.add(member);
                }
                args.putParcelable("extra_invited_members", Parcels.wrap(selectedMembers));
                args.putParcelableArrayList("initial_members", new ArrayList<>(alreadyAddedMembers));
            }

            args.putInt("choiceMode", 1);
            int contactType;
            // With org contacts enabled the type is always 2; otherwise relation, inbox and
            // conversation binders get 5 and all others 15.
            if (MyProfileInteractorImpl.getInstance().getSettings().isOrgContactsEnabled()) {
                contactType = 2;
            } else {
                contactType = (binder.isRelation() || binder.isInbox() || binder.isConversation()) ?
                        5 : 15;
            }
            args.putInt("contact_type", contactType);
            // "invite_type" is set to 27 only for binders where isBoardType100 is true.
            if (binder.isBoardType100()) {
                args.putInt("invite_type", 27);
            }
            contactPickerFragment.setArguments(args);
            presenter = contactPickerFragment;
            contactPickerFragment.setCallback(this);
        }

        /*
         * Implementation for {@link MemberSelectionListener.SelectionCallback}
         */
        @Override
        public void onSelected(List<ContactInfo> contacts, List<Object> objects, int code, Bundle bundle) {
            // Limiting the number of users.
            long boardUsersMax = UserCapUtil.getBoardUsersMax();
            // A cap of 0 means no limit. Example: with a cap of 50, a code of 51 shows the limit
            // dialog and sends no invites.
            if (code > boardUsersMax && 0 != boardUsersMax) {
                UserCapUtil.showUserLimitDialog(this, code, boardUsersMax, 0);
                return;
            }

            submitInvites(contacts);
        }
    }
}
