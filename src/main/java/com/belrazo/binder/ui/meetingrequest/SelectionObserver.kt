/*
 * Turns selection changes in the time-slot list into calls on the picker's listener. A newly
 * selected key is found in the adapter's current list and parsed for its time of day. That time is
 * moved onto the picker's current date and reported as epoch milliseconds. Any deselection reports
 * 0.
 */
package com.belrazo.binder.ui.meetingrequest

import com.belrazo.mepsdk.availability.parseTimeToCalendar
import androidx.recyclerview.selection.SelectionTracker
import java.util.Calendar

internal class SelectionObserver(private val pickerView: MrDatePickerView) : SelectionTracker.SelectionObserver<String>() {
    override fun onItemStateChanged(key: String, selected: Boolean) {
        if (selected) {
            // A key that is not in the current list produces no call.
            val item = pickerView.adapter.differ.currentList.firstOrNull { it == key }
            if (item != null) {
                // Combine the slot's time of day with the currently selected date
                parseTimeToCalendar(item).run {
                    set(Calendar.YEAR, pickerView.calendar[Calendar.YEAR])
                    set(Calendar.MONTH, pickerView.calendar[Calendar.MONTH])
                    set(Calendar.DAY_OF_MONTH, pickerView.calendar[Calendar.DAY_OF_MONTH])
                    pickerView.mListener?.apply {
                        onSlotSelected(timeInMillis)
                    }
                }
            }
        } else {
            pickerView.mListener?.onSlotSelected(0L)
        }
    }
}
