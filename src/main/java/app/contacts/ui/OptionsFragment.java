/*
 * Shows create options above a contact picker child fragment and forwards picks and option clicks
 * to an OptionsListener. Two inputs show or hide the project and social containers: search mode
 * and the optionsVisible flag. The social container also needs the current group to have an
 * integration. Search text and loading state from the host go straight to the child picker.
 * initViews creates or reuses the child, and onViewCreated wires the option clicks.
 */
package app.contacts.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment;

import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contactlist.MemberItem;
import com.belrazo.util.Log;

import contacts.picker.ContactPickerFragment;
import contacts.picker.ContactSelectionContract;

public class OptionsFragment extends BaseFragment implements ContactSelectionContract.SelectionListener,
        View.OnClickListener, OptionsView {
    public static final String TAG = "com.belrazo.mepsdk.A1.h";

    private Fragment contactsFragment;
    private OptionsListener listener;
    private ContactSelectionContract contactListController;
    /**
     * Remembered so that a later search-mode change does not show options the host has hidden.
     */
    private boolean optionsVisible = true;

    private LinearLayout projectContainer;
    private LinearLayout socialContainer;
    private AppCompatTextView projectButton;

    @Override
    public void onSearchModeChanged(boolean searchMode) {
        // Example: when not searching, with options visible and a group without integrations, the
        // project container shows and the social one is hidden; entering search mode hides both.
        if (projectContainer != null) {
            projectContainer.setVisibility(!searchMode && optionsVisible ? View.VISIBLE : View.GONE);
        }
        if (socialContainer != null) {
            socialContainer.setVisibility(searchMode || !optionsVisible
                    || !CoreManager.getInstance().getUserManager().getCurrentGroup().hasAnyIntegration() ?
                    View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        // Ignored until the child list exists; the child must be a ContactPickerFragment.
        if (contactsFragment != null) {
            ((ContactPickerFragment) contactsFragment).showSearchView(loading);
        }
    }

    public void setListener(OptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSearchText(String text) {
        // Search text is dropped when the child does not exist yet.
        if (contactsFragment != null) {
            ((ContactPickerFragment) contactsFragment).onSearchInput(text);
        }
    }

    @Override
    public void setOptionsVisible(boolean visible) {
        // Visibility here depends only on the flag and on the group's integrations, not on search
        // mode.
        optionsVisible = visible;
        if (projectContainer != null) {
            projectContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (socialContainer != null) {
            socialContainer.setVisibility(!visible ||
                    !CoreManager.getInstance().getUserManager().getCurrentGroup().hasAnyIntegration() ?
                    View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void initViews(final Bundle savedInstanceState) {
        super.setContentLayout(LayoutRes.fragment_create_options);

        // Reusing the fragment found in the container avoids adding a second picker after
        // recreation.
        contactsFragment = getChildFragmentManager().findFragmentById(ViewIds.contacts_container);
        if (contactsFragment == null) {
            contactsFragment = ContactPickerFragment.newInstance(0, 3, true);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

            fragmentTransaction.add(ViewIds.contacts_container, contactsFragment);
            fragmentTransaction.commit();
        }
        // The child must implement ContactSelectionContract, and this fragment registers as its
        // selection listener.
        contactListController = (ContactSelectionContract) contactsFragment;
        contactListController.setListener(this);
    }

    @Override
    public void onContactItemClick(ContactInfo contactInfo) {
        // The listener collapses the action view before the contact is checked, and it receives
        // only non-null contacts.
        if (null != listener) {
            listener.collapseActionView();
        }

        if (contactInfo == null) {
            Log.w(TAG, "onContactItemClick: invalid contact!");
            return;
        }

        if (listener != null) {
            listener.onContactSelected(contactInfo);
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        projectContainer = view.findViewById(ViewIds.create_project_container);
        projectButton = view.findViewById(ViewIds.create_project_button);
        // Both the project button and the social container route clicks to onClick, which
        // dispatches by view id.
        projectButton.setOnClickListener(this);
        socialContainer = view.findViewById(ViewIds.create_social_container);
        socialContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click reaches the listener only if one is set; any other id is ignored.
        if (v.getId() == ViewIds.create_project_button) {
            if (null != listener) {
                listener.onCreateProjectClick(v);
            }
        } else if (v.getId() == ViewIds.create_social_container) {
            if (null != listener) {
                listener.onCreateSocialClick(v);
            }
        }
    }
}
