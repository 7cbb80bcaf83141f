/*
 * Hosts the create-flow screens in one container, starting with AssignRolesFragment. The launching
 * intent may carry a template wrapped with Parceler and a blank workspace id; onCreate stores both
 * in the CreateFlowViewModel scoped to this activity. Each back stack change reruns
 * refreshToolbar, which picks the navigation icon and a title for the fragment on top, and hides
 * the content stub unless FlowPreviewFragment is showing. getStartIntent writes the extras that
 * the private getters read back.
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
import android.view.View
import android.view.ViewStub
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.flow.CreateFlowViewModel
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import org.parceler.Parcels

private const val TAG = "CreateFlowConversation"
private const val EXTRA_USER_BINDER = "UserBinderVO"
private const val EXTRA_BLANK_WORKSPACE_ID = "blank_workspace_id"

class CreateFlowConversationActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView

    private fun getBlankWorkspaceId(): String? {
        return intent?.getStringExtra(EXTRA_BLANK_WORKSPACE_ID)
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

    private fun refreshToolbar() {
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")
        // With entries on the back stack the navigation button pops a fragment, so it shows back;
        // at the root it leaves the activity, so it shows close.
        if (count > 0) {
            toolbar.setNavigationIcon(ResourceIdsMain.ic_back)
        } else {
            toolbar.setNavigationIcon(ResourceIdsMain.ic_close)
        }

        var current = supportFragmentManager.findFragmentById(ViewIds.container)
        Log.d(TAG, "refreshToolbar: current=$current")
        // The content stub is hidden under every fragment except FlowPreviewFragment; nothing here
        // makes it visible again.
        if (current !is FlowPreviewFragment) {
            contentStub.visibility = View.GONE
        }

        // Any fragment other than these three leaves the previous title in place.
        if (current is AssignRolesFragment) {
            val title = getString(StringRes.assign_roles)
            toolbarTitle.text = capitalizeWords(title)
        } else if (current is AddDetailsFragment) {
            val title = getString(StringRes.add_details)
            toolbarTitle.text = capitalizeWords(title)
        } else if (current is FlowPreviewFragment) {
            val title = getString(StringRes.flow_preview_create)
            toolbarTitle.text = capitalizeWords(title)
        }
    }

    @SuppressLint("NonConstantResourceId", "RestrictedApi")
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_create_flow_conversation)
        toolbar = findViewById<View>(ViewIds.toolbar) as Toolbar
        toolbarTitle = toolbar.findViewById(ViewIds.toolbar_title)
        super.setSupportActionBar(toolbar as Toolbar?)
        var ab: ActionBar? = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }
        val v = toolbar
        // The navigation button runs the same onBackPressed path as the system back key, which
        // matches the icon chosen in refreshToolbar.
        v.setNavigationOnClickListener({ v -> onBackPressed() })

        contentStub = findViewById<ViewStub>(ViewIds.content_stub)

        // Filled on every creation, including recreation, because both values are read again from
        // the intent.
        val viewModel = ViewModelProvider(this).get(CreateFlowViewModel::class.java)
        viewModel.binder = getUserBinder()
        viewModel.binderId = getBlankWorkspaceId()

        //add AssignRolesFragment
        val fragmentManager = getSupportFragmentManager()
        // After recreation the fragment manager restores its fragments itself, so
        // AssignRolesFragment is only added on a fresh start; adding it again would stack a second
        // copy in the container.
        if (savedInstanceState == null) {
            var preview: Fragment = AssignRolesFragment.createInstance()
            fragmentManager.beginTransaction()
                .add(ViewIds.container, preview)
                .commit()
            // Runs the add at once, so findFragmentById in refreshToolbar below already finds
            // AssignRolesFragment.
            fragmentManager.executePendingTransactions()
        }

        fragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    companion object {
        fun getStartIntent(context: Context, binder: UserBinder?, blankWorkspaceId: String?): Intent {
            val intent = Intent(context, CreateFlowConversationActivity::class.java)
            // An Application context has no task to start into, so NEW_TASK is added; an Activity
            // context leaves the flags unchanged.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (binder != null) {
                // Only binders passing isBoardType200 are attached. Others are logged and left
                // out, so getUserBinder later returns null.
                if (binder.isBoardType200()) {
                    val vo = UserBinderVO()
                    vo.copyFrom(binder)
                    intent.putExtra(EXTRA_USER_BINDER, Parcels.wrap(vo))
                } else {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                }
            }
            // A null or empty id is left out, so getBlankWorkspaceId returns null in both cases.
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra(EXTRA_BLANK_WORKSPACE_ID, blankWorkspaceId)
            }
            return intent
        }
    }
}
