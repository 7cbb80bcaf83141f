/*
 * Extends the meet-flow edit screen so that, when the current user owns the binder, meet updates
 * and deletes go to the vendor through an activity-scoped ZMViewModel first, and the base class's
 * local update or delete runs only after the vendor replies. onViewCreated registers observers on
 * the view model's update, delete and user-info results, then builds the auto-record row. The
 * user's recording state, fetched in showBinderInfo, decides which recording choices that row
 * offers. fillMeetInfoFromViews turns the switch and radio state into a recording mode string,
 * hasMeetChanges compares it with the stored settings, and syncRecordingType pushes a changed mode
 * after a successful vendor update. For non-owners the view model stays null and every override
 * falls back to the base behaviour.
 */
package com.belrazo.mepsdk.zoom

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider

import response.RecordingState

import app.chatmodel.AsyncResult

import app.resources.R

import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import app.feed.CoreManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.meetflow.MeetFlowEditFragment
import com.belrazo.mepsdk.meetflow.MembersView
import com.belrazo.util.Log

class EditMeetFragment : MeetFlowEditFragment() {
    /**
     * Set only on the owner path in onViewCreated; while null, deleteNormalMeet and
     * updateNormalMeetInfo fall back to the base class.
     */
    private var viewModel: ZMViewModel? = null
    
    /**
     * Created together with the view model; its authInfo goes with each vendor update and delete,
     * and it is bound to the view only when it exists.
     */
    private var zoomViewDelegate: ZoomViewDelegate? = null
    
    private lateinit var menuItem: MenuItem
    
    private lateinit var normalMeetInfo: View
    
    private lateinit var autoRecordSwitch: MaterialSwitch
    private lateinit var autoRecordGroup: RadioGroup
    private lateinit var recordLayout: View
    private lateinit var recordTv: TextView

    override fun showBinderInfo(binder: UserBinder?, fromRemote: Boolean) {
        super.showBinderInfo(binder, fromRemote)
        Log.d(TAG, "updateUI: get current user info")
        // The answer arrives through the userInfoResult observer, which configures the auto-record
        // row; nothing is requested when viewModel is null.
        viewModel?.getUserInfo(clientToken)
    }

    override fun deleteNormalMeet() {
        Log.d(TAG, "deleteNormalMeet: deleting zoom meet...")
        if (viewModel != null) {
            viewModel!!.deleteMeet(vendorMeetId, zoomViewDelegate?.authInfo)
        } else {
            super.deleteNormalMeet()
        }
    }

    override fun hasMeetChanges(): Boolean {
        // TextUtils.equals treats two nulls as equal; e.g. stored "cloud" with the switch turned
        // off gives mode "none", so changed is true.
        val changed = !TextUtils.equals(meetSettings.vendorRecordingType, meetInfo.recordingMode)
        Log.d(TAG, "isMeetInfoChanged: changed=$changed")
        return super.hasMeetChanges() || changed
    }

    override fun fillMeetInfoFromViews() {
        super.fillMeetInfoFromViews()
        meetInfo.setRoomId(vendorMeetId)
        // Switch off gives "none"; switch on with the radio group visible uses the checked radio,
        // falling back to "local" when neither is checked (checkedId -1); switch on with the group
        // hidden uses the tag that updateAutoRecordView set for a single available option.
        if (autoRecordSwitch.isChecked) {
            if (autoRecordGroup.isVisible) {
                val checkedId = autoRecordGroup.checkedRadioButtonId
                when (checkedId) {
                    R.id.record_on_local -> {
                        meetInfo.setRecordingMode("local")
                    }

                    R.id.record_on_cloud -> {
                        meetInfo.setRecordingMode("cloud")
                    }

                    else -> {
                        meetInfo.setRecordingMode("local")
                    }
                }
            } else {
                // The tag holds "local" or "cloud" from setAutoRecordTag in the single-option
                // cases, where the group is hidden.
                meetInfo.setRecordingMode(autoRecordSwitch.tag as String)
            }
        } else {
            meetInfo.setRecordingMode("none")
        }
        Log.d(TAG, "setMeetInfo: new value will be ${meetInfo.recordingMode}")
    }

