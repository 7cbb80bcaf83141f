/*
 * Hosts one of four signing-related fragments in a single container, chosen by the "arg_type"
 * extra, and leaves the container empty for any other value. The activity finishes when it
 * receives the local "action_close_page_from_content_library" broadcast, which
 * CreateSignActivity.close sends. The companion's intent builders also store the caller's
 * application Context in a static field. That field is cleared in onPause or onDestroy once the
 * activity is finishing.
 */
package com.belrazo.binder.ui.pageview.sign

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.resources.LayoutRes
import app.resources.ViewIds
import app.signature.SelectSignersFragment
import app.ui.BaseActivity
import app.ui.BaseFragment2
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.EntityVO
import com.belrazo.util.Log
import core.AppContext
import org.parceler.Parcels

class ESignActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // closeReceiver is a property initialised when the activity is constructed, so it already
        // exists here even though it is declared further down.
        val filter = IntentFilter("action_close_page_from_content_library")
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter)
        setContentView(LayoutRes.eSign)
        if (savedInstanceState == null) {
            // A missing "arg_type" extra selects 2, the read-only preview. Types 1 and 3 assert
            // that extras are non-null.
            val type = intent.getIntExtra("arg_type", 2)

            val fragment: BaseFragment2? = when (type) {
                1 -> SignFragment.newInstance(intent.extras!!)
                2 -> ReadOnlyPreviewFragment.newInstance(intent?.extras)
                3 -> SignNextFragment.newInstance(intent.extras!!)
                4 -> {
                    // Sets the sign-flow flag to false before the signer-selection fragment is
                    // created.
                    AppContext.get().setSignFlow(false)
                    SelectSignersFragment.newInstance(intent.extras)
                }
                else -> null
            }

            if (null != fragment) {
                supportFragmentManager.beginTransaction().add(ViewIds.fragmentContainer, fragment)
                    .commit()
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    override fun onDestroy() {
        // The static appContext is cleared only when the activity is really finishing, not during
        // a configuration change.
        if (isFinishing) {
            appContext?.let {
                Log.d("ESignActivity", "onDestroy: releasing $it...")
            }
            appContext = null
        }
        super.onDestroy()
        // The receiver registered in onCreate is removed on every destroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Clears the static appContext here too, so it is released as soon as finishing starts
        // rather than at onDestroy.
        if (isFinishing) {
            appContext?.let {
                Log.d("ESignActivity", "onPause: releasing $it...")
            }
            appContext = null
        }
    }

    private val closeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("action_close_page_from_content_library" == intent.action) {
                Log.i("ESignActivity", "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY")
                finish()
            }
        }
    }

    companion object {
        /**
         * Holds the application Context of the Context given to the latest newIntent or newEditIntent call until the activity
         * finishes.
         */
        private var appContext: Context? = null

        /**
         * create intent based on different args.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            binderId: String?,
            file: SignatureFile?,
            fileId: String?,
            originalBinderId: String?,
            type: Int,
            isEdit: Boolean,
            arg: Bundle?
        ): Intent {
            // Each call replaces the stored Context with the application Context of the caller.
            setAppContext(context)
            val intent = Intent(context, ESignActivity::class.java)
            intent.putExtra("binderId", binderId)
            if (file != null) {
                val vo = BinderFileVO()
                vo.objectId = file.objectId
                vo.itemId = file.id
                // Only the object id and item id of the file are passed, wrapped as a Parcels
                // EntityVO.
                intent.putExtra("BinderFileVO", Parcels.wrap<EntityVO?>(vo))
            }
            intent.putExtra("edit_org_binder_id", originalBinderId)
            intent.putExtra("edit_org_signature_id", fileId)
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", isEdit)
            // Args are added last, so they can override any of the extras set above.
            if (arg != null) {
                intent.putExtras(arg)
            }
            // When the caller is an Application rather than an Activity, Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        fun setAppContext(ctx: Context) {
            appContext = ctx.applicationContext
        }

        @JvmStatic
        fun newIntentWithType(
            context: Context,
            binderId: String?,
            `object`: SignatureFile?,
            type: Int
        ): Intent {
            // Passes null for fileId, originalBinderId and arg, and false for isEdit, so the
            // "edit_org_*" extras are stored as null.
            return newIntent(context, binderId, `object`, null, null, type, false, null)
        }

        @JvmStatic
        fun newEditIntent(
            context: Context,
            binderId: String?,
            file: SignatureFile?,
            type: Int,
            arg: Bundle
        ): Intent {
            setAppContext(context)
            val intent = Intent(context, ESignActivity::class.java)
            // Args go in first here, so the explicit extras below override them, and
            // "e_sign_is_edit" is always true.
            intent.putExtras(arg)
            intent.putExtra("binderId", binderId)
            if (file != null) {
                val vo = BinderFileVO()
                vo.objectId = file.objectId
                vo.itemId = file.id
                intent.putExtra("BinderFileVO", Parcels.wrap<EntityVO?>(vo))
            }
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", true)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
