/*
 * Previews one workflow template in FlowTemplateFragment and offers a Use action that opens
 * CreateFlowConversationActivity. The template binder and an optional destination binder id arrive
 * as intent extras. onCreate unwraps the binder once into a field that feeds the fragment and the
 * toolbar title. performUse unwraps the extras again and passes them on, so the destination id
 * becomes the next screen's blank workspace id. The activity is registered on the default EventBus
 * from onCreate to onDestroy and finishes on an ActionResult whose code is 235.
 */
package com.belrazo.binder.ui.flowlibrary

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import app.ui2.ActionTextView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

private const val TAG = "UseFlowTemplateActivity"
private const val EXTRA_USER_BINDER = "UserBinderVO"
private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"

class UseFlowTemplateActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * Set in onCreate; null when the intent carried no template.
     */
    private var binder: UserBinder? = null
    private lateinit var toolbar: MaterialToolbar
    private lateinit var useMenuItem: MenuItem

    private fun getDestBinderId(): String? {
        return intent?.getStringExtra(EXTRA_DEST_BINDER_ID)
    }

    /**
     * Uses the typed getParcelableExtra from API 33 (TIRAMISU) on and the untyped call cast to
     * Parcelable before it. Returns null when Parcels.unwrap gives no UserBinderVO.
     */
    private fun getUserBinder(): UserBinder? {
        var vo: UserBinderVO? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vo = Parcels.unwrap(intent?.getParcelableExtra(EXTRA_USER_BINDER, Parcelable::class.java))
        } else {
            val param = intent?.getParcelableExtra(EXTRA_USER_BINDER) as? Parcelable
            vo = Parcels.unwrap(param)
        }
        if (vo != null) {
            return vo.toUserBinder()
        }
        return null
    }

    private fun performUse() {
        Log.d(TAG, "performUse: ")
        // Rebuilds the binder from the intent instead of using the field. The next getStartIntent
        // drops it again unless isBoardType200 holds, and leaves out an empty destination id.
        var intent = CreateFlowConversationActivity.getStartIntent(this, getUserBinder(), getDestBinderId())
        startActivity(intent)
    }

    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")
        // The back icon is shown at every stack depth, unlike the other flow activities, which
        // switch to close at the root.
        toolbar.setNavigationIcon(ResourceIdsMain.ic_back)

        var current = supportFragmentManager.findFragmentById(ViewIds.container)
        Log.d(TAG, "refreshToolbar: current=$current")
        if (current is FlowTemplateFragment) {
            // Falls back to an empty title when the binder or its workflow name is missing.
            val title = binder?.workflow?.name ?: ""
            toolbar.title = title
        }
    }

    @SuppressLint("NonConstantResourceId", "RestrictedApi")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_flow_library)

        toolbar = findViewById<View>(ViewIds.toolbar) as MaterialToolbar
        val v = toolbar
        v.setNavigationOnClickListener({ v -> onBackPressed() })
        // No support action bar is set here, so the item is added straight to the toolbar's own
        // menu.
        useMenuItem = toolbar.getMenu().add(2, 1001, Menu.NONE, StringRes.Use)
        val actionView = ActionTextView(this)
        actionView.text = getString(StringRes.Use)
        // The custom action view takes the clicks, so Use reaches performUse through this listener
        // rather than through onOptionsItemSelected.
        actionView.setOnClickListener({ v -> performUse() })
        useMenuItem.setActionView(actionView)
        useMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        binder = getUserBinder()

        //add FlowTemplateFragment
        val fragmentManager = getSupportFragmentManager()
        // Only a fresh start adds the fragment; after recreation the fragment manager restores it,
        // and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            var preview: Fragment = FlowTemplateFragment.create(binder)
            fragmentManager.beginTransaction()
                .add(ViewIds.container, preview)
                .commit()
            // Runs the add at once, so refreshToolbar below sees FlowTemplateFragment and sets the
            // template name as the title.
            fragmentManager.executePendingTransactions()
        }

        fragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()

        // Paired with the matching EventBus.getDefault() call in onDestroy.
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
        fun getStartIntent(context: Context, binder: UserBinder?, destBinderId: String?): Intent {
            val intent = Intent(context, UseFlowTemplateActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (binder != null) {
                // A binder that fails isBoardType200 is logged and not attached, so the preview
                // fragment is created with null.
                if (binder.isBoardType200()) {
                    val vo = UserBinderVO()
                    vo.copyFrom(binder)
                    intent.putExtra(EXTRA_USER_BINDER, Parcels.wrap(vo))
                } else {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                }
            }
            // A null or empty id is left out, so getDestBinderId returns null in both cases.
            if (!TextUtils.isEmpty(destBinderId)) {
                intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            }
            return intent
        }
    }
}
