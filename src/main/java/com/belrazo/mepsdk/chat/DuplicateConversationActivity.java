/*
 * Hosts a contact picker and sends a duplicate-conversation request to a presenter. onCreate reads
 * the source binder from the intent, adds or reuses the picker fragment, and wires up the
 * presenter and a members-count view model. The picker reports through onEnabledChanged, and the
 * Create action is enabled only while the stored name is non-empty. Submitting swaps the action
 * for a progress view and turns off multi-select. The user cap dialog, error code 120 and the OK
 * button of the error dialog each bring the button back and turn multi-select on again, while
 * success finishes the activity and opens the new chat.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.ApplicationDelegate;
import app.contacts.ui.ContactListView;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;
import app.ui2.ActionTextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.helpers.MembersCountViewModel;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.mepsdk.workflow.DuplicateConversationPresenter;
import com.belrazo.mepsdk.workflow.DuplicateConversationView;
import app.contacts.ui.ContactPickerFragment;

import dialog.AlertDialogBuilder;

import org.parceler.Parcels;

/**
 * Copies an existing conversation into a new one. The name comes from the picker's search text and
 * the members from its selection. The outcome arrives through the DuplicateConversationView callbacks.
 */
public class DuplicateConversationActivity extends BaseActivity implements ContactListView.ContactListListener, DuplicateConversationView {
    private Toolbar toolbar;
    private Drawable navIcon;
    private MenuItem menuItem;
    private ActionTextView actionButton;
    private ContactListView fragment;
    private UserBinder binder;
    private TextView titleView;
    private MembersCountViewModel viewModel;
    /**
     * Starts empty, so the Create action stays disabled until the picker reports non-blank search
     * text.
     */
    private String name = "";

