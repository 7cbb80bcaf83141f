/*
 * Hosts a ContactPickerFragment and returns the contact the user picks to the caller as an
 * activity result. Intent extras drive it: invite_type chooses the title and whether a pick runs
 * the user-limit check and the filter alert, contact_can_select_type is a bit mask read by
 * filterContact, and every extra is passed on to the picker. The toolbar search item forwards
 * typed text and expand/collapse events to the picker. onCreate sets mSelectContactFragment, which
 * the search listeners read, while finishWithContact reads mSearchMenuItem, which only
 * onCreateOptionsMenu assigns.
 */
package com.belrazo.mepsdk.profile.presence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.ApplicationDelegate
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.contactlist.MemberItem
import com.belrazo.mepsdk.helpers.MembersCountViewModel
import com.belrazo.mepsdk.util2.SignViewModelFactory
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import contacts.picker.ContactPickerFragment
import contacts.picker.ContactSelectionContract
import dialog.AlertDialogBuilder
import widget.SearchViewIds

class SelectUserActivity : BaseActivity() {
    /**
     * Set in onCreate: either the picker restored in the container or a newly created one.
     */
    private lateinit var mSelectContactFragment: Fragment
    private lateinit var mSearchMenuItem: MenuItem
    private lateinit var mMembersCountViewModel: MembersCountViewModel
    // bit flags of the contact kinds that can be selected
    private var contactCanSelectType = 15

