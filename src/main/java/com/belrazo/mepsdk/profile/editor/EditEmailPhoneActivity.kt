/*
 * Hosts a single ContactEditFragment that edits either an email or a phone number. createIntent
 * puts an edit type and whichever values are non-null into the intent. onCreate then copies the
 * type and the matching value into the fragment's arguments. Back presses close the activity
 * rather than popping the fragment off the back stack.
 */
package com.belrazo.mepsdk.profile.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.profile.ContactEditFragment
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseActivity

class EditEmailPhoneActivity : BaseActivity() {
    override fun onBackPressed() {
        val fm: FragmentManager = getSupportFragmentManager()
        // The fragment was added to the back stack, so the default behavior would pop it and leave
        // an empty container. Finishing here closes the screen in one step.
        if (fm.findFragmentById(ViewIds.fragment_container) is ContactEditFragment) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_edit_email_phone)
        val intent: Intent = getIntent()
        // A missing type defaults to 0, so the email branch is used.
        val type: Int = intent.getIntExtra(KEY_ARG_EDIT_TYPE, 0)
        val email: String? = intent.getStringExtra(KEY_ARG_EMAIL)
        val phone: String? = intent.getStringExtra(KEY_ARG_PHONE)
        val args = Bundle()
        args.putInt(KEY_ARG_EDIT_TYPE, type)
        // Type 0 forwards only the email and type 1 only the phone. Any other type forwards just
        // the type code.
        when (type) {
            0 -> args.putString(KEY_ARG_EMAIL, email)
            1 -> args.putString(KEY_ARG_PHONE, phone)
        }
        val fragment: Fragment = ContactEditFragment()
        fragment.setArguments(args)
        // After recreation the fragment manager already holds the tagged fragment, so adding it
        // again would stack a duplicate.
        if (getSupportFragmentManager().findFragmentByTag(TAG_EDIT_EMAIL_PHONE_FRAGMENT) ==  null) {
            getSupportFragmentManager().beginTransaction()
                    .add(ViewIds.fragment_container, fragment, TAG_EDIT_EMAIL_PHONE_FRAGMENT)
                    .addToBackStack(TAG_EDIT_EMAIL_PHONE_FRAGMENT).commit()
        }
    }

    companion object {
        private val TAG_EDIT_EMAIL_PHONE_FRAGMENT = "EditEmailPhoneFragment"
        private val KEY_ARG_EDIT_TYPE = "arg_edit_type"
        private val KEY_ARG_EMAIL = "arg_email"
        private val KEY_ARG_PHONE = "arg_phone"

        @JvmStatic
        fun createIntent(context: Context, type: Int, email: String?, phone: String?): Intent {
            val intent: Intent = Intent(context, EditEmailPhoneActivity::class.java)
            intent.putExtra(KEY_ARG_EDIT_TYPE, type)
            // Null values are left out of the intent, and getStringExtra later returns null for
            // them.
            if (email != null) {
                intent.putExtra(KEY_ARG_EMAIL, email)
            }
            if (phone != null) {
                intent.putExtra(KEY_ARG_PHONE, phone)
            }
            return intent
        }
    }
}
