/*
 * Holds one day's free times: each slot completes the yyyyMMdd date into a yyyyMMddHHmmss stamp
 * read in timezone, then is shown in the device's zone and clock style.
 */
package com.belrazo.mepsdk.meeting

import app.ApplicationDelegate
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.CountFormatter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

class MrAvailability(val date: String, val slots: List<String>, private val timezone: String) {
    var isEnabled: Boolean = false
    private val timeParser: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    /**
     * A time-format flag of 128 selects a 24-hour pattern; any other value gives a 12-hour pattern
     * with an AM/PM marker.
     */
    private val localTimeFormatter = SimpleDateFormat(
        if (AndroidUtils.getTimeFormatFlag(ApplicationDelegate.getContext()) == 128) {
            "HH:mm"
        } else {
            "h:mm a"
        }
    )

    init {
        timeParser.timeZone = TimeZone.getTimeZone(timezone)
    }

    /**
     * Parsed once, lazily, in the device's default zone, so this is local midnight of date, not
     * midnight in timezone.
     */
    val localDate: Date by lazy { SimpleDateFormat("yyyyMMdd").parse(date) }

    /**
     * For example, slot "093000" means 09:30:00 in timezone. A string that doesn't parse makes
     * parse throw ParseException.
     */
    fun formatSlot(slot: String): String {
        // A slot has no date, so it is joined with date and parsed in timezone before
        // being shifted to local time.
        val date = timeParser.parse(this.date + slot)
        return localTimeFormatter.format(date)
    }

    fun isOnDate(c: Calendar): Boolean {
        return CountFormatter.isSameDay(c.time.time, localDate.time)
    }

    /**
     * isEnabled plays no part in equals or hashCode, so objects that differ only there compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MrAvailability) return false
        if (date != other.date) return false
        if (slots != other.slots) return false
        if (timezone != other.timezone) return false
        return true
    }

    override fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + slots.hashCode()
        result = 31 * result + timezone.hashCode()
        return result
    }

    override fun toString(): String {
        return "MrAvailability(date='$date', slots=$slots, timezone='$timezone')"
    }
}
