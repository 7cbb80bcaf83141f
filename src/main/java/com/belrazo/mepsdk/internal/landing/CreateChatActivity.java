/*
 * Lets the user start a conversation: an options screen searches contacts and offers private chat,
 * project group, social channel and invitation, while a contact picker collects a group name and
 * members. Both screens live in one fragment container, and back stack changes rebuild the toolbar
 * menu, which shows a search field or a done button depending on the top fragment. An empty
 * container finishes the activity. Group creation goes through the presenter, which reports back
 * through onGroupCreated or showError. The shared searchText field mirrors the picker's name text
 * and gates the done button.
 */
package com.belrazo.mepsdk.internal.landing;

import app.landing.CreateChatPresenter;
import app.landing.CreateChatPresenterImpl;
import app.landing.CreateChatView;
import app.ui.BaseActivity;

import app.contacts.ui.ContactPickerFragment;
import app.contacts.ui.ContactListView;
import app.contacts.ui.MemberListFragment;
import app.contacts.ui.OptionsFragment;
import app.contacts.ui.OptionsView;
import app.contacts.ui.SearchController;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewKt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.ViewMarginUtils;
import com.belrazo.mepsdk.helpers.WindowEdgeUtils;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import app.callback.ResultCallback;
import chat2.PrivateChatCreator;
import dialog.AlertDialogBuilder;
import widget.SearchViewIds;

import java.util.ArrayList;
import java.util.List;

import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.MenuRes;
import app.resources.ClientInternal;

