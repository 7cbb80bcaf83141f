/*
 * Hosts a WorkflowFragment in add-step mode under a toolbar. createIntent builds the launch
 * intent, and onCreate passes its extras to the fragment along with an add-step flag. While alive,
 * the activity listens on the default EventBus and closes itself on a matching ActionResult or
 * when the toolbar's up button is tapped.
 */
package com.belrazo.mepsdk.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.mepsdk.workflow.WorkflowFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AddNewStepActivity : BaseActivity() {
    companion object {
        /**
         * Copies every entry of args into the intent extras, which onCreate later forwards to the
         * fragment.
         */
        fun createIntent(context: Context, args: Bundle): Intent {
            val intent = Intent(context, AddNewStepActivity::class.java)
            intent.putExtras(args)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activityAddNewStep)
        // Registration here is paired with unregister in onDestroy, so ActionResult events reach
        // this activity only between those two calls.
        EventBus.getDefault().register(this)

        val toolbar = findViewById<MaterialToolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationOnClickListener {
            closeActivity(it)
        }

        val containerId = ViewIds.fragmentContainer
        // After a configuration change the fragment manager restores the earlier fragment, so a
        // new one is added only on a first launch.
        if (supportFragmentManager.findFragmentById(containerId) == null) {
            val fragment = WorkflowFragment()
            val arguments = Bundle().apply {
                putAll(intent.extras)
                putBoolean("arg_add_step_mode", true)
            }
            fragment.arguments = arguments
            supportFragmentManager.beginTransaction().add(containerId, fragment).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun closeActivity(view: View) {
        finish()
    }

    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        // Any other ActionResult code is ignored and the screen stays open.
        if (event.code == 228) {
            finish()
        }
    }
}
