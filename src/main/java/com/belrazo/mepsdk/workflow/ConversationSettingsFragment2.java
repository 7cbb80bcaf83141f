/*
 * Shows a conversation's members in a fragment with a toolbar, a RecyclerView list and an
 * add-member button, and routes member actions to a presenter, to host callbacks or to profile
 * screens. newInstance packs the binder, an optional member list and a guest flag into arguments.
 * onCreate turns those arguments back into the binder and a session entity, then builds the
 * presenter and adapter. onViewCreated wires the views, shows the members from the arguments and
 * only then attaches the fragment as the presenter's view. A host-supplied client delegate can
 * take over adding and removing members; otherwise the Callbacks listener or the presenter does
 * the work.
 */
package com.belrazo.mepsdk.workflow;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.members.MemberActionListener;
import com.belrazo.mepsdk.members.MembersAdapter;
import com.belrazo.mepsdk.model.ChatMemberImpl;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;
import app.flags.FlagManager;
import app.livechat.MEPClientDelegate;
import app.resources.ChatFeature;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import listeners.Callback;

import dialog.AlertDialogBuilder;

import org.parceler.Parcels;

import com.belrazo.binder.ui.util.UiUtils;

/**
 * Implements MemberListView3 so the presenter can push member lists, dialogs and toasts back into
 * this screen.
 */