    /**
     * Collapses the search action view first so the picker's search UI is closed. A null contact
     * sets no result and leaves the activity open.
     */
    private fun finishWithContact(c: ContactInfo<*>?) {
        if (mSearchMenuItem.isActionViewExpanded) {
            mSearchMenuItem.collapseActionView()
        }

        if (c != null) {
            // Copying the launching intent returns the caller's own extras along with
            // arg_contact_info.
            val resultIntent = Intent(intent)
            resultIntent.putExtra("arg_contact_info", c)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    // whether can assign / change the selected user to a team
    private fun readCanAssignToTeamFlag(): Boolean {
        // This defaults to true when the extra is absent, so the assign-role alerts in
        // filterContact appear only when a caller passes false.
        return intent.getBooleanExtra("arg_role_can_assign_to_team", true)
    }

    // whether the selection is made for a prepare role
    private fun readPrepareRoleFlag(): Boolean {
        return intent.getBooleanExtra("arg_is_select_prepare_role", false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_select_user)

        // The factory comes from the application-wide instance, while the view model itself is
        // scoped to this activity.
        mMembersCountViewModel =
            ViewModelProvider(
                this,
                SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().application)
            )[MembersCountViewModel::class.java]

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's up arrow acts like the system back action.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The default of 15 sets bits 1, 2, 4 and 8, so every contact kind checked in
        // filterContact is allowed.
        contactCanSelectType = intent?.getIntExtra(
            "contact_can_select_type",
            15
        ) ?: 15
        // Invite type 24 (the default) titles the screen as adding a backup user. Type 25 titles
        // it as selecting a user and also turns on the user-limit check and the filter alert;
        // other values get neither title.
        val inviteType = intent?.getIntExtra(
            "invite_type",
            24
        ) ?: 24
        Log.d("AddBackupUser", "onCreate: inviteType=$inviteType")

        // A non-empty title extra takes priority over the title chosen by invite type.
        val title = intent?.getStringExtra("title")
        if (!title.isNullOrEmpty()) {
            supportActionBar?.setTitle(title)
        } else when (inviteType) {
            24 -> supportActionBar?.setTitle(
                getString(StringRes.Add_backup_user).capitalizeWords()
            )
            25 -> supportActionBar?.setTitle(
                getString(StringRes.select_user).capitalizeWords()
            )
        }

        val contactType = intent?.getIntExtra(
            "contact_type",
            1
        ) ?: 1
        // After re-creation, the fragment manager has already restored the picker into the
        // container, so it is reused instead of adding a second one.
        val f = supportFragmentManager.findFragmentById(ViewIds.fragment_container)

        if (f is ContactPickerFragment) {
            mSelectContactFragment = f
        } else {
            mSelectContactFragment =
                ContactPickerFragment.newInstanceWithArgs(intent?.extras, 0, contactType)
            // The new picker is added only when the container is empty.
            if (supportFragmentManager.findFragmentById(ViewIds.fragment_container) == null) {
                supportFragmentManager.beginTransaction()
                    .add(ViewIds.fragment_container, mSelectContactFragment)
                    .commit()
            }
        }

        (mSelectContactFragment as ContactPickerFragment).setListener(object :
            ContactSelectionContract.SelectionListener {
            // The listener is set again on every onCreate because it captures this activity
            // instance and its inviteType.
            override fun onContactSelected(c: ContactInfo<*>?) {
                // invite type 25 checks the selection against the user limit
                when (inviteType) {
                    // For type 25, the contact is first added to the view model's selection and
                    // all users are fetched. The total is then checked against the board user cap:
                    // if it is exceeded, the selection is undone and the activity stays open,
                    // otherwise the contact is returned.
                    25 -> {
                        mMembersCountViewModel.addSelectedItem(c)
                        mMembersCountViewModel.fetchAllUsers(object : Callback<Map<String, Any>> {
                            override fun onError(code: Int, message: String) {
                                // A failed fetch skips the cap check and returns the contact
                                // anyway.
                                finishWithContact(c)
                            }

                            override fun onSuccess(response: Map<String, Any>) {
                                if (UserCapUtil.checkBoardUsersExceeded(
                                        this@SelectUserActivity,
                                        mMembersCountViewModel.getTotalUsers(),
                                        0
                                    )
                                ) {
                                    mMembersCountViewModel.removeSelectedItem(c)
                                } else {
                                    finishWithContact(c)
                                }
                            }
                        })
                    }
                    else -> finishWithContact(c)
                }
            }

            override fun onSelectionModeChanged(selectionMode: Boolean) {
            }

            // Returns true to let a contact be picked. For User2, bit 1 allows internal users and
            // bit 2 allows bots. For UserTeam, bit 4 allows non-ACD teams and bit 8 allows ACD
            // groups. Example: mask 5 lets internal users and plain teams pass, but blocks bots
            // and ACD groups.
            override fun filterContact(mepContact: MemberItem<*>): Boolean {
                val mepEntity = mepContact.entity
                val bEvaluateValue: Boolean
                val isValidationOk = when (mepEntity) {
                    is User2 -> {
                        (((contactCanSelectType and 1) != 0) || !mepEntity.isInternal) &&
                            (((contactCanSelectType and 2) != 0) || !mepEntity.isBot)
                    }
                    is UserTeam -> {
                        (((contactCanSelectType and 4) != 0) || mepEntity.isAcdGroupType) &&
                            (((contactCanSelectType and 8) != 0) || !mepEntity.isAcdGroupType)
                    }
                    else -> {
                        // Entities that are neither users nor teams always pass validation.
                        true
                    }
                }

                // Only invite type 25 acts on a failed check. For other types, every contact
                // passes even when the mask rejects it.
                bEvaluateValue = if (inviteType == 25) {
                    !isValidationOk
                } else {
                    false
                }
                if (bEvaluateValue) {
                    // If assigning to a team is not allowed, ACD groups get the client-group alert
                    // and everything else gets the assign-role alert. Otherwise a prepare-role
                    // pick gets its own alert, and any remaining case shows an empty message.
                    val message = if (!readCanAssignToTeamFlag()) {
                        if (mepEntity is UserTeam) {
                            if (mepEntity.isAcdGroupType) {
                                getString(StringRes.Assign_role_alert_client_group)
                            } else {
                                getString(StringRes.Assign_role_alert)
                            }
                        } else {
                            getString(StringRes.Assign_role_alert)
                        }
                    } else if (readPrepareRoleFlag()) {
                        getString(StringRes.Prepare_role_selection_alert)
                    } else {
                        ""
                    }

                    AlertDialogBuilder(this@SelectUserActivity)
                        .setTitle(StringRes.Unable_to_select)
                        .setMessage(message)
                        .setNegativeButton(StringRes.OK, null)
                        .show()
                    // Returning false blocks the pick after the alert is shown.
                    return false
                }
                return true
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.menu_search, menu)
        mSearchMenuItem = menu.findItem(ViewIds.action_search)
        val searchView = MenuItemCompat.getActionView(mSearchMenuItem) as SearchView

        // Removes the search plate background when that view exists in the SearchView.
        searchView.findViewById<View>(SearchViewIds.search_plate)?.let {
            it.background = null
        }

        searchView.queryHint = getString(StringRes.Search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing extra because filtering already runs on every text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                val f = mSelectContactFragment
                if (f is ContactPickerFragment) {
                    f.onSearchInput(newText)
                }
                return true
            }
        })
        mSearchMenuItem.isChecked = true
        mSearchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Expanding and collapsing toggle the picker's search mode, and returning true lets
            // the action view open or close.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                val f = mSelectContactFragment
                if (f is ContactPickerFragment) {
                    f.showSearchView(true)
                }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                val f = mSelectContactFragment
                if (f is ContactPickerFragment) {
                    f.showSearchView(false)
                }
                return true
            }
        })
        return true
    }

    companion object IntentFactory {
        /**
         * Only invite and contact type are set here, so the title follows the invite type and the
         * selection mask stays at 15.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            inviteType: Int,
            contactType: Int
        ): Intent {
            val intent = Intent(context, SelectUserActivity::class.java)
            intent.putExtra("invite_type", inviteType)
            intent.putExtra("contact_type", contactType)
            return intent
        }
    }
}
