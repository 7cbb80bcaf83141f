/*
 * Hosts the flow template library in one container and retitles the toolbar from whichever list
 * fragment is on top. When the intent carries a UserBinder, onCreate unwraps it into
 * FlowLibraryViewModel.currentFolder and starts with FlowTemplateListFragment2; otherwise it
 * starts with FlowTemplateListFragment. Both fragments receive the full intent extras. Back stack
 * changes rerun refreshToolbar. The activity is registered on the default EventBus from onCreate
 * to onDestroy and finishes on an ActionResult whose code is 235.
 */
package com.belrazo.binder.ui.flowlibrary

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

private const val TAG = "FlowLibraryActivity"
private const val EXTRA_USER_BINDER = "UserBinderVO"
private const val EXTRA_BLANK_WORKSPACE_ID = "blank_workspace_id"

class FlowLibraryActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar
    /**
     * Scoped to this activity; currentFolder chooses the starting fragment and supplies the
     * toolbar title.
     */
    lateinit var viewModel: FlowLibraryViewModel

    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")

        var current = supportFragmentManager.findFragmentById(ViewIds.container)
        Log.d(TAG, "refreshToolbar: current=$current")

        if (current is FlowTemplateListFragment2) {
            // With no currentFolder the title is left as it was, but the back icon is still set.
            if (viewModel.currentFolder != null) {
                val title = viewModel.currentFolder?.displayName
                setTitle(title)
            }
            toolbar.setNavigationIcon(ResourceIdsMain.ic_back)
        } else if (current is FlowTemplateListFragment) {
            val blankWorkspaceId = intent?.getStringExtra(EXTRA_BLANK_WORKSPACE_ID)
            // No blank workspace id gives the kFlow_Library title; any non-empty id gives
            // kStart_a_Flow. The close icon marks the root screen.
            setTitle(if (TextUtils.isEmpty(blankWorkspaceId)) StringRes.kFlow_Library else StringRes.kStart_a_Flow)
            toolbar.setNavigationIcon(ResourceIdsMain.ic_close)
        }
    }

    @SuppressLint("NonConstantResourceId", "RestrictedApi")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_flow_library)

        viewModel = ViewModelProvider(this).get(FlowLibraryViewModel::class.java)
        // Read on every creation, so currentFolder is restored from the intent after recreation as
        // well.
        if (getIntent().getExtras()?.containsKey(EXTRA_USER_BINDER) == true) {
            val vo: UserBinderVO? = Parcels.unwrap(
                getIntent().getExtras()?.getParcelable(EXTRA_USER_BINDER)
            )

            vo?.let {
                viewModel.currentFolder = it.toUserBinder()
            }
        }

        toolbar = findViewById<View>(ViewIds.toolbar) as MaterialToolbar
        super.setSupportActionBar(toolbar as MaterialToolbar?)
        var ab: ActionBar? = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }
        val v = toolbar
        v.setNavigationOnClickListener({ v -> onBackPressed() })

        //add FlowTemplateListFragment
        val fragmentManager = getSupportFragmentManager()
        // The starting fragment is only added on a fresh start; after recreation the fragment
        // manager restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            var preview : Fragment
            if (viewModel.currentFolder != null) {
                preview = FlowTemplateListFragment2.newInstance(getIntent()?.getExtras())
            } else {
                preview = FlowTemplateListFragment.newInstance(getIntent()?.getExtras())
            }
            fragmentManager.beginTransaction()
                .add(ViewIds.container, preview)
                .commit()
            // Runs the add at once, so refreshToolbar below finds the new fragment in the
            // container.
            fragmentManager.executePendingTransactions()
        }

        fragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()

        // Paired with the matching EventBus.getDefault() call in onDestroy; keep the two together.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        if (event.code == 235) {
            finish()
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, blankWorkspaceId: String?, binder: UserBinder?): Intent {
            val intent = Intent(context, FlowLibraryActivity::class.java)
            // An Application context has no task to start into, so NEW_TASK is added.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra(EXTRA_BLANK_WORKSPACE_ID, blankWorkspaceId)
            }
            // Unlike the other start intents, any non-null binder is attached here, with no
            // isBoardType200 check, through a Bundle merged into the intent extras.
            if (binder != null) {
                val bundle = Bundle()
                val vo = UserBinderVO()
                vo.copyFrom(binder)
                bundle.putParcelable(EXTRA_USER_BINDER, Parcels.wrap(vo))
                intent.putExtras(bundle)
            }
            return intent
        }
    }
}
