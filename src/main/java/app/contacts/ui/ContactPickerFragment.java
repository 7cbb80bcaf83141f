/*
 * Shows the selected members in a RecyclerView, with the current user first, and keeps an
 * activity-scoped member-count view model in step with them. onCreate builds the list from the
 * "arg_list" argument and creates the adapter and the view model, and initViews attaches that
 * adapter. Adding members through the adapter opens an invite screen for a result. The picked
 * contacts come back through onContactsPicked into both the adapter and the view model. Each
 * change to the selection is followed by fetchAllUsers(null), so the total user count is fetched
 * again.
 */
package app.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.UserCapUtil;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class ContactPickerFragment extends BaseFragment implements ContactListView, MemberListAdapter.MemberActionListener {
    public static final String TAG = "com.belrazo.mepsdk.A1.b";

    private List<ContactInfo> contacts;
    private RecyclerView recyclerView;
    private MemberListAdapter adapter;
    private MembersCountViewModel viewModel;

    private ContactListView.ContactListListener listener;
    private ActivityResultLauncher<Intent> contactPickerLauncher;

    public ContactPickerFragment() {
        super();

        // The launcher is registered in the constructor because AndroidX requires
        // registerForActivityResult before the fragment is created, and registering later throws.
        contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onContactsPicked(result);
        });
    }

    /**
     * Stores the preselected contacts under "arg_list". The cast means callers must pass an
     * ArrayList, or a ClassCastException is thrown here.
     */
    public static Fragment newInstance(List<ContactInfo> selectedContacts) {
        ContactPickerFragment fragment = new ContactPickerFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("arg_list", (ArrayList<? extends Parcelable>) selectedContacts);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only RESULT_OK with data and a non-null "contacts" list changes anything, so a cancelled or
     * empty result leaves the adapter and the view model untouched.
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

    @Override
    public void onMembersAdded(List<ContactInfo> members) {
        // When the board user limit is already reached for the current total, this returns before
        // any invite screen is launched.
        int currentCount = viewModel.getTotalUsers();
        if (UserCapUtil.isBoardUsersLimitReached(getContext(), currentCount)) return;
        Intent intent = InviteActivity.createIntentWithType(getContext(), members, 1);
        ArrayList<Parcelable> result = new ArrayList<>();
        // Only User2 and UserTeam targets become initial members; any other target type is
        // left out of the extra.
        for (ContactInfo contact : members) {
            Object target = contact.getTarget();
            if (target instanceof User2) {
                User2 user = (User2) target;
                result.add(Parcels.wrap(UserObjectVO.from(user)));
            }
            else if (target instanceof UserTeam) {
                UserTeam team = (UserTeam) target;
                result.add(Parcels.wrap(UserTeamVO.from(team)));
            }
        }
        // The wrapped view objects travel as "initial_members", and the launcher sends the reply
        // to onContactsPicked.
        intent.putParcelableArrayListExtra("initial_members", result);
        contactPickerLauncher.launch(intent);
    }

    @Override
    public void onMemberRemoved(ContactInfo contact) {
        // Only the view model is updated here, and its user total is then fetched again for the
        // new selection.
        viewModel.removeSelectedItem(contact);
        viewModel.fetchAllUsers(null);
    }

    @Override
    protected void initViews(final Bundle savedInstanceState) {
        super.setContentLayout(LayoutRes.fragment_selected_members);

        recyclerView = (RecyclerView) findViewById(ViewIds.members_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter comes from onCreate, so this depends on onCreate having run first.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setMultiSelect(boolean multiSelect) {
        // These delegates need the adapter created in onCreate; called before that, they throw
        // NullPointerException.
        adapter.setEnabled(multiSelect);
    }

    @Override
    public List<ContactInfo> getSelectedContacts() {
        return adapter.getMembers();
    }

    @Override
    public void setListener(ContactListView.ContactListListener listener) {
        this.listener = listener;
    }

    @Override
    public String getSearchText() {
        return adapter.getSearchText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument list is copied so that inserting at index 0 below does not change the
        // bundle's own list.
        if (getArguments() != null && getArguments().containsKey("arg_list")) {
            ArrayList<ContactInfo> argList = getArguments().getParcelableArrayList("arg_list");
            if (argList != null) {
                contacts = new ArrayList<>(argList);
            }
        }

        // Missing or null arguments fall back to an empty list, so the current user is still
        // added.
        if (contacts == null) {
            contacts = new ArrayList<>();
        }

        // The current user's profile is wrapped as a contact and put first; for example, two
        // preselected contacts become three rows, with the user at position 0.
        ContactInfo currentUser = new ContactInfo<>(MyProfileInteractorImpl.getInstance().getSettings());
        contacts.add(0, currentUser);

        adapter = new MemberListAdapter(getActivity(), contacts);
        adapter.setFocusRequested(true);
        adapter.setSearchListener(listener);
        adapter.setListener(this);

        SignViewModelFactory factory = SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication());
        // The view model is scoped to the activity, so other fragments in the same activity get
        // this same instance.
        viewModel = new ViewModelProvider(requireActivity(), factory)
                .get(MembersCountViewModel.class);

        // Seeds the view model with the list the adapter shows, then fetches the initial user
        // total.
        viewModel.setInitialMemberList(contacts, null);
        viewModel.fetchAllUsers(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
