/*
 * Shows a fixed layout beneath a toolbar whose up arrow behaves like the back key, with the home
 * icon hidden; getStartIntent builds its launch intent.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseActivity

class FlowIllustrationActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_flow_illustration)

        toolbar = findViewById<View>(ViewIds.toolbar) as Toolbar
        super.setSupportActionBar(toolbar as Toolbar?)
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(false)
        }
        val v = toolbar
        // Up goes through onBackPressed, the same path as the system back key.
        v.setNavigationOnClickListener({ v -> onBackPressed() })
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        fun getStartIntent(context: Context): Intent {
            val intent = Intent(context, FlowIllustrationActivity::class.java)
            // An Application context has no task to start into, so NEW_TASK is added; an Activity
            // context leaves the flags unchanged.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
