/*
 * Hosts the waiting room screen as a single fragment created from the launching intent's extras,
 * and turns a back press into that fragment's leave dialog.
 */
package com.belrazo.mepsdk.waiting

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.join.JoinMeetingData

class WaitingRoomActivity : BaseActivity() {

    companion object {
        @JvmStatic
        fun start(
                context: Context,
                joinMeetingData: JoinMeetingData,
                userBinder: UserBinder,
        ) {
            val intent = Intent(context, WaitingRoomActivity::class.java)
            // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK,
            // since there is no existing task to join.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The whole extras bundle is passed to the fragment in onCreate, so these keys are
            // what it receives.
            intent.putExtra("join_meeting_data", joinMeetingData)
            intent.putExtra("meet", userBinder)
            context.startActivity(intent)
        }
    }

    override fun onBackPressed() {
        val waitingRoomFragment =
            supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)
        if (waitingRoomFragment is WaitingRoomFragment) {
            waitingRoomFragment.showLeaveDialog()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.waitingRoom)

        val tag = "WaitingRoomFragment"
        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager restores the tagged fragment, so this check keeps
        // a second copy from being added on top.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            val fragment = WaitingRoomFragment.newInstance(intent.extras)
            fragmentManager.beginTransaction()
                .add(ViewIds.fragmentContainer, fragment, tag)
                .commit()
        }
    }

}
