package com.belrazo.binder.ui.meetingrequest

import com.belrazo.mepsdk.availability.parseTimeToCalendar
import f3.j0_2
import java.util.Calendar

/**
 * Converts slot selection into an absolute time for the view's listener.
 */
internal class SelectionObserver(private val pickerView: MrDatePickerView) : j0_2.b_2<String>() {
    override fun a(key: String, selected: Boolean) {
        if (selected) {
            // A key missing from the adapter's current list reports nothing.
            val item = pickerView.adapter.differ.currentList.firstOrNull { it == key }
            if (item != null) {
                // Combine the slot's time of day with the currently selected date
                item.parseTimeToCalendar().run {
                    set(Calendar.YEAR, pickerView.calendar[Calendar.YEAR])
                    set(Calendar.MONTH, pickerView.calendar[Calendar.MONTH])
                    set(Calendar.DAY_OF_MONTH, pickerView.calendar[Calendar.DAY_OF_MONTH])
                    pickerView.mListener?.apply {
                        onSlotSelected(timeInMillis)
                    }
                }
            }
        } else {
            // Deselection is reported as 0 rather than a time.
            pickerView.mListener?.onSlotSelected(0L)
        }
    }
}