    private DuplicateConversationPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityDuplicateConversation);
        toolbar = findViewById(ViewIds.toolbar);
        titleView = ((TextView) toolbar.findViewById(ViewIds.toolbarTitle));
        titleView.setText(ApplicationDelegate.getStringById(StringRes.duplicateConversationTitle));

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (navIcon == null) {
            navIcon = toolbar.getNavigationIcon();
        }

        // The source conversation arrives as a Parceler-wrapped UserBinderVO under "user_binder".
        // If it is missing or of another type, binder stays null and is passed on to the presenter
        // as null.
        if (getIntent().getExtras() != null) {
            Object wrapped = Parcels.unwrap(getIntent().getExtras().getParcelable("user_binder"));
            if (wrapped instanceof UserBinderVO) {
                binder = ((UserBinderVO) wrapped).toUserBinder();
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // The picker is added only when the container is empty. After recreation the existing
        // fragment is assigned to the fragment field and given this activity as its listener.
        if (fm.findFragmentById(ViewIds.fragmentContainer) == null) {

            ContactPickerFragment newFragment = new ContactPickerFragment();
            // The picker receives the same extras as this activity.
            newFragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.fragmentContainer, newFragment);
            transaction.commit();

            fragment = newFragment;
            newFragment.setListener(this);
        } else {
            ContactPickerFragment existing = (ContactPickerFragment) fm.findFragmentById(ViewIds.fragmentContainer);
            fragment = existing;
            existing.setListener(this);
        }

        // A new presenter is created on every onCreate and attached to this activity, which
        // receives its results through onConversationReady and showError.
        presenter = new DuplicateConversationPresenter();
        presenter.initialize(null);
        presenter.attachView(this);
        SignViewModelFactory factory = SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication());
        // Scoped to this activity by ViewModelProvider. submit reads its total user count for the
        // cap check.
        viewModel = new ViewModelProvider(this, factory).get(MembersCountViewModel.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The navigation icon is replaced each time the menu is created.
        toolbar.setNavigationIcon(ResourceIdsMain.navigationIcon);
        getMenuInflater().inflate(MenuRes.duplicateConversation, menu);
        menuItem = menu.findItem(ViewIds.menuCreate);
        actionButton = new ActionTextView(this);
        actionButton.setText(getString(StringRes.createAction));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(menuItem);
            }
        });
        // The menu item shows a custom text button instead of a plain title. Its enabled state is
        // synced right away because the picker may already have reported a name before the menu
        // existed.
        menuItem.setActionView(actionButton);
        updateSubmitState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Both branches still fall through to the superclass handler.
        if (id == android.R.id.home) {
            finish();
        } else if (id == ViewIds.menuCreate) {
            submit(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless a picker exists and a name has been entered.
     */
    private void submit(MenuItem item) {
        if (fragment != null) {
            if (!TextUtils.isEmpty(name)) {
                // The progress view replaces the Create button, and multi-select is turned off
                // while the request is pending. Each failure path restores both.
                menuItem.setActionView(LayoutRes.actionProgress);
                fragment.setMultiSelect(false);

                long max = UserCapUtil.getBoardUsersMax();
                int count = viewModel.getTotalUsers();
                // A cap of zero skips the check. Example: with a cap of 100 and 101 total users,
                // the limit dialog appears, the button and multi-select are restored, and no
                // request is sent.
                if (max != 0 && count > max) {
                    UserCapUtil.showUserLimitDialog(this, count, max, 0);
                    super.onOptionsItemSelected(item);
                    menuItem.setActionView(actionButton);
                    fragment.setMultiSelect(true);
                    return;
                }

                // The name is trimmed again and sent together with the source binder and the
                // picker's current selection.
                if (presenter != null)
                    presenter.findDuplicate(binder, name.trim(), fragment.getSelectedContacts());
            }
        }
    }

    @Override
    public void onEnabledChanged(boolean enable) {
        // Called by the picker. The enable flag is ignored, and only the trimmed search text
        // decides the button state.
        name = fragment.getSearchText().trim();
        updateSubmitState();
    }

    private void updateSubmitState() {
        // Guarded because the picker can report before onCreateOptionsMenu has created the button.
        if (actionButton != null)
            actionButton.setEnabled(!TextUtils.isEmpty(name.trim()));
    }

    /*
    *  DuplicateConversationView
    * */
    @Override
    public void onConversationReady(UserBinder binder) {
        // The parameter is the new conversation and shadows the field holding the source. The
        // activity finishes before the new chat is opened.
        UiUtils.showTextToast(this, getString(StringRes.conversationDuplicated));
        finish();
        new OpenChat(this, null).openChat(binder);
    }

    @Override
    public void showError(int errCode, String message) {
        // Code 120 shows the user-cap error dialog and restores the Create button and multi-select
        // at once, without waiting for the dialog.
        if (errCode == 120) {
            UserCapUtil.showErrorDialog(this);
            menuItem.setActionView(actionButton);
            fragment.setMultiSelect(true);
            return;
        }

        // Codes 408 and 3000 get the connection-error texts and any other code gets the generic
        // ones. In both cases the message argument is not shown, and the button comes back only
        // when OK is pressed.
        if (errCode == 408 || errCode == 3000) {
            showErrorDialog(StringRes.connectionErrorTitle, StringRes.connectionErrorMessage, StringRes.ok);
        } else {
            showErrorDialog(StringRes.errorTitle, StringRes.errorMessage, StringRes.ok);
        }
    }

    private void showErrorDialog(int titleResId, int msgResId, int okResId) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        // Pressing OK puts the Create button back and re-enables multi-select, so the user can
        // change the name or selection and submit again.
        builder.setDialogTitle(titleResId).setMessage(msgResId).setPositiveButton(okResId, (dialog, which) -> {
            restoreActionView(dialog, which);
        });
        builder.showDialog();
    }

    private void restoreActionView(DialogInterface dialogInterface, int which) {
        menuItem.setActionView(actionButton);
        fragment.setMultiSelect(true);
    }
}