public class ConversationSettingsFragment2 extends BaseFragment2 implements
        MemberListView3 {

    private MembersAdapter adapter;
    private MemberListPresenter presenter;
    private UserBinder userBinder;
    private Callbacks listener;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    /**
     * Holds only the board id as its object id and is set in onCreate. The adapter and both
     * profile intents receive it.
     */
    private BinderEntity memberSession;
    /**
     * When true, the presenter is put into read-only mode and the guest variants of the title and
     * adapter are used.
     */
    private boolean isGuest;

    /**
     * Only the id and object id of each member are copied into BinderMemberVO items. The
     * "extra_invited_members" key is written only for a non-empty list, which is why onViewCreated
     * checks containsKey before reading it.
     */
    public static ConversationSettingsFragment2 newInstance(@NonNull UserBinder userBinder,
                                                           @Nullable List<BoardUser> members,
                                                           boolean isGuest) {
        Bundle args = new Bundle();
        if (members != null && !members.isEmpty()) {
            List<EntityVO> membersVO = new ArrayList<>();
            for (BoardUser member : members) {
                EntityVO entityVO = new BinderMemberVO();
                entityVO.setItemId(member.getId());
                entityVO.setObjectId(member.getObjectId());
                membersVO.add(entityVO);
            }
            args.putParcelable("extra_invited_members", Parcels.wrap(membersVO));
        }

        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        args.putBoolean("is_guest", isGuest);

        ConversationSettingsFragment2 fragment = new ConversationSettingsFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void notifyMemberRemoveRequested(BoardUser member) {
        if (listener != null) {
            listener.onMemberRemoved(member);
        }
    }

    /**
     * A remove listener from the host client delegate takes precedence and gets the member wrapped
     * as a ChatMember, with no dialog shown. Otherwise, a member whose display target id is in the
     * presenter's selected map gets a cannot-remove notice when canManageMembers holds. Any other
     * member gets a confirmation dialog whose positive button calls presenter.removeMember.
     */
    private void onRemoveMemberRequest(BoardUser member) {
        Callback<ChatMember> removeChatMemberListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getRemoveChatMemberListener();
        if (removeChatMemberListener != null) {
            Log.i("ConversationSettings", "callback to third-party for removing chat member");

            removeChatMemberListener.onAction(null, new ChatMemberImpl(member));
        } else {
            if (canManageMembers()
                    && presenter.getSelectedMembers().containsKey(member.getDisplayTargetId())) {
                showCannotRemoveDialog();
            } else {
                new AlertDialogBuilder(requireContext())
                        .setMessageText(getString(StringRes.remove_member_confirm_message, ActorNames.getDisplayName(member)))
                        .setPositiveButton(StringRes.remove_member_action,
                                (dialog, which) -> doRemoveMember(member, dialog, which))
                        .setNegativeButton(StringRes.cancel, null).show();
            }
        }
    }

    private void showCannotRemoveDialog() {
        new AlertDialogBuilder(requireContext()).setTitle(StringRes.cannot_remove_member_title)
                .setMessage(StringRes.cannot_remove_member_message).setPositiveButton(StringRes.dialog_dismiss, null).show();
    }

    private void doRemoveMember(BoardUser member, DialogInterface dialog, int which) {
        presenter.removeMember(member);
    }

    /**
     * With a presenter selection, the check is whether a chat can be initiated on the presenter's
     * binder. Without one, it is whether the fragment's own userBinder is unlocked.
     */
    private boolean canManageMembers() {
        boolean canInitiate;
        if (presenter.hasSelection()) {
            canInitiate = BinderUtil.canInitiateChat(presenter.getBinder());
        } else {
            canInitiate = BinderUtil.isUnlockedBinder(userBinder);
        }

        return canInitiate;
    }

    /**
     * Group-type members open the team profile for their user group. Individual members open
     * ProfileDetailsActivity only when they are neither disabled nor deleted, the
     * VIEW_MEMBER_PROFILE flag is on and the fragment is still attached.
     */
    private void openMemberProfile(BoardUser member) {
        if (member.isBoardMemberType()) {
            Intent intent =
                    TeamProfileDetailsActivity.newBinderIntent(
                            getActivity(), member.getUserGroup(), memberSession, true);
            startActivity(intent);
        } else {
            if (member.isDisabled() || member.isBoardUserDeleted()) {
                return;
            }

            if (!FlagManager.getInstance().isEnabled(ChatFeature.VIEW_MEMBER_PROFILE)) {
                return;
            }

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            startActivity(
                    ProfileDetailsActivity.createBinderObjectIntent(
                            activity, member, memberSession, true, true));
        }
    }

    /**
     * The host's add listener receives the board id when both it and userBinder are present.
     * Otherwise the Callbacks listener, if set, receives the presenter's current member list.
     */
    private void onAddMemberClick(View v) {
        Callback<String> addChatMemberListener = ((MEPClientDelegate) MepClient.getClientDelegate()).getAddChatMemberListener();
        if (addChatMemberListener != null && userBinder != null) {
            Log.i("ConversationSettings", "callback to third-party for adding chat member");
            addChatMemberListener.onAction(null, userBinder.getBoardId());
        } else {
            if (listener != null) {
                listener.onMembersAdded(presenter.getMembers());
            }
        }
    }

    @Override
    public void dismissDialog() {
        UiUtils.showLongToast(getContext(), StringRes.member_notice);
    }

    public void setCallbacks(Callbacks listener) {
        this.listener = listener;
    }

    @Override
    public void showMembers(List<? extends User2> members) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showMemberSelection(List<BoardUser> members, int totalMemberCount) {
        adapter.updateMembers(members, totalMemberCount, presenter.getSelectedMembers().keySet(), false);
        adapter.notifyDataSetChanged();

        String titleString;
        // The guest title is used only when the user is a guest and the binder reports
        // isBoardType100. Every other case uses the regular members title with the same count.
        if (isGuest && userBinder.isBoardType100()) {
            titleString = ApplicationDelegate.getStringWithArgs(StringRes.guest_members_title, totalMemberCount);
        } else {
            titleString = ApplicationDelegate.getStringWithArgs(StringRes.members_title, totalMemberCount);
        }
        toolbar.setTitle(titleString);
        // Posting defers the visible-range check until after the RecyclerView has processed the
        // data change, so the first and last visible positions reflect the new list.
        recyclerView.post(() -> queryVisiblePresence());
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        Bundle args = getArguments();
        this.isGuest = false;
        if (args != null) {
            Parcelable parcelable = args.getParcelable("UserBinderVO");
            UserBinderVO vo = Parcels.unwrap(parcelable);
            userBinder = vo.toUserBinder();

            isGuest = args.getBoolean("is_guest", false);

            memberSession = new BinderEntity();
            memberSession.setObjectId(userBinder.getBoardId());
        }

        presenter = new BinderMembersPresenter();
        // The presenter and adapter are created here, before onViewCreated attaches the adapter to
        // the list and the presenter to this view.
        presenter.attachBinder(userBinder);
        presenter.setReadOnly(isGuest);
        adapter = new MembersAdapter(requireContext(), memberSession, isGuest, memberActionListener);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInState) {
        return inflater.inflate(LayoutRes.fragment_conversation_settings, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInState) {
        super.onViewCreated(view, savedInState);

        toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setTitle("");
        FragmentActivity host = getActivity();
        // The toolbar becomes the action bar only under an AppCompatActivity. The options menu,
        // and with it the home-as-up handling in onOptionsItemSelected, is enabled only when that
        // action bar exists.
        if (host instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity) host;
            act.setSupportActionBar(toolbar);
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(ViewIds.members_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        ExtendedFloatingActionButton addMemberBtn = view.findViewById(ViewIds.add_member_fab);
        // The add button is hidden if any of three checks fails: the presenter allows edits,
        // BinderUtil allows adding users to this binder chat, and the user is not a non-guest on a
        // binder reporting isBoardType100.
        if (!presenter.canEditMembers()
                || !BinderUtil.canAddUserInBinderChat(userBinder)
                || (!isGuest && userBinder.isBoardType100())) {
            addMemberBtn.hide();
        } else {
            addMemberBtn.show();
            addMemberBtn.setOnClickListener(this::onAddMemberClick);
        }

        List<BoardUser> members = new ArrayList<>();
        int totalMemberCount = 0;
        // The count skips deleted members and counts a group as its user group count. Example: two
        // users, one deleted user and a group of four give 1 + 1 + 4 = 6.
        if (super.getArguments().containsKey("extra_invited_members")) {
            // Unwrapping as BinderMemberVO matches newInstance, which filled the list with
            // BinderMemberVO instances.
            List<BinderMemberVO> vos =
                    Parcels.unwrap(
                            super.getArguments().getParcelable("extra_invited_members"));
            for (BinderMemberVO entityVO : vos) {
                BoardUser member = entityVO.toBinderMember();
                members.add(member);

                if (!member.isBoardUserDeleted()) {
                    if (member.isBoardMemberType()) {
                        totalMemberCount += member.getUserGroupCount();
                    } else {
                        totalMemberCount += 1;
                    }
                }
            }
        }
        recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            @NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        // State 0 is RecyclerView's idle scroll state, so the visible members are
                        // sent to the presenter only once scrolling stops.
                        if (newState == 0) {
                            queryVisiblePresence();
                        }
                    }
                });

        // The argument list is shown before attachView so the screen has content at once. Later
        // presenter updates arrive through the view methods.
        showMemberSelection(members, totalMemberCount);
        presenter.attachView(this);
    }

    /**
     * Takes the visible adapter range and passes only its non-group members to
     * presenter.updateMembers.
     */
    private void queryVisiblePresence() {
        int firstPos = -1, lastPos = -1;
        if (adapter != null && recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                firstPos = manager.findFirstVisibleItemPosition();
                lastPos = manager.findLastVisibleItemPosition();
            }

            List<BoardUser> members = adapter.getMembers();
            // An empty list or a missing layout makes findFirstVisibleItemPosition return -1, so
            // the start is clamped to 0.
            if (firstPos < 0) {
                firstPos = 0;
            }

            // The range is used only when lastPos is non-negative and inside the adapter list,
            // which guards subList against a stale position. Example: visible rows 3 to 7 of 20
            // give subList(3, 8), five members. A non-linear layout manager leaves lastPos at -1,
            // so nothing is sent.
            if (lastPos + 1 > 0 && lastPos + 1 <= members.size()) {
                Log.d(
                        "ConversationSettings",
                        "queryPresence firstPos = {} lastPos = {}",
                        new Object[]{firstPos, (lastPos + 1)});

                List<BoardUser> bMembers = new ArrayList<>();
                for (BoardUser user : members.subList(firstPos, lastPos + 1)) {
                    // Group-type entries are left out of the update list.
                    if (!user.isBoardMemberType()) {
                        bMembers.add(user);
                    }
                }

                if (presenter != null) {
                    presenter.updateMembers(bMembers);
                }
            }
        }
    }

    /**
     * Adapter callbacks are mapped onto this fragment's handlers. Both onRemoveMember and
     * onMemberSelected go through the same removal flow, and onMoreClicked does nothing.
     */
    private final MemberActionListener memberActionListener =
            new MemberActionListener() {
                @Override
                public void onEditMember(BoardUser member) {
                    notifyMemberRemoveRequested(member);
                }

                @Override
                public void onRemoveMember(BoardUser member) {
                    onRemoveMemberRequest(member);
                }

                @Override
                public void onInviteMember(BoardUser member) {
                    openMemberProfile(member);
                }

                @Override
                public void onMemberSelected(BoardUser member) {
                    onRemoveMemberRequest(member);
                }

                @Override
                public void onMemberChat(BoardUser member) {
                    if (listener != null) {
                        listener.onMemberUpdated(member);
                    }
                }

                @Override
                public void onMoreClicked(View view) {}
            };

    /**
     * Host hooks set through setCallbacks. Each call site checks for null, so a host may leave it
     * unset.
     */
    public interface Callbacks {

        void onMembersAdded(List<BoardUser> members);

        void onMemberRemoved(BoardUser member);

        void onMemberUpdated(BoardUser member);
    }

    @Override
    public void showOwnerCap() {
        showToast(getString(StringRes.owner_cap_reached));
    }

    @Override
    public void showConfirmDialog(int type, DialogInterface.OnClickListener listener) {
        // Type 3000 uses the alternate title and message.
        boolean guestDownAlert = (type == 3000);
        new AlertDialogBuilder(requireContext())
                .setTitle(guestDownAlert ? StringRes.special_confirm_title : StringRes.confirm_title)
                .setMessage(guestDownAlert ? StringRes.special_confirm_message : StringRes.confirm_message)
                .setPositiveButton(StringRes.confirm_button, listener)
                .setNegativeButton(StringRes.dialog_dismiss, null)
                .show();
    }
}
