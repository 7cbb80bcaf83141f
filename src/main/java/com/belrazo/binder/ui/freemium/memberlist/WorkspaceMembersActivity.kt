/*
 * Hosts member screens for one binder in a single container, starting with a MemberListFragment3
 * for the binder id passed in the launch intent and closing at once if that id is missing or
 * empty. The list fragment receives resultListener as its navigator, and each fragment handed to
 * it is added over the container and pushed on the back stack, so Back returns to the previous
 * screen.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.belrazo.mepsdk.members.FragmentResultListener

class WorkspaceMembersActivity : BaseActivity() {

    private val resultListener = object : FragmentResultListener {
        override fun onFragmentResult(f: Fragment, tag: String) {
            supportFragmentManager
                .beginTransaction()
                .add(ViewIds.fragment_container, f, tag)
                .addToBackStack(null)  // 将Fragment加入返回栈
                .commit()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_workspace_members)

        val fragmentId = ViewIds.fragment_container
        val fragment = supportFragmentManager.findFragmentById(fragmentId)
        // After recreation the fragment manager restores the existing fragment, so the list is
        // only added on a fresh start.
        if (fragment == null) {
            val binderId = intent.getStringExtra("binder_id")
            if (binderId.isNullOrEmpty()) {
                finish()
                return
            }

            MemberListFragment3.newInstance(binderId).apply { navigator = resultListener }.let {
                supportFragmentManager.beginTransaction()
                    .add(fragmentId, it, "members")
                    .commit()
            }
        }
    }

    companion object {
        fun createIntent(context: Context, binderId: String): Intent {
            return Intent(context, WorkspaceMembersActivity::class.java).apply {
                putExtra("binder_id", binderId)
            }
        }
    }
}
