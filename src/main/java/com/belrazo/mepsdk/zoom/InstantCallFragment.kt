/*
 * Shows an instant-call screen whose toolbar button schedules a one-hour meeting starting now and,
 * on success, opens the meeting's join URL and closes the host activity. Call parameters come from
 * the fragment arguments: a client token and, optionally, a wrapped UserBinderVO. The button calls
 * startMeet, which hands a MeetInfo to the activity-scoped ZMViewModel. The ZMViewModel then
 * reports progress through scheduleResult, which the observer set up in onViewCreated handles.
 * When a binder argument is present, the invitation text is sent to that binder before the join
 * URL is launched.
 */
package com.belrazo.mepsdk.zoom

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.chatmodel.AsyncResult
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.contact2.MeetInfo
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.token.ClientToken
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.util.Log
import org.parceler.Parcels
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import response.ZoomMeetingResponse
import java.util.Calendar

class InstantCallFragment : BaseFragment2() {

    /**
     * Read from the arguments on every access rather than cached, so it is null whenever the
     * fragment has no arguments bundle.
     */
    private val clientToken: ClientToken.ZoomClientToken?
        get() = if (arguments == null) null else requireArguments().getParcelable("client_token")
    /**
     * Null unless the "UserBinderVO" key exists; the stored Parcelable is unwrapped with Parceler
     * and then converted to a UserBinder.
     */
    private val userBinder: UserBinder?
        get() = if (arguments != null && requireArguments().containsKey("UserBinderVO")) {
            Parcels.unwrap<UserBinderVO>(requireArguments().getParcelable<Parcelable>("UserBinderVO")).toUserBinder()
        } else null

    private lateinit var viewModel: ZMViewModel
    private lateinit var presenter: ZoomViewDelegate
    private lateinit var toolbar: Toolbar
    private lateinit var menuItem: MenuItem

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_instant_call, menu)
        // Get the custom action view
        val actionItem = menu.findItem(ViewIds.menu_item_btn)
        // The menu item must declare an action view; the !! throws if it does not.
        val actionView = actionItem.actionView!!
        val callBtn = actionView.findViewById<Button>(ViewIds.action_btn)
        callBtn.setText(StringRes.call_now)
        callBtn.setOnClickListener { startMeet() }
    }

    /**
     * Builds the meeting request and starts scheduling; the outcome arrives asynchronously through
     * the scheduleResult observer, not as a return value.
     */
    private fun startMeet() {
        val meetInfo = MeetInfo()
        val user = MyProfileInteractorImpl.getInstance().getSettings()
        meetInfo.setMeetingName(getString(StringRes.instant_meet_name, ActorNames.getPrimaryName(user)))
        val date = Calendar.getInstance()
        // getTime() takes a snapshot of the time, so moving the calendar forward afterwards does
        // not change the start date. For example, a start of 10:00 gives an end of 11:00.
        meetInfo.setStartDate(date.getTime())
        date.add(Calendar.HOUR_OF_DAY, 1)
        meetInfo.setEndDate(date.getTime())
        meetInfo.setViewMode(1)
        Log.d("ZMCallNow", "performStartMeet: record type=" + meetInfo.getRecordingMode())
        viewModel.scheduleMeet(meetInfo, clientToken)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored in the base class's rootView as well as returned.
        rootView = inflater.inflate(LayoutRes.fragment_instant_call, container, false)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes the whole activity, and the item is still passed on to super.
            android.R.id.home -> {
                requireActivity().finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Enables the options menu so that onCreateOptionsMenu inflates the call button.
        super.setHasOptionsMenu(true)
        toolbar = view.findViewById(ViewIds.tool_bar)
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }
        // Scoped to the activity, so this instance is shared with anything else in the same
        // activity that asks for ZMViewModel.
        viewModel = ViewModelProvider(requireActivity()).get(ZMViewModel::class.java)
        viewModel.scheduleResult.observe(
            viewLifecycleOwner, Observer { result ->
                when (result.state) {
                    AsyncResult.RequestState.REQUESTING -> showProgress()
                    // A COMPLETED result with null data falls through with no action, leaving any
                    // progress indicator shown.
                    AsyncResult.RequestState.COMPLETED -> {
                        val response = result.data
                        if (response != null) {
                            if (response.code == "RESPONSE_OK") {
                                val binder = userBinder
                                if (binder != null) {
                                    val binderId = binder.binderId
                                    // A missing invitation is sent as an empty string by
                                    // sendMessage.
                                    sendMessage(binderId, response.meeting?.invitation)
                                    finishWithResult(response)
                                } else {
                                    Log.w(
                                        "ZMInstantCallFragment",
                                        "onViewCreated: workspace not existing!"
                                    )
                                    finishWithResult(response)
                                }
                            } else {
                                hideProgress()
                                AndroidUtils.showNotSupportedError(requireContext())
                            }
                        }
                    }

                    else -> {
                        // Covers every state other than REQUESTING and COMPLETED, including
                        // failures.
                        hideProgress()
                        AndroidUtils.showNotSupportedError(requireContext())
                    }
                }
            }
        )

        menuItem = toolbar.getMenu().findItem(ViewIds.menu_item_btn)
        // Receives the same view model and token that startMeet uses.
        presenter = ZoomViewDelegate(this, viewModel, clientToken)
        presenter.bind(view, menuItem)
    }

    /**
     * Hides progress, opens the join URL, and then finishes the activity, so nothing on this
     * screen runs after it. An absent join URL is passed on as an empty string.
     */
    private fun finishWithResult(response: ZoomMeetingResponse) {
        hideProgress()
        UiUtils.launchZoomUrl(
            requireContext(),
            response.meeting?.joinUrl ?: "",
            false
        )
        requireActivity().finish()
    }

    private fun sendMessage(binderId: String, content: String?) {
        MeetUtils.sendZoomInvitation(requireContext(), binderId, content ?: "", null)
    }

}