public class CreateChatActivity extends BaseActivity
        implements CreateChatView, SearchController, OptionsView.OptionsListener {

    private static final String TAG = "CreateChatActivity";
    /**
     * Created and attached at the end of onCreate and set to null in onDestroy, so later callers
     * check it for null.
     */
    private CreateChatPresenter presenter;
    /**
     * Assigned only when onCreate adds the options fragment to an empty container; the search
     * listeners null-check it for the picker-first path.
     */
    private OptionsView contactsFragment;
    /**
     * Set whenever a picker fragment is added, either in onCreate from the intent extra or in
     * onCreateProjectClick. The done and error handlers read it.
     */
    private ContactListView memberPicker;
    private Toolbar toolbar;
    private TextView titleView;
    private MenuItem searchMenuItem;
    private Button doneButton;
    private Drawable navigationIcon;
    /**
     * Holds the last group name text copied from the picker. It starts empty, is cleared when the
     * options screen returns to the top and after a done click, and seeds the "data" argument of
     * each new picker.
     */
    private String searchText = "";
    private View loadingView;

    /** Receiver used to handle the close activity. */
    private BroadcastReceiver closeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the close action finishes the activity; any other action delivered here
                    // is ignored.
                    if ("action_close_activity".equals(intent.getAction())) {
                        Log.i(TAG, "onReceive: ACTION_CLOSE_ACTIVITY");
                        finish();
                    }
                }
            };

    /**
     * The list is cast to ArrayList before being stored, so callers must pass an ArrayList or the
     * cast throws ClassCastException. An Application context gets FLAG_ACTIVITY_NEW_TASK because
     * it has no task of its own to start into.
     */
    public static Intent createIntent(Context context, List<ContactInfo> invitedMembers) {
        Intent intent = new Intent(context, CreateChatActivity.class);
        if (context instanceof Application) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(
                "extra_arg_invited_members", (ArrayList<? extends Parcelable>) invitedMembers);
        return intent;
    }

    /**
     * A null contact does nothing. Otherwise a progress dialog covers the request. On success the
     * progress is dismissed, this activity finishes and the chat with the returned id opens; on
     * error only the progress is dismissed and the user stays here.
     */
    private void createPrivateChat(ContactInfo contactInfo) {
        if (contactInfo != null) {
            ProgressHelper.showSimple(this);
            PrivateChatCreator callback =
                    new PrivateChatCreator(
                            new ResultCallback<String>() {
                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(
                                            TAG,
                                            "CreatePrivateChat: errorCode={}, errorMsg={}",
                                            errorCode,
                                            errorMsg);
                                    ProgressHelper.dismiss2();
                                }

                                @Override
                                public void onSuccess(String groupId) {
                                    Log.e(TAG, "CreatePrivateChat: success");
                                    ProgressHelper.dismiss2();
                                    finish();
                                    MepClient.openChat(groupId, 0L, null);
                                }
                            });

            // The request is made for the contact's user, not the ContactInfo wrapper.
            callback.execute(contactInfo.getUser());
        }
    }

    /**
     * Moves the top inset onto the toolbar's top margin and the bottom inset onto the target's
     * bottom margin, keeping every other margin. For example, a toolbar with margins 16/0/16/0 and
     * a top inset of 48 ends up 16/48/16/0.
     */
    private void applyInsets(View targetView, int top, int bottom) {
        int insetStart = ViewKt.getMarginLeft(toolbar);
        int insetEnd = ViewKt.getMarginRight(toolbar);
        ViewMarginUtils.setMargins(toolbar, insetStart, top, insetEnd, ViewKt.getMarginBottom(toolbar));

        insetStart = ViewKt.getMarginLeft(targetView);
        insetEnd = ViewKt.getMarginRight(targetView);
        ViewMarginUtils.setMargins(targetView, insetStart, ViewKt.getMarginTop(targetView), insetEnd, bottom);
    }

    /**
     * Copies the picker's current text into searchText so the done button reflects it.
     */
    private void onInvitedMembersChanged(boolean cleanSearch) {
        searchText = memberPicker.getSearchText();
        updateDoneButton();
    }

    /**
     * Same sync as onInvitedMembersChanged, registered on pickers opened from the options screen.
     */
    private void onProjectFragmentChanged(boolean cleanSearch) {
        searchText = memberPicker.getSearchText();
        updateDoneButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activityCreateChat);

        IntentFilter filter = new IntentFilter("action_close_activity");
        // Registered here and unregistered in onDestroy, so the activity can be closed from
        // elsewhere for its whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter);

        toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        titleView = toolbar.findViewById(ViewIds.toolbarTitle);
        titleView.setText(StringRes.createChatTitle);
        // Edge-to-edge insets are applied only when AndroidUtils.isSupported returns true, and
        // only to the fragment container and toolbar.
        if (AndroidUtils.isSupported()) {
            View decorView = findViewById(ViewIds.fragmentContainer);
            WindowEdgeUtils.applyEdgeToEdge(
                    this, (top, bottom) -> applyInsets(decorView, top, bottom));
        }

        // The current occupant is looked up first so the options fragment is not added twice into
        // a container that already holds a fragment.
        Fragment contentFragment =
                getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
        // With preset members the picker is the first screen. Its single back stack entry means
        // popping it empties the container, and onBackStackChanged then finishes the activity.
        if (getIntent() != null
                && getIntent().hasExtra("extra_arg_invited_members")) {
            Fragment invitedMembersFragment =
                    ContactPickerFragment.newInstance(
                            getIntent()
                                    .getParcelableArrayListExtra("extra_arg_invited_members"));
            // searchText is still empty here, so the picker starts with a blank name.
            invitedMembersFragment.getArguments().putString("data", searchText);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(ViewIds.fragmentContainer, invitedMembersFragment, ContactPickerFragment.TAG)
                    .addToBackStack(OptionsFragment.TAG)
                    .commit();

            memberPicker = (ContactPickerFragment) invitedMembersFragment;
            // The listener is set on the instance directly, right after the asynchronous commit,
            // before the fragment is attached.
            memberPicker.setListener(this::onInvitedMembersChanged);
        } else {
            if (contentFragment == null) {
                OptionsFragment optionsFragment = new OptionsFragment();
                FragmentTransaction fragmentTransaction =
                        getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(ViewIds.fragmentContainer, optionsFragment);
                fragmentTransaction.addToBackStack(OptionsFragment.TAG);
                fragmentTransaction.commit();
                // The options fragment reports contact taps and the create actions back through
                // this activity's OptionsListener methods.
                optionsFragment.setListener(this);
                contactsFragment = optionsFragment;
            }
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);

        presenter = new CreateChatPresenterImpl();
        // initialize runs before attachView, so the presenter is set up before it can call back
        // into this view.
        presenter.initialize(null);
        presenter.attachView(this);
    }

    /**
     * Rebuilds the menu when a known fragment is on top, and finishes when nothing is left, for
     * example after back pops the only entry. Returning to the options screen also clears
     * searchText, so the next picker's done button starts disabled.
     */
    private void onBackStackChanged() {
        Fragment last =
                getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);

        if (last instanceof OptionsFragment) {
            invalidateOptionsMenu();
            searchText = "";
        } else if (last instanceof MemberListFragment) {
            invalidateOptionsMenu();
        } else if (last instanceof ContactPickerFragment) {
            invalidateOptionsMenu();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared because the menu is rebuilt for whichever fragment is on top. A
        // MemberListFragment on top gets an empty menu.
        menu.clear();
        Fragment last =
                getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);

        if (last instanceof OptionsFragment) {
            setupSearchMenu(menu);
        } else if (last instanceof ContactPickerFragment) {
            // The title depends on whether the current user's feature flag is enabled, with each
            // word capitalized.
            titleView.setText(
                    MXKtxKt.capitalizeWords(
                            getString(
                                    MyProfileInteractorImpl.getInstance()
                                                    .getCurrentUser()
                                                    .isFeatureEnabled()
                                            ? StringRes.projectTitleAlternate
                                            : StringRes.projectTitle)));
            toolbar.setNavigationIcon(ResourceIdsMain.toolbarNavIcon);
            getMenuInflater().inflate(MenuRes.doneMenu, menu);
            MenuItem menuItem = menu.findItem(ViewIds.doneItem);
            // Both views come from the done item's action view. The done click and error handlers
            // use them, so they rely on this picker menu having been built.
            doneButton = menuItem.getActionView().findViewById(ViewIds.doneButton);
            loadingView = menuItem.getActionView().findViewById(ViewIds.loadingView);
            doneButton.setText(StringRes.doneButtonText);
            doneButton.setOnClickListener(this::onDoneClick);
            updateDoneButton();
        }
        return true;
    }

    /**
     * Enabled only for text that is non-blank after trimming: "  " gives "" and disables the
     * button, while " Team " enables it. Before the picker menu exists, doneButton is null and
     * nothing happens.
     */
    private void updateDoneButton() {
        if (doneButton != null) {
            doneButton.setEnabled(!TextUtils.isEmpty(searchText.trim()));
        }
    }

    /**
     * Undoes the waiting state set by onDoneClick: shows the done button, hides the spinner and
     * unlocks member selection.
     */
    private void resetAfterError(DialogInterface dialog, int which) {
        doneButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        memberPicker.setMultiSelect(true);
    }

    /**
     * Only a name that is non-blank after trimming starts creation. For example, "  Sales " calls
     * createGroupChat("Sales", selected contacts). The button is hidden, the spinner shown and
     * selection locked until the presenter answers through onGroupCreated or showError.
     */
    private void onDoneClick(View view) {
        if (memberPicker != null) {
            String groupName = memberPicker.getSearchText();
            if (!TextUtils.isEmpty(groupName.trim())) {
                doneButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                memberPicker.setMultiSelect(false);
                List<ContactInfo> invitedMembers = memberPicker.getSelectedContacts();
                presenter.createGroupChat(groupName.trim(), invitedMembers);
            }
            // Cleared even when the name was blank. The button state is not recomputed here.
            searchText = "";
        }
    }

    private void setupSearchMenu(Menu menu) {
        // The toolbar's first navigation icon is captured once, before this method replaces it.
        if (navigationIcon == null) {
            navigationIcon = toolbar.getNavigationIcon();
        }

        toolbar.setNavigationIcon(ResourceIdsMain.toolbarNavIcon);
        titleView.setText(StringRes.createChatTitle);
        getMenuInflater().inflate(MenuRes.searchMenu, menu);
        searchMenuItem = menu.findItem(ViewIds.searchMenuItem);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        View searchPlate = searchView.findViewById(SearchViewIds.searchPlate);
        // The search plate background is removed only when that view exists in the SearchView.
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.searchHint));
        // Submitting does nothing. Each text change is forwarded to the options fragment for
        // filtering.
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (contactsFragment != null) {
                            contactsFragment.setSearchText(newText);
                        }
                        return true;
                    }
                });

        searchMenuItem.setChecked(true);
        // Expanding the search sets the options fragment to loading and hides its options, and
        // collapsing reverses both. Returning true lets each expand or collapse proceed.
        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        if (contactsFragment != null) {
                            contactsFragment.setLoading(false);
                        }
                        if (contactsFragment != null) {
                            contactsFragment.setOptionsVisible(true);
                        }
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        if (contactsFragment != null) {
                            contactsFragment.setLoading(true);
                        }
                        if (contactsFragment != null) {
                            contactsFragment.setOptionsVisible(false);
                        }
                        return true;
                    }
                });
    }

    @Override
    public void onContactSelected(ContactInfo contactData) {
        // Tapping a contact starts a private chat with that contact straight away.
        createPrivateChat(contactData);
    }

    @Override
    public void onCreateProjectClick(View view) {
        // The picker opened from the options screen has no preset members. Replacing the options
        // screen and adding to the back stack lets back return to it.
        Fragment invitedMembersFragment = ContactPickerFragment.newInstance(null);
        invitedMembersFragment.getArguments().putString("data", searchText);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(ViewIds.fragmentContainer, invitedMembersFragment, ContactPickerFragment.TAG)
                .addToBackStack(OptionsFragment.TAG)
                .commit();

        memberPicker = (ContactPickerFragment) invitedMembersFragment;
        memberPicker.setListener(this::onProjectFragmentChanged);
    }

    @Override
    public void onCreateSocialClick(View view) {
        // The social channel screen opens on top, and this activity stays in the task.
        startActivity(CreateSocialChannelActivity.createIntent(this, null, false));
    }

    public void onInviteClientClick(View view) {
        startActivity(SendInvitationActivity.createRelationChatIntent(this, ClientInternal.isGroupClient()));
    }

    @Override
    public void showError(int errCode, String errMsg) {
        // Code 120 shows the UserCapUtil dialog and restores the picker state immediately. Codes
        // 408 and 3000 show the timeout dialog, and any other code shows the generic one; in those
        // cases the picker state is restored only when OK is tapped.
        switch (errCode) {
            case 120:
                UserCapUtil.showErrorDialog(this);
                doneButton.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                memberPicker.setMultiSelect(true);
                break;
            case 408:
            case 3000:
                showErrorDialog(
                        StringRes.timeoutErrorTitle,
                        StringRes.timeoutErrorMessage,
                        StringRes.okButtonText);
                break;
            default:
                showErrorDialog(
                        StringRes.errorTitle,
                        StringRes.errorMessage,
                        StringRes.okButtonText);
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so the positive button is the only way out and
     * resetAfterError always runs.
     */
    private void showErrorDialog(int titleResId, int messageResId, int positiveButtonResId) {
        new AlertDialogBuilder(this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(positiveButtonResId, (dialog, which) -> resetAfterError(dialog, which))
                .setCancelable(false)
                .show();
    }

    @Override
    public void collapseActionView() {
        // Collapses the search only when it is expanded; before the search menu exists,
        // searchMenuItem is null and nothing happens.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
    }

    @Override
    public void onGroupCreated(UserBinder binder) {
        OpenChat openChat = new OpenChat(this, null);
        // The new group's chat opens before this activity finishes.
        openChat.openChat(binder);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state is discarded so fragments are not restored.
        outState.clear();
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            // The presenter is cleaned up and dropped. Unregistering balances the onCreate
            // registration, and any progress dialog tied to this activity is dismissed.
            presenter.cleanup();
            presenter = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        ProgressHelper.dismissFor(this);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            // The view is detached here, but the presenter itself is released only in onDestroy.
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back, so it pops the fragment back stack; the superclass still
            // receives the item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void clearSearch() {}
}
