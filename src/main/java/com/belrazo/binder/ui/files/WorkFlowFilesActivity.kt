/*
 * Hosts one WorkFlowFilesFragment under a toolbar whose up arrow behaves like the back button.
 * createIntent builds the launching intent: it wraps the binder, and the folder when one is given,
 * into Parceler view objects and sets a workflow flag. onCreate passes the whole extras bundle to
 * the fragment as its arguments, so the extras keys are the contract between the two classes.
 */
package com.belrazo.binder.ui.files

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.UserBinderVO
import org.parceler.Parcels

class WorkFlowFilesActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_work_flow_files)

        toolbar = findViewById(ViewIds.toolbar)
        super.setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener(::onNavigationClick)

        val fm = supportFragmentManager
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = WorkFlowFilesFragment.newInstance()
            // The fragment reads "UserBinderVO" from these arguments in its onCreate, so the
            // intent must carry that key, as createIntent does.
            fragment.arguments = intent.extras
            fm.beginTransaction()
                .add(ViewIds.fragment_container, fragment)
                .commit()
            // Runs the add at once so the fragment is attached before onCreate returns.
            fm.executePendingTransactions()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder, folder: Folder?): Intent {
            val intent = Intent(context, WorkFlowFilesActivity::class.java)
            // An application context has no task of its own, so the activity needs NEW_TASK to
            // start from one.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("UserBinderVO", Parcels.wrap(UserBinderVO().apply {
                copyFrom(userBinder)
            }))

            // With a null folder no "BinderFolderVO" extra is written at all.
            if (folder != null) {
                intent.putExtra("BinderFolderVO", Parcels.wrap(BinderFolderVO().apply {
                    copyFrom(folder)
                }))
            }
            intent.putExtra("is_from_workflow", true)
            return intent
        }
    }
}
