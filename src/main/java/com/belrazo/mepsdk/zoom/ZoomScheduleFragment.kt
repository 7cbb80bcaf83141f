/*
 * Schedules a meeting through the Zoom service on top of the shared scheduler fragment. On view
 * creation it inserts a setup banner, builds the record-option helper and the view delegate, and
 * observes two results from the activity-scoped view model. performSchedule sends meetInfo with
 * the delegate's token. A successful schedule result copies the returned join URL, subject and
 * room ID into meetInfo and then calls scheduleMeet. The user-info result feeds the recording
 * state into the record-options UI, and collectMeetInputs adds the record option, a fixed view
 * mode and the owner name from the delegate's token.
 */
package com.belrazo.mepsdk.zoom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.chatmodel.AsyncResult
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.schedule.AbsSchedulerFragment
import com.belrazo.util.Log
import app.resources.LayoutRes
import app.resources.ViewIds
import response.MeetDataResponse
import response.ZoomMeetingResponse

class ZoomScheduleFragment : AbsSchedulerFragment() {
    private lateinit var recordViewHelper: RecordOptionsHelper
    private lateinit var viewDelegate: ZoomViewDelegate
    private lateinit var viewModel: ZMViewModel
    private lateinit var menuItem: MenuItem
    private lateinit var normalMeetInfo: View

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showSetupBanner(view)
        recordViewHelper = RecordOptionsHelper(
            requireContext(),
            view
        )
        // The view model is scoped to the activity, so its results outlive this view. Observers
        // are tied to the view lifecycle, so a recreated view registers new ones.
        viewModel = ViewModelProvider(requireActivity()).get(
            ZMViewModel::class.java
        )
        // The inherited clientToken becomes the delegate's authInfo, which decides in bind whether
        // the credential or the connect view shows first.
        viewDelegate = ZoomViewDelegate(
            this,
            viewModel,
            clientToken
        )
        viewModel.scheduleResult.observe(
            getViewLifecycleOwner(),
            FunctionObserver3(fun(res: AsyncResult<ZoomMeetingResponse>) {
                // Any state other than REQUESTING or COMPLETED hides progress and shows the
                // not-supported error.
                when (res.state) {
                    AsyncResult.RequestState.REQUESTING -> showProgress()
                    AsyncResult.RequestState.COMPLETED -> {
                        val response = res.data
                        if (response != null && response.result == "RESPONSE_OK") {
                            // These fields must be in meetInfo before scheduleMeet(). A null
                            // meeting leaves joinUrl, subject and roomId null. Progress is not
                            // hidden on this path.
                            meetInfo.serviceType = "SERVICE_ZOOM"
                            meetInfo.joinUrl = response.meeting?.joinUrl
                            meetInfo.subject = response.meeting?.subject
                            meetInfo.roomId = response.meeting?.roomId
                            scheduleMeet()
                        } else {
                            // A null response or any result other than RESPONSE_OK is treated as a
                            // failure.
                            hideProgress()
                            AndroidUtils.showNotSupportedError(requireContext())
                        }
                    }

                    else -> {
                        hideProgress()
                        AndroidUtils.showNotSupportedError(requireContext())
                    }
                }
            })
        )
        viewModel.userInfoResult.observe(
            getViewLifecycleOwner(),
            FunctionObserver3(fun(res: AsyncResult<MeetDataResponse>) {
                when (res.state) {
                    AsyncResult.RequestState.REQUESTING -> showProgress()
                    AsyncResult.RequestState.COMPLETED -> {
                        hideProgress()
                        // A null at any step of data.data gives a null recording state, which is
                        // still passed on to the helper.
                        val recording = res.data?.data?.recordingState
                        recordViewHelper.updateRecordUI(recording)
                    }

                    else -> {
                        hideProgress()
                        AndroidUtils.showNotSupportedError(requireContext())
                    }
                }
            })
        )
        menuItem = toolbar.menu.findItem(ViewIds.menu_item_btn)
        normalMeetInfo = view.findViewById(ViewIds.layout_normal_meet_info)
        // The normal meet-info layout is hidden before the delegate binds its own views.
        normalMeetInfo.setVisibility(View.GONE)
        // bind needs the menu item because each switch between the connect and credential views
        // toggles its visibility.
        viewDelegate.bind(
            view,
            menuItem
        )
    }

    override fun performSchedule() {
        // If the inherited checks fail, nothing is sent. Otherwise the view model reports back
        // through scheduleResult, which drives the steps above.
        if (!checkScheduleConditions()) {
            Log.w("ZoomScheduler", "performSchedule: conditions not satisfied!")
            return
        }
        viewModel.scheduleMeet(
            meetInfo,
            viewDelegate.authInfo
        )
    }

    override fun collectMeetInputs() {
        super.collectMeetInputs()
        // The record option comes from the helper, whose UI was last set from the user-info
        // result.
        meetInfo.recordingMode=(recordViewHelper.recordOption)
        Log.d(
            "ZoomScheduler",
            "setMeetInfo: record type=" + meetInfo.recordingMode
        )
        meetInfo.viewMode=(2)

        val cred = viewDelegate.authInfo
        // The token is read at collection time, so a connect or disconnect made after binding is
        // reflected.
        meetInfoOwnerName(cred)
    }

    private fun meetInfoOwnerName(cred: com.belrazo.mepsdk.token.ClientToken.ZoomClientToken?) {
        // A missing token or a missing owner name both give an empty owner name, not null.
        meetInfo.ownerName=(cred?.ownerName ?: "")
    }

    override fun isSessionUsersLimitEnabled(): Boolean {
        return false
    }

    private fun showSetupBanner(root: View) {
        if (root is ViewGroup) {
            // show setup zoom banner
            if (MyProfileInteractorImpl.getInstance().getSettings().isZoomSetupRemindDisabled()) {
                return
            }
            // The inherited reminder view is replaced by the Zoom setup banner.
            root.removeView(remindContainer)
            val view = LayoutInflater.from(requireContext())
                .inflate(LayoutRes.zoom_setup_remind, null)
            val setupBtn = view.findViewById<RelativeLayout>(ViewIds.btn_setup)
            // The fragment itself is the click listener for the setup button.
            setupBtn.setOnClickListener(this)
            remindText = view.findViewById<TextView>(ViewIds.tv_remind)
            updateRemindText(meetInfo)
            val extra = root.findViewById<LinearLayout>(ViewIds.layout_extra)
            val adjust = root.findViewById<RelativeLayout>(ViewIds.layout_adjust)
            // The banner goes right after the adjust row. If adjust is at index 2, the banner
            // lands at index 3. If adjust is not a child, indexOfChild returns -1 and the banner
            // goes first.
            val index = extra.indexOfChild(adjust)
            extra.addView(view, index + 1)
        }
    }

    companion object {
    }
}
