/*
 * Hosts the service-request search list. It sets up a toolbar whose up button acts as back, pads
 * the toolbar and list container for system insets when AndroidUtils.isSupported() holds, and
 * places a SearchFragment in the container on first creation. newIntent builds the launch intent
 * for callers.
 */
package com.belrazo.mepsdk.sr

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutRes
import app.resources.ViewIds
import app.servicerequest.SearchFragment
import app.ui.BaseActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.helpers.InsetsListener
import com.belrazo.mepsdk.helpers.ViewMarginUtils
import com.belrazo.mepsdk.helpers.WindowEdgeUtils

class SRListActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar

    private fun onNavigateUp(view: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_sr_list)
        toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        toolbar.setNavigationOnClickListener { view -> onNavigateUp(view) }
        if (AndroidUtils.isSupported()) {
            val container = findViewById<View>(ViewIds.container)
            WindowEdgeUtils.applyEdgeToEdge(this, object : InsetsListener {
                // Only the toolbar's top margin changes to the reported inset. Its other margins
                // are kept, falling back to 0 when its layout params carry no margins. The
                // container gets the same treatment for its bottom margin.
                override fun onInsetsChanged(top: Int, bottom: Int) {
                    // Add the top inset to the top of the Toolbar
                    ViewMarginUtils.setMargins(
                        toolbar,
                        (toolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                        top,
                        (toolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                        (toolbar.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                    )

                    // Add the bottom inset to the bottom of the list container
                    ViewMarginUtils.setMargins(
                        container,
                        (container.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
                        (container.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
                        (container.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0,
                        bottom
                    )
                }
            })
        }
        // After recreation the fragment manager restores the existing fragment, so adding one only
        // when there is no saved state avoids a duplicate.
        if (savedInstanceState == null) {
            SearchFragment.newInstance(false)?.let {
                supportFragmentManager.beginTransaction().replace(ViewIds.container, it).commit()
                // Runs the commit at once instead of later on the main loop, so the fragment is
                // attached before onCreate returns.
                supportFragmentManager.executePendingTransactions()
            }
        }

    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent {
            val intent = Intent(context, SRListActivity::class.java)
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK. Activity contexts launch into their current task.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
