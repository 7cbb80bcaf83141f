/*
 * Hosts the contacts list fragment under a toolbar that has a search action and a create action.
 * Text typed in the search view goes to the fragment, and expanding or collapsing the search item
 * switches the fragment's search mode and the other menu items. A local broadcast for a successful
 * internal-user invite shows a snackbar on the root layout. That receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.belrazo.mepsdk.contact;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ApplicationDelegate;
import app.resources.ClientInternal;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.mepsdk.contactlist.ContactsFragment;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import support.SupportIds;

public class ContactsActivity extends BaseActivity {

    private Toolbar toolbar;
    private Fragment contentFragment;

    /**
     * Reacts only to the invite-success action, and only once contentView has been set in
     * onCreate.
     */
    private BroadcastReceiver inviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_invite_internal_user_success".equals(intent.getAction())) {
                if (contentView != null) {
                    SnackbarUtils.showSnackbar(contentView,
                            ApplicationDelegate.getStringById(StringRes.invite_internal_user_success),
                            0);
                }
            }
        }
    };

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ContactsActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from an application
        // context and throws an exception without it. An activity context starts this screen in
        // its own task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_contacts);
        contentView = findViewById(ViewIds.root_layout);
        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        IntentFilter intentFilter = new IntentFilter("action_invite_internal_user_success");
        LocalBroadcastManager.getInstance(this).registerReceiver(inviteReceiver, intentFilter);
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the earlier fragment into the
        // container. A new ContactsFragment is therefore added only when none is found; otherwise
        // the container would hold two.
        contentFragment = fm.findFragmentById(ViewIds.contacts_fragment_container);
        if (null == contentFragment) {
            contentFragment = new ContactsFragment();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(ViewIds.contacts_fragment_container, contentFragment);
            trans.commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(ResourceIdsMain.contacts_action_bar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.menu_contacts, menu);
        // The create item is visible if profile setup is needed or office status can be shown. If
        // both are false it stays hidden.
        boolean showProfileSetup = ClientInternal.needsProfileSetup();
        boolean showStatusSelection = ClientInternal.canShowOfficeStatus();
        menu.findItem(ViewIds.menu_create).setVisible(showProfileSetup || showStatusSelection);
        setupSearchView(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inviteReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) arrow closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // The create item is not consumed here. After the create menu is shown, anchored to the
        // item's view, the call still falls through to the superclass.
        if (id == ViewIds.menu_create) {
            View anchor = findViewById(ViewIds.menu_create);
            ClientInternal.showCreateMenu(this, anchor, false);
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupSearchView(Menu menu) {
        MenuItem menuItem = menu.findItem(ViewIds.menu_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(getString(StringRes.search_hint));
        // The edit frame's background is cleared only if that view is found inside the SearchView.
        final View searchEditFrame = searchView.findViewById(SupportIds.search_edit_frame);
        if (searchEditFrame != null) {
            searchEditFrame.setBackground(null);
        }
        // onSearchClose returns false, so SearchView keeps its default close behaviour of clearing
        // the query and iconifying.
        searchView.setOnCloseListener(() -> onSearchClose());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Every text change is forwarded, so the fragment filters as the user types. A
                // submit is consumed and does nothing more.
                if (contentFragment instanceof ContactsFragment) {
                    ((ContactsFragment)contentFragment).onSearchInput(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }
        });
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // invalidateOptionsMenu makes onCreateOptionsMenu run again. That re-inflates the
                // menu and restores the create and search items that were hidden on expand.
                invalidateOptionsMenu();
                if (contentFragment instanceof ContactsFragment) {
                    ((ContactsFragment)contentFragment).showSearchView(false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While search is expanded, both the create and search items are hidden. Returning
                // true lets the expansion go ahead.
                menu.findItem(ViewIds.menu_create).setVisible(false);
                menu.findItem(ViewIds.menu_search).setVisible(false);
                if (contentFragment instanceof ContactsFragment) {
                    ((ContactsFragment)contentFragment).showSearchView(true);
                }
                return true;
            }
        });
    }

    private static boolean onSearchClose() {
        return false;
    }
}
