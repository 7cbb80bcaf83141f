/*
 * Runs a two-step flow in one fragment container: pick a client with ContactPickerFragment, then
 * choose or create a channel in SelectChannelFragment, which is reached through the
 * ChannelSelector interface. onCreate picks the starting step from the intent extras: an existing
 * client user, new-client email or phone details, or neither. The options menu is rebuilt on every
 * back stack change and is set up for whichever fragment the container holds. The channel step's
 * Done action calls startSubmit, and the fragment reports back through setLoading, setDoneEnabled
 * and onSelectionChanged. For a known client, a relation lookup can switch the flow to new-client
 * mode before the channel fragment is created.
 */
package com.belrazo.mepsdk.social;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.feed.CoreManager;
import app.ui.BaseActivity;
import app.ui2.ActionTextView;
import app.util2.StringUtils;
import contacts.picker.ContactPickerFragment;
import contacts.picker.ContactSelectionContract;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.contactlist.MemberItem;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ui.WidgetIds;

public class CreateSocialChannelActivity extends BaseActivity implements ContactSelectionContract.SelectionListener,
        ChannelSelector.ChannelSelectorListener {
    private Toolbar toolbar;
    private MenuItem doneItem;
    /**
     * Non-null only when the client picker step was used. onBackPressed finishes the activity when
     * it is null.
     */
    private Fragment clientFragment;
    /**
     * Always looked up by the tag "SelectChannelFragment" first, so a fragment restored after
     * recreation is reused instead of added twice.
     */
    private Fragment channelFragment;
    private ContactSelectionContract clientFragmentCallback;
    /**
     * True when the intent carries client_user or a non-empty new-client email or phone. It
     * selects the title and navigation icon in setupChannelMenu.
     */
    private boolean hasClientInfo;
    private boolean isNewClient;

    /**
     * Captured from the toolbar the first time the menu is built, then restored in
     * setupChannelMenu for new clients and for the no-client case.
     */
    private Drawable navigationIcon;
    private MenuItem searchItem;
    private ChannelSelector channelSelector;

    /**
     * Clicks on the custom Done view go through onOptionsItemSelected, so they share the menu
     * item's path into startSubmit.
     */
    private void onDoneClick(View v) {
        onOptionsItemSelected(doneItem);
    }

    /**
     * True swaps Done for a progress layout. False rebuilds the Done text view and enables it.
     * Before the menu exists doneItem is null and the call is ignored.
     */
    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            if (doneItem != null) {
                doneItem.setActionView(LayoutRes.action_progress);
            }
        } else {
            if (doneItem != null) {
                showDoneButton();
                setDoneEnabled(true);
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Done is drawn as a custom action view, so the view is enabled rather than the menu item.
     * While the progress layout is showing, that layout is what gets toggled.
     */
    @Override
    public void setDoneEnabled(boolean enable) {
        if (doneItem != null && doneItem.getActionView() != null) {
            doneItem.getActionView().setEnabled(enable);
        }
    }

    @Override
    public void onSelectionChanged(ContactInputAdapter.ContactItem contactItem) {
        // A null item or one whose isValid is false disables Done.
        setDoneEnabled(contactItem != null && contactItem.isValid());
    }

    @Override
    public boolean canSelectMember(MemberItem memberItem) {
        return true;
    }

    /**
     * The loop keeps the last relation and the last conversation seen. The client counts as new
     * unless a relation exists, and with a relation only if it is blocked and a conversation also
     * exists. Examples: conversation only gives true; an unblocked relation plus a conversation
     * gives false; a blocked relation plus a conversation gives true; a blocked relation alone
     * gives false. The action runs in every case.
     */
    private static void checkRelationsThen(List<UserBinder> binders, AtomicReference<Boolean> newClient, Runnable action) {
        if (binders == null || binders.isEmpty()) {
            newClient.set(Boolean.TRUE);
            action.run();
            return;
        }

        UserBinder relation = null;
        UserBinder oneOne = null;
        for (UserBinder binder : binders) {
            if (binder.isRelation()) {
                relation = binder;

            } else if (binder.isConversation()) {
                oneOne = binder;
            }

        }
        newClient.set(Boolean.TRUE);
        if (relation != null) {
            newClient.set(BinderUtil.isBlockedBinder(relation) && oneOne != null);
        }
        action.run();

    }

    /**
     * The progress layout replaces the clickable Done view before submit, so it cannot be tapped
     * again until setLoading(false) restores it.
     */
    private void startSubmit() {
        if (doneItem != null) {
            doneItem.setActionView(LayoutRes.action_progress);
        }
        if (channelSelector != null) {
            channelSelector.submit();
        }
    }

    private void showDoneButton() {
        // A new ActionTextView is built on each call, with its label chosen by isNewClient.
        // doneItem must already be set, which both callers ensure.
        ActionTextView done = new ActionTextView(this);
        done.setText(getString(isNewClient ? StringRes.done_new_client : StringRes.done_existing_client));
        done.setOnClickListener(this::onDoneClick);
        doneItem.setActionView(done);
    }

    private void showClientFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // An existing picker is reused by tag. Its listener is set again below so a restored
        // fragment reports to this activity instance.
        clientFragment = fm.findFragmentByTag(ContactPickerFragment.TAG);
        if (clientFragment == null) {
            Bundle args = new Bundle();
            args.putString("arg_open_from", "open_from_social");
            clientFragment = ContactPickerFragment.newInstanceWithArgs(args, 0, 2);
            fm.beginTransaction().add(ViewIds.fragment_container, clientFragment, ContactPickerFragment.TAG).commit();
        }
        clientFragmentCallback = (ContactSelectionContract) clientFragment;
        clientFragmentCallback.setListener(CreateSocialChannelActivity.this);
    }

    /**
     * Extras are written only for a non-null user. Without them, onCreate finds no client info and
     * starts at the client picker.
     */
    public static Intent createIntent(Context context, User2 user, boolean isNewClient) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (null != user) {
            intent.putExtra("is_new_client", isNewClient);
            UserObjectVO userObjectVO = new UserObjectVO();
            userObjectVO.copyFrom(user);
            intent.putExtra("client_user", Parcels.wrap(userObjectVO));
        }
        return intent;
    }

    /**
     * Always marks the client as new. onCreate treats the intent as carrying client info only if
     * the email or phone is non-empty, so a name alone leads to the picker.
     */
    public static Intent createIntent(Context context, String name, String firstName,
                                      String lastName, String email, String phoneNumber,
                                      String formatPhoneNumber, boolean openProfile) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("is_new_client", true);
        intent.putExtra("is_new_client_name", name);
        intent.putExtra("is_new_client_first_name", firstName);
        intent.putExtra("is_new_client_last_name", lastName);
        intent.putExtra("is_new_client_email", email);
        intent.putExtra("is_new_client_phone_num", phoneNumber);
        intent.putExtra("is_new_client_format_phone_num", formatPhoneNumber);
        intent.putExtra("open_profile", openProfile);
        return intent;
    }

    private void setupChannelMenu(@NonNull Menu menu) {
        if (hasClientInfo) {
            toolbar.setTitle(StringRes.title_client);
            if (isNewClient) {
                toolbar.setNavigationIcon(navigationIcon);
            } else {
                toolbar.setNavigationIcon(ResourceIdsMain.ic_back);
            }
        } else {
            toolbar.setTitle(StringRes.title_select_channel);
            toolbar.setNavigationIcon(navigationIcon);
        }

        getMenuInflater().inflate(MenuRes.menu_create_channel, menu);

        doneItem = menu.findItem(ViewIds.action_create);

        // Done is created and then disabled until the channel fragment reports a valid selection.
        showDoneButton();

        setDoneEnabled(false);

        // Coming from the picker, the picker is hidden and the channel fragment shown in the same
        // container.
        if (clientFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .hide(clientFragment)
                    .show(channelFragment)
                    .commit();
        }
    }

    private void onNavigateUp(View v) {
        onBackPressed();
    }

    private void showClientOrChannel(User2 client, boolean hasClientInfo) {

        channelFragment = getSupportFragmentManager().findFragmentByTag("SelectChannelFragment");
        // An AtomicReference lets the runnable and the async callback share a value that
        // checkRelationsThen can still change after the lambda captures it.
        AtomicReference<Boolean> newClient = new AtomicReference<>();
        newClient.set(hasClientInfo);
        Runnable showChannelRunnable = () -> showChannelFragment(client, newClient);

        User2 user = CoreManager.getInstance().getSyncManager().getMember(client.getUserId());
        // The relation query runs only for the first channel fragment, with client info present
        // and the client found as a member. In every other case, including a picker click
        // (hasClientInfo false, so newClient stays false), the channel fragment is shown at once.
        if (channelFragment == null && hasClientInfo && user != null) {
            CoreManager.getInstance().getSessionManager().queryMyRelationConversations(user.getUserId(), 7, new Callback<List<UserBinder>>() {
                @Override
                public void onSuccess(List<UserBinder> binders) {
                    checkRelationsThen(binders, newClient, showChannelRunnable);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("CreateSocialChannelActivity", "queryMyRelationConversations: errorCode = {}, message = {}", errorCode, message);
                    // On failure the flow still continues, with newClient left at its starting
                    // value of hasClientInfo.
                    showChannelRunnable.run();
                }
            });
        } else {
            showChannelRunnable.run();
        }
    }

    private void showNewClientForm(Bundle args) {

        channelFragment = getSupportFragmentManager().findFragmentByTag("SelectChannelFragment");
        if (channelFragment == null) {
            // Unlike showChannelFragment, the new-client form is not added to the back stack, so
            // back leaves the activity.
            channelFragment = SelectChannelFragment.newInstanceFromBundle(args, true);
            getSupportFragmentManager().beginTransaction().add(ViewIds.fragment_container, channelFragment, "SelectChannelFragment").commit();
        }
        channelSelector = (ChannelSelector) channelFragment;
        channelSelector.setListener(this);
    }

    private void showChannelFragment(User2 client, AtomicReference<Boolean> newClient) {
        if (channelFragment == null) {
            channelFragment = SelectChannelFragment.newInstanceForClient(client, newClient.get());
            // Added to the back stack, so back returns to the picker; the back stack listener then
            // rebuilds the client menu.
            getSupportFragmentManager().beginTransaction().add(ViewIds.fragment_container, channelFragment, "SelectChannelFragment").addToBackStack(null).commit();
        }
        channelSelector = (ChannelSelector) channelFragment;
        channelSelector.setListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_create_social_channel);

        toolbar = this.findViewById(ViewIds.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);

        ActionBar bar = this.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        Intent args = getIntent();
        // && binds tighter than ||, so each clause carries its own null check on args.
        hasClientInfo = args != null && args.getParcelableExtra("client_user") != null ||
                args != null && !StringUtils.isNullOrEmpty(args.getStringExtra("is_new_client_email")) ||
                args != null && !StringUtils.isNullOrEmpty(args.getStringExtra("is_new_client_phone_num"));
        isNewClient = args != null && args.getBooleanExtra("is_new_client", false);
        if (hasClientInfo) {
            toolbar.setNavigationIcon(ResourceIdsMain.ic_back);
            setTitle(StringRes.title_client);
            UserObjectVO client = Parcels.unwrap(args.getParcelableExtra("client_user"));
            // With no client_user extra, only the new-client fields are present, and they are
            // copied into the form's arguments.
            if (client == null) {
                Bundle new_args = new Bundle();
                new_args.putString("is_new_client_name", args.getStringExtra("is_new_client_name"));
                new_args.putString("is_new_client_first_name", args.getStringExtra("is_new_client_first_name"));
                new_args.putString("is_new_client_last_name", args.getStringExtra("is_new_client_last_name"));
                new_args.putString("is_new_client_email", args.getStringExtra("is_new_client_email"));
                new_args.putString("is_new_client_phone_num", args.getStringExtra("is_new_client_phone_num"));
                new_args.putString("is_new_client_format_phone_num", args.getStringExtra("is_new_client_format_phone_num"));
                new_args.putBoolean("open_profile", args.getBooleanExtra("open_profile", false));
                showNewClientForm(new_args);
            } else {
                showClientOrChannel(client.toUserObject(), true);
            }
        } else {
            setTitle(StringRes.title_select_client);
            showClientFragment();
            // After recreation the channel fragment may already exist, so its listener is
            // reattached here.
            channelFragment = getSupportFragmentManager().findFragmentByTag("SelectChannelFragment");
            if (channelFragment != null) {
                channelSelector = (ChannelSelector) channelFragment;
                channelSelector.setListener(this);
            }
        }

        // The menu depends on the fragment in the container, so every back stack change rebuilds
        // it.
        getSupportFragmentManager().addOnBackStackChangedListener(this::invalidateOptionsMenu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (navigationIcon == null) {
            navigationIcon = toolbar.getNavigationIcon();
        }
        // A container holding neither fragment type gets no menu of its own, only the superclass
        // result.
        Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.fragment_container);
        if (fragment instanceof ContactPickerFragment) {
            setupClientMenu(menu);
        } else if (fragment instanceof SelectChannelFragment) {
            setupChannelMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This calls the superclass directly, so the finish check in this class's
            // onBackPressed is skipped for the toolbar home item.
            super.onBackPressed();
            return true;
        } else if (id == ViewIds.action_create) {
            startSubmit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Without a picker there is nothing to return to. For example, popping a channel fragment
        // added from onCreate would leave an empty container, so the activity finishes.
        if (clientFragment == null) {
            finish();
        }
    }

    private void setupClientMenu(@NonNull Menu menu) {
        toolbar.setNavigationIcon(ResourceIdsMain.ic_back);
        setTitle(StringRes.title_select_client);
        getMenuInflater().inflate(MenuRes.menu_search_client, menu);
        searchItem = menu.findItem(ViewIds.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // 移除搜索框下面的线
        final View searchUnderlying = searchView.findViewById(WidgetIds.search_plate);
        if (searchUnderlying != null) {
            searchUnderlying.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.hint_search_clients));

        // 搜索
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                if (clientFragment != null) {
                    ((ContactPickerFragment) clientFragment).onSearchInput(newText);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                return true;
            }
        });
        searchItem.setChecked(true);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (clientFragment != null) {
                    ((ContactPickerFragment) clientFragment).showSearchView(true);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (clientFragment != null) {
                    ((ContactPickerFragment) clientFragment).showSearchView(false);
                }
                return true;
            }
        });
        // The picker is shown again because setupChannelMenu hid it when the channel step began.
        if (clientFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .show(clientFragment)
                    .commit();
        }
    }

    @Override
    public void onContactItemClick(ContactInfo contactData) {
        // Any open search is collapsed before moving on from the picker.
        if (null != searchItem && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        if (contactData == null) {
            Log.w("CreateSocialChannelActivity", "onContactItemClick: invalid contact!");
            return;
        }

        Object object = contactData.getTarget();
        // Only targets of type User2 continue to the channel step; any other target is ignored.
        if (object instanceof User2) {
            showClientOrChannel((User2) object, false);
        }
    }
}
