/*
 * Builds a screen with one row each for Google and Outlook calendars, showing a badge when the
 * account is linked, and on click either starts OAuth login or opens CalendarSyncFragment for the
 * linked account. onCreate fetches an activity-scoped availability view model and a
 * fragment-scoped OAuth view model. onViewCreated adds both rows, then sets the badges, which is
 * why the badge fields must exist first. Outlook login goes from a generated access token to
 * OAuthActivity, then into saveLoginInfo, and the loginResult observer drives progress, badges and
 * a snackbar. Google login instead opens a redirect URL built from fields set on the OAuth view
 * model.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chatmodel.AsyncResult
import com.talmelor.central.auth.OAuthActivity
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.availability.MeetRequestAvailabilityViewModel
import com.belrazo.mepsdk.calendar2.GoogleCalendarClient
import com.belrazo.mepsdk.calendar2.OutlookCalendarClient
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import oauth.OAuthEvent
import app.oauth.OAuthViewModel
import app.oauth.registerAuthLauncher
import org.greenrobot.eventbus.ThreadMode
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2

private const val TAG = "AddCalendarFragment"

class AddCalendarFragment : BaseFragment2() {

    /**
     * Set in onViewCreated before either row is inflated, since both add methods attach their rows
     * here.
     */
    private lateinit var calendarLayout: ViewGroup
    /**
     * Activity-scoped, so the same instance is returned to any fragment of the host activity that
     * asks for this class.
     */
    private lateinit var viewModel: MeetRequestAvailabilityViewModel
    private lateinit var authViewModel: OAuthViewModel

    /**
     * Assigned only when the rows are inflated; refreshLoginStatus reads both badges and so must
     * run after both add methods.
     */
    private lateinit var gLoginStatusView: MXSRTypeBadgeView
    private lateinit var oLoginStatusView: MXSRTypeBadgeView

    /**
     * A null result is logged and dropped, and a failure is only logged, so neither reaches the
     * view model.
     */
    private val outlookLauncher = registerAuthLauncher({ result ->
        Log.d(TAG, "outlookAuthResult: $result")
        result?.let { doOutlookAuth(it) }
    }, { errorCode, message ->
        Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
    })

    private fun addGoogleCalendarItem() {
        Log.d(TAG, "initGoogleCalendar: ")
        // Inflated without attaching so the row gets layout params from calendarLayout, then added
        // explicitly at the end.
        val item = layoutInflater.inflate(LayoutRes.item_calendar, calendarLayout, false)
        val avatar = item.findViewById<ImageView>(ViewIds.iv_calendar_icon)
        val name = item.findViewById<TextView>(ViewIds.tv_calendar_name)
        gLoginStatusView = item.findViewById(ViewIds.tv_login_status)
        // Link state is read on each click, so an account linked after inflation opens account
        // info rather than login again.
        item.setOnClickListener {
            if (GoogleCalendarClient.isLinked()) {
                showGoAccountInfo()
            } else {
                performGoogleLogin()
            }
        }

        avatar.setImageResource(ResourceIdsMain.ic_google_calendar)
        name.setText(StringRes.google_calendar)
        // The badge tint is identical for both rows.
        gLoginStatusView.setTypeColor(Color.parseColor("#2F7959"))
        calendarLayout.addView(item)
    }

    private fun addOutlookCalendarItem() {
        Log.d(TAG, "initOutlookCalendar: ")
        val item = layoutInflater.inflate(LayoutRes.item_calendar, calendarLayout, false)
        val avatar = item.findViewById<ImageView>(ViewIds.iv_calendar_icon)
        val name = item.findViewById<TextView>(ViewIds.tv_calendar_name)
        oLoginStatusView = item.findViewById(ViewIds.tv_login_status)
        item.setOnClickListener {
            if (OutlookCalendarClient.isLinked()) {
                showMsAccountInfo()
            } else {
                performMsLogin()
            }
        }

        avatar.setImageResource(ResourceIdsMain.ic_outlook_calendar)
        name.setText(StringRes.outlook_calendar)
        oLoginStatusView.setTypeColor(Color.parseColor("#2F7959"))
        calendarLayout.addView(item)
    }

    /**
     * A null token becomes an empty string through orEmpty, and context?.let skips opening the URL
     * if the fragment has lost its context by callback time.
     */
    private fun performGoogleLogin() {
        Log.d(TAG, "performGoogleLogin: ")
        MyProfileInteractorImpl.generateAccessToken(object : Callback<String> {
            override fun onSuccess(t: String?) {
                val service = OAuthViewModel.GOOGLE_CALENDAR
                // These fields are set before buildRedirectUrl is called on the same view model
                // instance.
                authViewModel.serviceType = service
                authViewModel.accessToken = t.orEmpty()
                authViewModel.action = service

                val uri = Uri.parse(authViewModel.buildRedirectUrl())
                Log.d(TAG, "generateAccessToken: uri=$uri")
                context?.let { UiUtils.openUri(it, uri) }
            }

            override fun onError(errorCode: Int, message: String?) {
                // NOP
            }
        })
    }

    private fun performMsLogin() {
        Log.d(TAG, "performMsLogin: ")

        MyProfileInteractorImpl.generateAccessToken(object : Callback<String> {
            override fun onSuccess(t: String?) {
                // The callback can arrive after the fragment is removed, and requireContext would
                // throw when it is not added.
                if (!isAdded) return
                t?.let {
                    // generate intent to perform MS Oauth
                    val intent = OAuthActivity.createIntent(
                        requireContext(),
                        OAuthViewModel.OUTLOOK_CALENDAR,
                        it,
                        null
                    )
                    // The launcher's success callback receives the outcome and passes it to
                    // doOutlookAuth.
                    outlookLauncher.launch(intent)
                }
                if (t.isNullOrEmpty()) {
                    Log.w(TAG, "generateAccessToken: failed to get access token!")
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                // NOP
            }
        })
    }

    /**
     * Runs at view creation and after COMPLETED on loginResult or clearTagResult, so the badges
     * follow the current link state.
     */
    private fun refreshLoginStatus() {
        Log.d(TAG, "refreshLoginStatus: ")
        if (GoogleCalendarClient.isLinked()) {
            gLoginStatusView.visibility = View.VISIBLE
        } else {
            gLoginStatusView.visibility = View.GONE
        }

        if (OutlookCalendarClient.isLinked()) {
            oLoginStatusView.visibility = View.VISIBLE
        } else {
            oLoginStatusView.visibility = View.GONE
        }
    }

    /**
     * Uses add with a back stack entry, so this fragment stays underneath and Back pops the sync
     * screen to reveal it.
     */
    private fun showGoAccountInfo() {
        Log.d(TAG, "showGoAccountInfo: ")
        // The account comes from the shared activity-scoped view model.
        val remoteCalendarAccount = viewModel.getCalendarAccount(OAuthViewModel.GOOGLE_CALENDAR)
        val fragmentManager = parentFragmentManager
        fragmentManager.beginTransaction().add(
            ViewIds.fragment_container,
            CalendarSyncFragment.newInstance(
                "calendar_type_google",
                remoteCalendarAccount
            ), "DisconnectCalendarFragment"
        ).addToBackStack(null).commit()
    }

    private fun showMsAccountInfo() {
        Log.d(TAG, "showMsAccountInfo: ")
        // Same flow as the Google case, differing only in the service key and type string.
        val remoteCalendarAccount = viewModel.getCalendarAccount(OAuthViewModel.OUTLOOK_CALENDAR)
        val fragmentManager = parentFragmentManager
        fragmentManager.beginTransaction().add(
            ViewIds.fragment_container,
            CalendarSyncFragment.newInstance(
                "calendar_type_outlook",
                remoteCalendarAccount
            ), "DisconnectCalendarFragment"
        ).addToBackStack(null).commit()
    }

    /**
     * The Outlook result is handed to the shared view model. Progress, the badge refresh and the
     * snackbar then follow from the loginResult observer.
     */
    private fun doOutlookAuth(result: AuthResult) {
        Log.d(TAG, "doOutlookAuth: ")
        viewModel.saveLoginInfo(result)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthEvent(event: OAuthEvent) {
        Log.d(TAG, "onAuthEvent: event=$event")
        throw NullPointerException()
    }

    /**
     * The availability view model is tied to the activity and the OAuth view model only to this
     * fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(MeetRequestAvailabilityViewModel::class.java)
        authViewModel = ViewModelProvider(this).get(OAuthViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutRes.fragment_add_calendar, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Enables the menu callback, which then clears every item for this screen.
        super.setHasOptionsMenu(true)
        // Registered here and unregistered in onDestroyView, so the subscription follows the view
        // lifecycle.
        EventBus.getDefault().register(this)

        calendarLayout = view.findViewById(ViewIds.calendar_layout)
        addGoogleCalendarItem()
        addOutlookCalendarItem()
        // Called after both rows exist, because it dereferences both lateinit badges.
        refreshLoginStatus()

        // Bound to viewLifecycleOwner, so the observer is removed with the view; a null value
        // falls to the else branch, which hides progress.
        viewModel.loginResult.observe(viewLifecycleOwner) { result ->
            when (result?.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    showProgress()
                }

                // For example, after saveLoginInfo finishes for Outlook, this hides progress,
                // shows the badge and shows the connected snackbar.
                AsyncResult.RequestState.COMPLETED -> {
                    hideProgress()
                    refreshLoginStatus()
                    SnackbarUtils.makeFloatingSnackbar(
                        requireActivity().window.decorView,
                        getString(StringRes.calendar_connected), -1
                    )
                        .show()
                }

                else -> {
                    hideProgress()
                    Log.w(TAG, "observe: unknown state!")
                }
            }
        }
        // Only COMPLETED matters here; it re-reads link state so a badge can disappear after the
        // tag is cleared.
        viewModel.clearTagResult.observe(viewLifecycleOwner) { result ->
            when (result?.state) {
                AsyncResult.RequestState.COMPLETED -> {
                    refreshLoginStatus()
                }

                else -> {
                    // do nothing
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after the super call empties the menu, including any items the host added.
        menu.clear()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        // LiveData hands its latest value to a new observer, so resetting to null stops a
        // recreated view from replaying a stale COMPLETED and its snackbar.
        viewModel.loginResult.value = null
        viewModel.clearTagResult.value = null
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Arguments are set to an empty Bundle, so the fragment never has null arguments.
         */
        fun newInstance(): Fragment = AddCalendarFragment().apply {
            arguments = Bundle()
        }
    }
}
