/*
 * Screen for adding members: it hosts a contact picker as a child fragment and mirrors each picked
 * contact into an add-member layout. onViewCreated reuses the child after recreation or creates
 * one seeded with the current user. It then registers this fragment as the selection listener and
 * replays the already selected items into the layout. Clicks from the picker arrive at
 * onContactItemClick, which forwards non-null contacts to the layout. The layout's observer is
 * unregistered in onDestroy.
 */
package app.contacts.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contactlist.MemberItem;
import com.belrazo.mepsdk.widget.MXAddMemberLayout;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import contacts.picker.ContactPickerFragment;
import contacts.picker.ContactSelectionContract;

public class MemberListFragment extends BaseFragment2 implements ContactSelectionContract.SelectionListener {
    public static final String TAG = "com.belrazo.mepsdk.A1.c";

    private Fragment contactsFragment;
    private ContactSelectionContract contactListController;
    private SearchController searchController;
    private MXAddMemberLayout memberLayout;

    public MemberListFragment() {
        super();
    }

    /**
     * Does nothing when no search controller is set.
     */
    private void closeSearch() {
        if (searchController != null) {
            searchController.clearSearch();
        }
    }

    @Override
    public boolean shouldAccept(MemberItem item) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutRes.fragment_add_members, container, false);
        setContentView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (memberLayout != null) {
            // Unregistered before super.onDestroy so the layout stops observing once this screen
            // is destroyed.
            memberLayout.unregisterObserver();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Looking in the container first keeps the child restored after recreation, instead of
        // adding a second picker.
        contactsFragment = getChildFragmentManager().findFragmentById(ViewIds.contacts_container);
        if (contactsFragment == null) {
            Bundle arguments = new Bundle();
            Member member = MyProfileInteractorImpl.getInstance().getSettings();
            List<Parcelable> members = new ArrayList<>();
            // The current user is wrapped with Parceler and passed as the only initial member.
            members.add(Parcels.wrap(UserObjectVO.from(member)));
            arguments.putParcelableArrayList("initial_members", new ArrayList<>(members));
            contactsFragment = ContactPickerFragment.newInstanceWithArgs(arguments, 1, 15);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            fragmentTransaction.add(ViewIds.contacts_container, contactsFragment);
            fragmentTransaction.commit();
        }
        // The child must implement ContactSelectionContract or this cast throws. The listener is
        // set on each view creation, so a restored child reports to this instance.
        contactListController = (ContactSelectionContract) contactsFragment;
        contactListController.setListener(this);

        memberLayout = view.findViewById(ViewIds.add_member_layout);
        memberLayout.setOnContactsListener(() -> {
            closeSearch();
        });
        memberLayout.setContactListController(contactListController);

        if (contactListController != null) {
            // Replaying the existing selections makes the layout show the contacts that were
            // already chosen.
            List<ContactInfo> selectedMembers = contactListController.getSelectedItems();
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                for (ContactInfo item : selectedMembers) {
                    memberLayout.onContactClicked(item);
                }
            }
        }
    }

    @Override
    public void onContactItemClick(ContactInfo contactInfo) {
        // Search collapses only when the clicked contact is selected.
        if (null != searchController && contactInfo.isSelected()) {
            searchController.collapseActionView();
        }

        if (contactInfo == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }

        memberLayout.onContactClicked(contactInfo);
    }

    @Override
    public void onSearchModeChanged(boolean inSearchMode) {
    }

}