    override fun updateNormalMeetInfo() {
        Log.d(TAG, "updateNormalMeetInfo: ")
        if (viewModel != null) {
            viewModel!!.updateMeet(meetInfo, zoomViewDelegate?.authInfo)
        } else {
            super.updateNormalMeetInfo()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the owner edits through the vendor; the view model comes from the activity's
        // provider, so fragments in the same activity share the instance.
        binder?.let {
            if (it.isOwner) {
                Log.d(TAG, "onViewCreated: editing by owner...")
                val viewModelOwner = requireActivity()
                viewModel = ViewModelProvider(viewModelOwner).get(ZMViewModel::class.java).apply {
                    zoomViewDelegate = ZoomViewDelegate(this@EditMeetFragment, this, clientToken)
                    // Inside this lambda, super.updateNormalMeetInfo calls the base class's local
                    // update rather than this override, which would send the request to the vendor
                    // again.
                    updateResult?.observe(viewLifecycleOwner) {
                        when (it.state) {
                            AsyncResult.RequestState.REQUESTING -> showProgress()
                            AsyncResult.RequestState.COMPLETED -> {
                                // Any code other than RESPONSE_OK, and any state other than
                                // REQUESTING or COMPLETED, shows the not-supported error.
                                if (it.data?.code == "RESPONSE_OK") {
                                    super.updateNormalMeetInfo()
                                    // Runs after the local update, so the recording type is pushed
                                    // only once the vendor has accepted the change.
                                    syncRecordingType()
                                } else {
                                    AndroidUtils.showNotSupportedError(requireContext())
                                }
                                hideProgress()
                            }
                            else -> {
                                hideProgress()
                                AndroidUtils.showNotSupportedError(requireContext())
                            }
                        }
                    }
                    deleteResult?.observe(viewLifecycleOwner) {
                        when (it.state) {
                            AsyncResult.RequestState.REQUESTING -> showProgress()
                            AsyncResult.RequestState.COMPLETED -> {
                                // A meeting already gone on the vendor side still gets deleted locally
                                if (it.data?.code == "RESPONSE_OK" || it.data?.code == "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND") {
                                    super.deleteNormalMeet()
                                } else {
                                    hideProgress()
                                    AndroidUtils.showNotSupportedError(requireContext())
                                }
                            }
                            else -> {
                                hideProgress()
                                AndroidUtils.showNotSupportedError(requireContext())
                            }
                        }
                    }
                    // A null settings or recordingState leaves the auto-record row untouched,
                    // because updateAutoRecordView ignores null.
                    userInfoResult?.observe(viewLifecycleOwner) {
                        when (it.state) {
                            AsyncResult.RequestState.REQUESTING -> showProgress()
                            AsyncResult.RequestState.COMPLETED -> {
                                val userRecords = it.data.settings
                                updateAutoRecordView(userRecords?.recordingState)
                                hideProgress()
                            }
                            else -> {
                                hideProgress()
                                AndroidUtils.showNotSupportedError(requireContext())
                            }
                        }
                    }
                }
            }
        }
        // The extra settings row is inserted before the views are looked up and the delegate is
        // bound.
        addNormalMeetInfoRow(view)
        
        menuItem = toolbar.menu.findItem(R.id.menu_item_btn)
        
        normalMeetInfo = view.findViewById(R.id.layout_normal_meet_info)
        normalMeetInfo.isVisible = false
        
        autoRecordSwitch = view.findViewById(R.id.switch_auto_record_vendor)
        autoRecordGroup = view.findViewById(R.id.auto_record_group)
        recordLayout = view.findViewById(R.id.layout_record_vendor)
        recordTv = view.findViewById(R.id.tv_auto_record_vendor)
        
        // No-op for non-owners because the delegate was never created.
        zoomViewDelegate?.bind(view, menuItem)
    }
    
    /**
     * Example: stored "local", new mode "cloud" sends {vendor_recording_type=cloud} through the
     * presenter. fillMeetInfoFromViews always sets a non-null mode, which the !! below relies on.
     */
    private fun syncRecordingType() {
        if (!TextUtils.equals(meetSettings.vendorRecordingType, meetInfo.recordingMode)) {
            Log.d(TAG, "updateAutoRecordingTag: record type changed.")
            val params = HashMap<String, String>()
            params["vendor_recording_type"] = meetInfo.recordingMode!!
            (presenter as MembersView).updateRsvpStatus(params)
        }
    }
    
    private val vendorMeetId: String
        private get() = binder.vendorMeetId
    
    /**
     * If neither local nor cloud recording is available, the whole row is hidden. With both
     * available, the user picks between them through the radio group. With only one available, the
     * group is hidden and the switch tag carries that single choice.
     */
    private fun updateAutoRecordView(id: RecordingState?) {
        id?.let {
            val isLocalRecording = id.isLocalRecording()
            val isCloudRecording = id.isCloudRecording()
            Log.d(TAG, "updateAutoRecordView: isLocalRecording=${isLocalRecording}, isCloudRecording=${isCloudRecording}")
            if (!isLocalRecording && !isCloudRecording) {
                recordLayout.isVisible = false
                return
            }
            if (isLocalRecording && isCloudRecording) {
                recordLayout.isVisible = true
                recordTv.text = getString(R.string.zm_record_both)
                autoRecordGroup.setOnCheckedChangeListener { group, checkedId: Int ->
                    onRecordGroupChecked(group, checkedId)
                }
                autoRecordSwitch.setOnCheckedChangeListener { _, isChecked: Boolean ->
                    onAutoRecordSwitchChanged(isChecked)
                }
                // The switch is checked when the stored type is non-empty and not "none". Because
                // the listener is attached first, turning the switch on here shows the group and
                // preselects the stored choice.
                autoRecordSwitch.isChecked = !TextUtils.isEmpty(meetSettings.vendorRecordingType) &&
                    meetSettings.vendorRecordingType != "none"
            } else if (isLocalRecording) {
                recordLayout.isVisible = true
                recordTv.text = getString(R.string.zm_record_local)
                // The switch is checked only if the stored type already matches the one available
                // option; the tag below supplies the mode when it is on.
                autoRecordSwitch.isChecked = meetSettings.vendorRecordingType == "local"
                autoRecordGroup.visibility = View.GONE
                setAutoRecordTag("local")
            } else if (isCloudRecording) {
                recordLayout.isVisible = true
                recordTv.text = getString(R.string.zm_record_cloud)
                autoRecordSwitch.isChecked = meetSettings.vendorRecordingType == "cloud"
                autoRecordGroup.visibility = View.GONE
                setAutoRecordTag("cloud")
            }
        }
    }

    /**
     * Null or empty values become "none", so the tag always holds a string.
     */
    private fun setAutoRecordTag(newValue: String?) {
        Log.d(TAG, "setRecordOnViewTag: newValue=$newValue")
        if (!TextUtils.isEmpty(newValue)) {
            autoRecordSwitch.tag = newValue
        } else {
            autoRecordSwitch.tag = "none"
        }
    }

    /**
     * Only logs; the chosen radio is read later in fillMeetInfoFromViews.
     */
    private fun onRecordGroupChecked(group: RadioGroup, checkedId: Int) {
        Log.d(TAG, "updateRecordUI: checkedId=$checkedId")
    }

    /**
     * Turning the switch on shows the group and preselects the radio matching the stored type. Any
     * other stored value leaves the current selection. Turning it off hides the group, and the
     * mode then becomes "none".
     */
    private fun onAutoRecordSwitchChanged(isChecked: Boolean) {
        Log.d(
            TAG,
            "updateRecordUI: isChecked=" + isChecked + ", record type: " + meetSettings.vendorRecordingType
        )
        if (isChecked) {
            autoRecordGroup.visibility = View.VISIBLE
            when (meetSettings.vendorRecordingType) {
                "local" -> autoRecordGroup.check(R.id.record_on_local)
                "cloud" -> autoRecordGroup.check(R.id.record_on_cloud)
            }
        } else {
            autoRecordGroup.visibility = View.GONE
        }
    }

    /**
     * Runs only when the root is a ViewGroup and session limits are off. It swaps the base
     * remindLayout for an inflated settings row and re-points remindText so that updateRemindText
     * writes into the new row. The row goes just after the meet URL layout; if that layout is not
     * a child of addLayout, indexOfChild gives -1 and the row goes at index 0.
     */
    private fun addNormalMeetInfoRow(v: View) {
        if (v is ViewGroup && !CoreManager.getInstance().userManager.syncManager.isSessionLimitEnabled) {
            v.removeView(remindLayout)
            val context = requireContext()
            val normalMeetSettingsLayout =
                LayoutInflater.from(context).inflate(R.layout.zm_normal_meet_meet_settings, null)
            normalMeetSettingsLayout.findViewById<RelativeLayout>(R.id.meet_settings_remind_layout)
                .setOnClickListener(this)
            remindText = normalMeetSettingsLayout.findViewById<TextView>(R.id.meet_settings_remind_tv)
            updateRemindText(meetInfo)
            val addLayout = v.findViewById<LinearLayout>(R.id.add_layout)
            val zmMeetUrlLayout = v.findViewById<RelativeLayout>(R.id.zm_meet_url_layout)
            val index = addLayout.indexOfChild(zmMeetUrlLayout) + 1
            addLayout.addView(normalMeetSettingsLayout, index)
        }
    }
    
    /**
     * Always false for this screen, whatever the base class would report.
     */
    override fun isSessionUsersLimitationEnabled(): Boolean = false

    companion object {
        private const val TAG = "ZMEditMeetFragment"
    }
}
