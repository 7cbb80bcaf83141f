/*
 * Runs as a headless fragment that picks the org config for a login or registration screen,
 * launches that screen and then removes itself. The static show() packs its parameters into
 * arguments and adds the fragment with no container. onCreate reads the domain and either takes
 * the current group's org config at once or, when mock groups are enabled, fetches the group for
 * the domain behind a progress indicator. openNextScreen builds the intent, copies every argument
 * into it as extras, starts the activity and removes the fragment. Both the add and the remove
 * commit with state loss allowed.
 */
package app.callback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.feed.CoreManager
import com.belrazo.binder.model.entity.GroupObject
import com.belrazo.binder.model.entity.OrgConfig
import com.belrazo.binder.model.entity.SsoOption
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.helpers.RegisterIntents
import com.belrazo.mepsdk.pending.PendingTask
import com.belrazo.util.Log
import app.resources.FeatureFlags

class PreLoginInterimFragment : Fragment() {
    private var domain: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Without arguments domain stays null, which leads to the null branch below.
            domain = requireArguments().getString("domain")
        }
        // A null or empty domain skips both lookups and opens the next screen with neither domain
        // nor org config.
        if (!TextUtils.isEmpty(domain)) {
            if (!FeatureFlags.isMockGroupEnabled()) {
                // Use the current group's org config
                val group = CoreManager.getInstance().userManager.currentGroup
                val orgConfig = group.orgConfig
                openNextScreen(domain, orgConfig)
            } else {
                // The progress shown here is dismissed in both callbacks before navigating, so it
                // never outlives the lookup.
                prepareLoginFlow()
                CoreManager.getInstance().userManager.retrieveGroupObject(domain!!, true, object : Callback<GroupObject> {
                    override fun onSuccess(response: GroupObject) {
                        Log.d(TAG, "retrieveMockGroup() onCompleted")
                        finishLoginFlow()
                        openNextScreen(domain!!, response.orgConfig)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.w(TAG, "retrieveMockGroup() onError, errorCode=$errorCode, message=$message")
                        finishLoginFlow()
                        // On failure the next screen still opens with the domain, just without an
                        // org config.
                        openNextScreen(domain!!, null)
                    }
                })
            }
        } else {
            openNextScreen(null, null)
        }
    }

    private fun openNextScreen(domain: String?, orgConfig: OrgConfig?) {
        val intent: Intent
        // show() always stores false here, so fragments created through it take the registration
        // intent.
        if (arguments?.getBoolean("is_logging_in") ?: false) {
            val loginActivityClass = Navigator.getActivityClass(26)
            intent = Intent(requireContext(), loginActivityClass)
        } else {
            intent = RegisterIntents.createIntent(requireContext())
        }
        domain?.let {
            intent.putExtra("domain", domain)
        }
        orgConfig?.let {
            intent.putExtra("org", orgConfig)
        }

        // Copied last, so any argument key that matches an extra above replaces it; only "domain"
        // overlaps, and it carries the same string.
        arguments?.let {
            intent.putExtras(it)
        }
        startActivity(intent)
        // Removal happens after startActivity and only when the host is an AppCompatActivity;
        // otherwise the fragment stays attached.
        removeSelf()
    }

    private fun removeSelf() {
        val activity = activity
        if (activity is AppCompatActivity) {
            activity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    private fun prepareLoginFlow() {
        ProgressHelper.showIndefinite(requireContext(), false)
    }

    private fun finishLoginFlow() {
        ProgressHelper.dismiss2()
    }

    companion object Launcher {
        private const val TAG = "PreLoginInterimFragment"

        private fun createFragment(args: Bundle?): Fragment {
            val fragment: Fragment = PreLoginInterimFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Non-AppCompatActivity hosts are ignored silently, so nothing opens at all.
         */
        private fun showFragment(activity: Activity, args: Bundle) {
            if (activity is AppCompatActivity) {
                val fragment = createFragment(args)
                activity.supportFragmentManager.beginTransaction()
                        .add(fragment, "PreLoginInterimFragment")
                        .commitAllowingStateLoss()
            }
        }

        /**
         * JvmStatic lets Java call PreLoginInterimFragment.show directly despite the named
         * companion.
         */
        @JvmStatic
        fun show(activity: Activity,
                 domain: String?,
                 email: String?,
                 phone: String?,
                 pendingTask: PendingTask?,
                 ssoOption: SsoOption?,
                 showInputDomainPage: Boolean,
                 popUpBiometricPrompt: Boolean) {
            val args = Bundle()
            args.putBoolean("is_logging_in", false)
            // Null values are left out of the bundle rather than stored as null, while the two
            // booleans are always written.
            if (domain != null) args.putString("domain", domain)
            if (email != null) args.putString("email", email)
            if (phone != null) args.putString("phone", phone)
            if (pendingTask != null) args.putParcelable("pending_task", pendingTask)
            if (ssoOption != null) args.putParcelable("sso_option", ssoOption)
            args.putBoolean("pop_up_biometric_prompt", popUpBiometricPrompt)
            args.putBoolean("show_input_domain_page", showInputDomainPage)
            showFragment(activity, args)
        }
    }
}
