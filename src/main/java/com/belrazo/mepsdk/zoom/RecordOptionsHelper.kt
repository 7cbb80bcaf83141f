/*
 * Drives the auto-record controls of a meeting form. updateRecordUI fills them from a
 * RecordingState, and the recordOption getter reads the user's choice back as "none", "local" or
 * "cloud". When both recording kinds are allowed, the choice is held in the radio group, shown
 * only while the switch is on. When only one kind is allowed, that kind is stored in the switch's
 * tag. recordOption therefore depends on updateRecordUI having run first.
 */
package com.belrazo.mepsdk.zoom

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.util.Log
import app.resources.StringRes
import app.resources.ViewIds
import response.RecordingState

class RecordOptionsHelper(private val context: Context, container: View) {
    private val recordGroup: RadioGroup = container.findViewById(ViewIds.auto_record_group)
    private val autoRecordSwitch: MaterialSwitch = container.findViewById(ViewIds.switch_auto_record_vendor)
    private val recordLayout: View = container.findViewById(ViewIds.layout_record_vendor)
    private val vendorText: TextView = container.findViewById(ViewIds.tv_auto_record_vendor)

    /**
     * An empty value is stored as "none", so the tag holds a non-empty string once this has run.
     */
    private fun saveRecordTag(newValue: String) {
        Log.d("ZMEditMeetFragment", "setRecordOnViewTag: newValue=$newValue")
        if (!TextUtils.isEmpty(newValue)) {
            autoRecordSwitch.tag = newValue
        } else {
            autoRecordSwitch.tag = "none"
        }
    }

    val recordOption: String
        get() = if (autoRecordSwitch.isChecked) {
            if (recordGroup.visibility == View.VISIBLE) {
                val checkedId = recordGroup.checkedRadioButtonId
                // Defaults to "local", so a group with no checked button (id -1) also reads as
                // local.
                var recordType = "local"
                if (checkedId == ViewIds.auto_record_local) {
                    Log.d("ZoomScheduler", "performSchedule: select local")
                } else if (checkedId == ViewIds.auto_record_cloud) {
                    Log.d("ZoomScheduler", "performSchedule: select cloud")
                    recordType = "cloud"
                }
                recordType
            } else {
                // The cast needs a String tag, which only saveRecordTag sets in the single-kind
                // branches of updateRecordUI.
                autoRecordSwitch.tag as String
            }
        } else {
            "none"
        }

    fun updateRecordUI(state: RecordingState?) {
        Log.d("ZoomScheduler", "updateRecordUI: ")
        // A null state leaves every view exactly as it was.
        if (state == null) {
            return
        }
        if (state.isLocalRecordingAllowed && state.isCloudRecordingAllowed) {
            recordLayout.visibility = View.VISIBLE
            vendorText.text = context.getString(StringRes.record_local_and_cloud)
            // This listener only logs; the checked id is read again later in recordOption.
            recordGroup.setOnCheckedChangeListener { radioGroup: RadioGroup?, i: Int -> Log.d("ZMEditMeetFragment", "updateRecordUI: checkedId=$i") }
            val recordScope = state.autoRecordMode
            if (("local" == recordScope)) {
                autoRecordSwitch.isChecked = true
                recordGroup.visibility = View.VISIBLE
                recordGroup.check(ViewIds.auto_record_local)
            } else if (("cloud" == recordScope)) {
                autoRecordSwitch.isChecked = true
                recordGroup.visibility = View.VISIBLE
                recordGroup.check(ViewIds.auto_record_cloud)
            } else {
                autoRecordSwitch.isChecked = false
                recordGroup.visibility = View.GONE
            }
            // Registered after the initial state is set, so the programmatic setChecked calls
            // above do not reach this listener. Turning the switch on resets the choice to local.
            autoRecordSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    recordGroup.visibility = View.VISIBLE
                    recordGroup.check(ViewIds.auto_record_local)
                } else {
                    recordGroup.visibility = View.GONE
                }
            }
        } else if (state.isLocalRecordingAllowed) {
            recordLayout.visibility = View.VISIBLE
            vendorText.text = context.getString(StringRes.record_local_only)
            // The switch is only ever turned on here, never off, so it keeps its existing state
            // when the mode is not "local".
            if (("local" == state.autoRecordMode)) {
                autoRecordSwitch.isChecked = true
            }
            saveRecordTag("local")
        } else if (state.isCloudRecordingAllowed) {
            recordLayout.visibility = View.VISIBLE
            vendorText.text = context.getString(StringRes.record_cloud_only)
            if (("cloud" == state.autoRecordMode)) {
                autoRecordSwitch.isChecked = true
            }
            saveRecordTag("cloud")
        } else {
            // Neither kind is allowed, so the whole section is hidden and the switch tag is left
            // as it was.
            recordLayout.visibility = View.GONE
        }
    }
}
