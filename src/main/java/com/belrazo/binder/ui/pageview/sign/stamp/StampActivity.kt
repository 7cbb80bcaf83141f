/*
 * Hosts the stamp flow in one fragment container, adding the stamp selection fragment on first
 * creation and retitling the toolbar after each back-stack change to match the fragment now in the
 * container. The toolbar's navigation arrow runs the normal back action.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity

class StampActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var toolbar: Toolbar

    private fun onNavigationClick(view: View) {
        this.onBackPressed()
    }

    override fun onBackStackChanged() {
        val topFragment = supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)
        // Only these two fragment types set a title; any other fragment or an empty container
        // keeps the current title.
        when (topFragment) {
            is StampSelectFragment -> toolbar.title = getString(StringRes.stampSelectTitle)
            is StampNameFragment -> toolbar.title = getString(StringRes.stampNameTitle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activityStamp)
        toolbar = findViewById(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }

        // Skipped on recreation, where the fragment manager restores the fragment itself and a
        // second add would duplicate it.
        if (savedInstanceState == null) {
            val stampSelectFragment = StampSelectFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(ViewIds.fragmentContainer, stampSelectFragment)
                .commit()
        }
        supportFragmentManager.executePendingTransactions()
        supportFragmentManager.addOnBackStackChangedListener(this)
    }
}
