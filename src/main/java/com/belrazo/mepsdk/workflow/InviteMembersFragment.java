/*
 * Lets the user build a member list for a binder. The list always opens with the current user,
 * followed by any contacts passed in "arg_list", and grows through a contact picker launched from
 * the adapter. onCreate builds the list, the adapter and an activity-scoped MembersCountViewModel,
 * and initViews attaches the adapter to the RecyclerView. onMembersAdded launches the picker and
 * onContactsPicked appends its result. Every add or removal is mirrored into the view model and
 * followed by fetchAllUsers, so its user total is recomputed, and that total gates onMembersAdded
 * against the board user limit.
 */
package com.belrazo.mepsdk.workflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.contacts.ui.ContactListView;
import app.contacts.ui.MemberListAdapter;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.UserCapUtil;

import androidx.activity.result.contract.ActivityResultContracts;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class InviteMembersFragment extends BaseFragment implements ContactListView, MemberListAdapter.MemberActionListener {
    private RecyclerView recyclerView;
    private MemberListAdapter adapter;
    private ContactListView.ContactListListener listener;
    private UserBinder binder;
    private List<ContactInfo> members;

    private MembersCountViewModel viewModel;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private ActivityResultLauncher<Intent> contactsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactsPicked);

    /**
     * Only an OK result carrying a non-null "contacts" list changes anything. A cancelled picker
     * leaves both the list and the count as they were.
     */
    private void onContactsPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<ContactInfo> contacts = result.getData().getParcelableArrayListExtra("contacts");
            if (contacts != null) {
                adapter.addMembers(contacts);
                viewModel.addSelectedItems(contacts);
                viewModel.fetchAllUsers(null);
            }
        }
    }

    public InviteMembersFragment() {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.setContentLayout(LayoutRes.fragment_invite_members);
        recyclerView = (RecyclerView) findViewById(ViewIds.members_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        if (binder != null) {
            String binderTitle = BinderUtil.getBinderTitle(binder);
            String hint = getString(StringRes.invite_members_hint, binderTitle);
            adapter.setSearchText(hint);
        }
    }

    @Override
    public void setMultiSelect(boolean enable) {
        adapter.setEnabled(enable);
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return adapter.getMembers();
    }

    @Override
    public void setListener(ContactListListener listener) {
        this.listener = listener;
    }

    @Override
    public String getSearchText() {
        return adapter.getSearchText();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Anything other than a wrapped UserBinderVO leaves binder null, which only drops the
            // binder title from the search hint.
            Object temp = Parcels.unwrap(getArguments().getParcelable("user_binder"));
            if (temp instanceof UserBinderVO) {
                this.binder = ((UserBinderVO) temp).toUserBinder();
            }
        }
        // A copy of a passed "arg_list" is used as the list. Without it the list starts empty.
        if ((getArguments() != null) && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> passed = getArguments().getParcelableArrayList("arg_list");
            if (passed != null) {
                members = new ArrayList<>(passed);
            }
        }
        if (this.members == null) {
            this.members = new ArrayList<>();
        }
        // The current user's settings become entry 0 even when "arg_list" was passed. For example,
        // two passed contacts give a three-entry list with the current user first.
        ContactInfo myInfo = new ContactInfo<>(MyProfileInteractorImpl.getInstance().getSettings());
        this.members.add(0, myInfo);
        adapter = new MemberListAdapter(getActivity(), members);
        adapter.setSearchListener(listener);
        adapter.setListener(this);
        SignViewModelFactory factory = SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication());
        // Scoped to the hosting activity, so other fragments of the same activity that request
        // MembersCountViewModel through this factory share this instance and its counts.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(MembersCountViewModel.class);
        viewModel.setInitialMemberList(members, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMembersAdded(List<ContactInfo> currentList) {
        int total = viewModel.getTotalUsers();
        // When the view model's total has already reached the board user limit, the picker is not
        // opened.
        if (UserCapUtil.isBoardUsersLimitReached(getContext(), total)) {
            return;
        }
        // The picker intent is built from the current list and also carries wrapped user and team
        // value objects under "initial_members".
        Intent intent = InviteActivity.createIntentWithType(getContext(), currentList, 1);
        ArrayList<Parcelable> list = new ArrayList<>();
        // Only User2 and UserTeam targets are forwarded as "initial_members", and others are
        // dropped. User2 is checked first, so a target matching both is sent as a user.
        for (ContactInfo ci : currentList) {
            Object ret = ci.getTarget();
            if (ret instanceof User2) {
                UserObjectVO vo = UserObjectVO.from((User2) ret);
                Parcelable userVO = Parcels.wrap(vo);
                list.add(userVO);
            } else if (ret instanceof UserTeam) {
                UserTeamVO vo = UserTeamVO.from((UserTeam) ret);
                Parcelable teamVO = Parcels.wrap(vo);
                list.add(teamVO);
            }
        }
        intent.putParcelableArrayListExtra("initial_members", list);
        contactsLauncher.launch(intent);
    }

    @Override
    public void onMemberRemoved(ContactInfo member) {
        // Mirrors the removal into the view model and recounts, just as onContactsPicked does for
        // additions.
        viewModel.removeSelectedItem(member);
        viewModel.fetchAllUsers(null);
    }
}
