/*
 * Hosts a three-step account deletion flow in one fragment container: a pre-delete screen, a code
 * verification screen, then a final confirmation screen. PreDeleteAccountFragment calls back into
 * onConfirm through StringPairListener with the email or phone, which opens VerifyCodeFragment.
 * The verified callback from that fragment carries the code into showDoDeleteAccount. Each step is
 * added under a fixed tag and back-stack name, so reopening a step pops back to its existing
 * instance instead of stacking a duplicate.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.ui.BaseActivity
import app.callback.StringPairListener
import app.resources.ViewIds
import app.resources.LayoutRes
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.GroupObject
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment

class DeleteAccountActivity : BaseActivity(), StringPairListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_delete_account)
        val fm = supportFragmentManager
        // The tag check stops a recreated activity from adding a second first screen, because the
        // fragment manager restores the one already added.
        if (fm.findFragmentByTag("PreDeleteAccountFragment") == null) {
            fm.beginTransaction()
                .add(ViewIds.fragment_container, PreDeleteAccountFragment.newInstance(), "PreDeleteAccountFragment")
                .addToBackStack("PreDeleteAccountFragment")
                .commit()
        }
    }

    override fun onConfirm(email: String?, phone: String?) {
        val listener = VerifyCodeFragment.OnVerifiedListener { group, verificationCode, conversation ->
            onPasswordVerified(email, phone, group, verificationCode, conversation)
        }
        val fm = supportFragmentManager
        val tag = VerifyCodeFragment.TAG
        var fragment = fm.findFragmentByTag(tag)
        if (fragment == null) {
            // Email wins when both are given. If both are null or empty, no fragment is created
            // and nothing is shown.
            if (!email.isNullOrEmpty()) {
                fragment = VerifyCodeFragment.newInstanceByEmail(
                    null,
                    email,
                    null,
                    500,
                    false,
                    listener
                )
            } else if (!phone.isNullOrEmpty()) {
                fragment = VerifyCodeFragment.newInstanceByPhone(
                    null,
                    phone,
                    null,
                    500,
                    false,
                    listener
                )
            }
            if (fragment != null) {
                fm.beginTransaction().add(ViewIds.fragment_container, fragment, tag).addToBackStack(tag).commit()
            }
        } else popFragment(tag)
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        val fragment = fm.findFragmentById(ViewIds.fragment_container)
        // Going back from the final screen pops straight to the pre-delete screen and skips the
        // verify screen. Popping with flag 0 keeps that named entry on the stack.
        if (fragment is DoDeleteAccountFragment) {
            popFragment("PreDeleteAccountFragment")
        } else if (fragment is PreDeleteAccountFragment) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun popFragment(tag: String) {
        supportFragmentManager.popBackStack(tag, 0)
    }

    private fun onPasswordVerified(
        email: String?,
        phone: String?,
        group: GroupObject?,
        verificationCode: String,
        conversation: BizGroupMember?
    ) {
        // Only the code and contact are passed on; group and conversation are not used.
        showDoDeleteAccount(email, phone, verificationCode)
    }

    fun showDoDeleteAccount(email: String?, phone: String?, verificationCode: String) {
        val fm = supportFragmentManager
        var fragment: Fragment? = fm.findFragmentByTag("DoDeleteAccountFragment")
        if (fragment == null) {
            val builder = DoDeleteAccountFragment.newInstance(email, phone, verificationCode)
            fragment = builder
            fm.beginTransaction().add(ViewIds.fragment_container, fragment, "DoDeleteAccountFragment")
                .addToBackStack("DoDeleteAccountFragment").commit()
        } else {
            popFragment("DoDeleteAccountFragment")
        }
    }

}
