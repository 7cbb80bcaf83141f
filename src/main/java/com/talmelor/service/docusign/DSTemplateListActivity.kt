/*
 * Shows a template list fragment for one category, given as a "category" extra. The activity
 * copies the category and an optional destination binder id into DSTemplateListViewModel. The
 * toolbar title is picked from the category and refreshed at creation and on every fragment
 * back-stack change. Like DSActivity, it listens on the default EventBus between onCreate and
 * onDestroy and finishes on an ActionResult with code 234.
 */
package com.talmelor.service.docusign

import app.resources.R
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import app.feed.model.ActionResult
import app.ui.BaseActivity
import com.belrazo.mepsdk.docusign.DSTemplateListViewModel
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class DSTemplateListActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var viewModel: DSTemplateListViewModel

    /**
     * Null when the intent carries no category, which leaves the toolbar title unset in
     * refreshToolbar.
     */
    private val category: String?
        get() = intent?.getStringExtra("category")

    private val destBinderId: String?
        get() = intent.getStringExtra("dest_binder_id")

    private lateinit var toolbar: MaterialToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before the layout is inflated; unregistered in onDestroy.
        EventBus.getDefault().register(this)

        super.setContentView(R.layout.ds_template_list_activity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(true)
        }
        // Uses onBackPressed rather than finish, so any fragment back stack is popped before the
        // activity closes.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        viewModel = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        viewModel.currentCategory = category
        viewModel.keyword = destBinderId

        val fragmentManager: FragmentManager = supportFragmentManager

        // only when this activity runs at first time.
        if (savedInstanceState == null) {
            val fragment = DocuSignTemplateListFragment.newInstance()
            fragment.arguments = intent.extras
            fragmentManager
                .beginTransaction()
                .add(R.id.docu_sign_activity__edit_frame, fragment)
                .commit()
            fragmentManager.executePendingTransactions()
        }

        // Added after the first fragment is in place; refreshToolbar is then called once by hand,
        // because attaching the initial fragment is not reported as a back-stack change.
        fragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The title depends only on the intent's category, so every refresh sets the same title. An
     * unrecognised value such as "recent" keeps whatever title was already shown.
     */
    private fun refreshToolbar() {
        Log.d(TAG, "refreshToolbar: ")
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white)
        when (category) {
            "favorite" -> setTitle(R.string.docusign_favorite_templates)
            "all" -> setTitle(R.string.docusign_all_templates)
            "my" -> setTitle(R.string.docusign_personal_templates)
            "shared" -> setTitle(R.string.docusign_shared_templates)
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }


    companion object {
        private const val TAG = "DocuSignTemplateListActivity"

        fun createIntent(
            context: Context,
            category: String,
            destBinderId: String?,
        ): Intent {
            return Intent(context, DSTemplateListActivity::class.java).apply {
                putExtra("category", category)
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Both null and "" leave the extra out, so destBinderId reads null in either case.
                if (!TextUtils.isEmpty(destBinderId)) {
                    putExtra("dest_binder_id", destBinderId)
                }
            }
        }
    }

    /**
     * Subscribe to core event.
     *
     * @param event ActionResult
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        when (event.code) {
            234 -> {
                finish()
            }
        }
    }

}
