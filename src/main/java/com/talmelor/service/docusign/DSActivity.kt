/*
 * Hosts a single fragment, EnvelopeTabsFragment, which gets all of the launching intent's extras
 * as its arguments. The activity also passes the destination binder id into
 * DSTemplateListViewModel's keyword. It stays registered on the default EventBus from onCreate to
 * onDestroy so that a broadcast ActionResult can close it. Callers build the launch intent with
 * one of the two companion factories.
 */
package com.talmelor.service.docusign

import app.resources.R
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.feed.model.ActionResult
import app.ui.BaseActivity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.docusign.DSTemplateListViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DSActivity : BaseActivity() {

    private lateinit var viewModel: DSTemplateListViewModel

    /**
     * Read from the intent on every access, so it is null whenever the launching factory omitted
     * the extra.
     */
    private val destBinderId: String?
        get() = intent.getStringExtra("dest_binder_id")

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.docu_sign_activity)

        // Registration is undone in onDestroy, so events are delivered for the activity's whole
        // created lifetime.
        EventBus.getDefault().register(this)
        viewModel = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        // The view model is scoped to this activity, so it is reused across configuration changes
        // and the keyword is reassigned each time onCreate runs.
        viewModel.keyword = destBinderId

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
        // The up arrow closes the activity outright instead of going back through fragments.
        toolbar.setNavigationOnClickListener { finish() }

        val fragmentManager: FragmentManager = supportFragmentManager

        // only when this activity runs at first time.
        if (savedInstanceState == null) {
            val fragment = EnvelopeTabsFragment.newInstance()
            // The whole extras bundle is forwarded, so the fragment also sees dest_binder_id and
            // every key from createIntent's args.
            fragment.arguments = intent?.extras
            fragmentManager
                .beginTransaction()
                .add(R.id.docu_sign_activity__edit_frame, fragment)
                .commit()
            // Runs the commit now, so the fragment is attached before onCreate returns.
            fragmentManager.executePendingTransactions()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Subscribe to core event.
     *
     * @param event ActionResult
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        // Only code 234 finishes the activity; every other ActionResult is ignored.
        when (event.code) {
            234 -> {
                finish()
            }
        }
    }

    companion object {

        @Suppress("SameParameterValue")
        fun createIntent(
            context: Context,
            args: Bundle,
            destBinderId: String?,
        ): Intent {
            return Intent(context, DSActivity::class.java).apply {
                // Starting an activity from an application context needs FLAG_ACTIVITY_NEW_TASK
                // because there is no task to join.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                destBinderId?.let { putExtra("dest_binder_id", it) }
                // Applied after dest_binder_id, so a "dest_binder_id" key inside args overwrites
                // the destBinderId parameter.
                putExtras(args)
            }
        }

        fun createIntentForBinder(context: Context, binder: UserBinder?): Intent {
            return Intent(context, DSActivity::class.java).apply {
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // A null binder adds no extra, so destBinderId reads null in the started activity.
                binder?.let {
                    putExtra("dest_binder_id", it.boardId)
                }
            }
        }
    }

}
