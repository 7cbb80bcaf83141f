/*
 * Converts the six-digit "HHmmss" time strings used by the slot types into display text, and back.
 * The display format follows the device's 24-hour setting: "093000" shows as "09:30" or "9:30 AM".
 */
package com.belrazo.mepsdk.availability

import app.ApplicationDelegate
import com.belrazo.binder.ui.util.AndroidUtils
import java.text.SimpleDateFormat
import java.util.Calendar

fun formatTimeOfDay(time: Long): String {
    // 128: 24-hour time format flag
    val format = if (AndroidUtils.getTimeFormatFlag(ApplicationDelegate.getContext()) == 128) {
        "HH:mm"
    } else {
        "h:mm a"
    }
    val sdf = SimpleDateFormat(format)
    return sdf.format(time)
}

fun formatTimeString(timeSlot: String): String {
    val preFormat = SimpleDateFormat("HHmmss")
    // Throws ParseException when the text does not fit HHmmss.
    val time = preFormat.parse(timeSlot)
    // 128: 24-hour time format flag
    val format = if (AndroidUtils.getTimeFormatFlag(ApplicationDelegate.getContext()) == 128) {
        "HH:mm"
    } else {
        "h:mm a"
    }
    val sdf = SimpleDateFormat(format)
    return sdf.format(time.time)
}


fun formatTime24(time: Long): String {
    val sdf = SimpleDateFormat("HHmmss")
    // Gives the stored slot form, for example 14:05:00 becomes "140500".
    return sdf.format(time)
}

fun parseTimeToCalendar(time: String): Calendar {
    val sdf = SimpleDateFormat("HHmmss")
    val timeDate = sdf.parse(time)
    // The parsed text holds only a time, so the date fields come from the epoch day in the default
    // timezone, not from today.
    val calendar = Calendar.getInstance()
    calendar.time = timeDate
    return calendar
}
