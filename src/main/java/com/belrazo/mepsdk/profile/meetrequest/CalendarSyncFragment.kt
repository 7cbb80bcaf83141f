/*
 * Shows which calendar account is synced and lets the user disconnect it. The calendar type and an
 * optional CalendarAccount come from the fragment arguments that newInstance fills in; onCreate
 * reads the type and takes the activity-scoped MeetRequestAvailabilityViewModel. The disconnect
 * button opens a confirm dialog whose positive button asks the view model to clear the tag for
 * that type. onViewCreated observes clearTagResult to show a progress bar while the request runs,
 * and it pops the back stack once the request completes.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chatmodel.AsyncResult
import app.oauth.OAuthViewModel
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.belrazo.mepsdk.availability.MeetRequestAvailabilityViewModel
import com.belrazo.mepsdk.account.CalendarAccount
import dialog.AlertDialogBuilder

class CalendarSyncFragment : BaseFragment2() {
    private lateinit var viewModel: MeetRequestAvailabilityViewModel
    // calendar type, could be "calendar_type_google" or "calendar_type_outlook"
    var calendarType: String = "calendar_type_google"
        /**
         * Only onCreate changes the type, so outside code can read it but cannot set it.
         */
        private set

    // current connected credentials
    private val credentials: CalendarAccount?
        get() = arguments?.getParcelable("credentials")

    /**
     * Only the positive button acts. A calendarType other than the two known strings matches no
     * branch, so nothing is cleared and no result arrives to close the screen.
     */
    private fun showDisconnectDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.Disconnect_calendar)
            .setMessage(StringRes.Disconnect_calendar_message)
            .setPositiveButton(StringRes.Disconnect) { _: DialogInterface?, _: Int ->
                when (calendarType) {
                    "calendar_type_google" ->
                        viewModel.clearTag(OAuthViewModel.GOOGLE_CALENDAR)
                    "calendar_type_outlook" ->
                        viewModel.clearTag(OAuthViewModel.OUTLOOK_CALENDAR)
                }
            }
            .setNegativeButton(StringRes.Cancel, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so this fragment shares the same instance and
        // its clearTagResult with the other fragments of that activity.
        viewModel = ViewModelProvider(requireActivity()).get(MeetRequestAvailabilityViewModel::class.java)
        // requireArguments throws when the fragment was built without arguments. The default
        // applies only when the "type" key is absent, which keeps Google as the fallback.
        calendarType = requireArguments().getString("type", "calendar_type_google")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing removes items added by the activity or other fragments, so this screen shows an
        // empty menu. This hook only runs because setHasOptionsMenu(true) is called in
        // onViewCreated.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_calendar_sync, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        super.setHasOptionsMenu(true)

        val syncTextView = view.findViewById<TextView>(ViewIds.tv_calendar_sync)
        val accountTextView = view.findViewById<TextView>(ViewIds.tv_account)

        // An unknown type sets no text, so the layout's own text stays.
        when (calendarType) {
            "calendar_type_google" -> {
                syncTextView.text = getString(StringRes.Sync_with_Google_Calendar)
            }
            "calendar_type_outlook" -> {
                syncTextView.text = getString(StringRes.Sync_with_Outlook_Calendar)
            }
        }

        // Without credentials, the account line keeps the layout's default text.
        credentials?.let {
            accountTextView.text = it.accountName
        }

        val progressBar = view.findViewById<ProgressBar>(ViewIds.progress_bar)
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so a
        // re-created view does not stack a second observer.
        viewModel.clearTagResult.observe(
            viewLifecycleOwner
        ) { result: AsyncResult<Boolean>? ->
            when (result?.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    progressBar.visibility = View.VISIBLE
                }
                // Only a completed request leaves the screen. A null result or any other state
                // hides the spinner and keeps the user here.
                AsyncResult.RequestState.COMPLETED -> {
                    progressBar.visibility = View.GONE
                    // pop back to the previous fragment
                    parentFragmentManager.popBackStack()
                }
                else -> {
                    progressBar.visibility = View.GONE
                }
            }
        }

        val disconnectButton = view.findViewById<Button>(ViewIds.btn_disconnect)
        disconnectButton.setOnClickListener { showDisconnectDialog() }
    }

    companion object Factory {
        /**
         * Create a new instance of CalendarSyncFragment
         *
         * @param calendarType calendar type, "calendar_type_google"
         * or "calendar_type_outlook"
         */
        fun newInstance(calendarType: String, credentials: CalendarAccount?): Fragment {
            // Values go into arguments rather than fields, so they survive when the fragment
            // manager re-creates the fragment with its no-argument constructor.
            val fragment: Fragment = CalendarSyncFragment()
            val args = Bundle()
            args.putString("type", calendarType)
            // The key is left out when credentials are null, so the credentials property then
            // reads null.
            credentials?.let {
                args.putParcelable("credentials", it)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
