/*
 * Holds meeting availability settings that Gson maps to and from snake_case JSON keys: a buffer
 * time, a timezone and two lists of time slots, one for weekdays and one for special days.
 * Equality and hashing go by value over all four fields. The lists compare element by element
 * through WeekdaysTimeSlot.equals, which treats null and empty text as the same. The matching
 * hashCode keeps such equal objects in the same hash bucket.
 */
package com.belrazo.mepsdk.availability

import com.google.gson.annotations.SerializedName

/**
 * Constructor arguments only seed the mutable properties below, so with no arguments you get zero
 * buffer time and null for everything else.
 */
internal class MeetRequestAvailabilityData(
        bufferTime: Long = 0L,
        timezone: String? = null,
        weekdays: MutableList<WeekdaysTimeSlot>? = null,
        specialDays: MutableList<WeekdaysTimeSlot>? = null,
) {
    @SerializedName("meeting_buffer_time")
    var bufferTime = bufferTime

    @SerializedName("timezone")
    var timezone = timezone

    @SerializedName("weekdays")
    var weekdays = weekdays

    @SerializedName("special_days")
    var specialDays = specialDays

    /**
     * One entry shape serves both lists: weekday entries use dayOfWeek and special-day entries use
     * date.
     */
    data class WeekdaysTimeSlot(
            @SerializedName("day_of_week")
            var dayOfWeek: Int? = null,

            @SerializedName("date")
            var date: String? = null,

            @SerializedName("start_time")
            var startTime: String? = null,

            @SerializedName("end_time")
            var endTime: String? = null,

            @SerializedName("is_close")
            var isClose: Boolean? = null,
    ) {
        // Null and empty texts count as equal
        override fun equals(other: Any?): Boolean {
            if (other is WeekdaysTimeSlot) {
                // Only dayOfWeek and isClose compare strictly. For the three text fields, null
                // and "" match each other, so a slot built with empty strings equals one built
                // with missing fields.
                if (dayOfWeek == other.dayOfWeek &&
                        ((date.isNullOrEmpty() && other.date.isNullOrEmpty()) || date == other.date) &&
                        ((startTime.isNullOrEmpty() && other.startTime.isNullOrEmpty()) || startTime == other.startTime) &&
                        ((endTime.isNullOrEmpty() && other.endTime.isNullOrEmpty()) || endTime == other.endTime) &&
                        isClose == other.isClose) {
                    return true
                }
                // Reached only when some field differs, and a different instance fails the
                // inherited identity check, so this yields false.
                return super.equals(other)
            }
            return false
        }

        override fun hashCode(): Int {
            // orEmpty keeps hashing consistent with equals: a slot with date null and one with
            // date "" both hash as listOf(day, "", start, end, isClose).
            return listOf(dayOfWeek, date.orEmpty(), startTime.orEmpty(), endTime.orEmpty(), isClose).hashCode()
        }
    }

    /**
     * List equality is ordered and strict about null, so a null weekdays list does not equal an
     * empty one, and the same slots in another order do not match.
     */
    override fun equals(other: Any?): Boolean {
        if (other is MeetRequestAvailabilityData) {
            if (bufferTime == other.bufferTime &&
                    timezone == other.timezone &&
                    weekdays == other.weekdays &&
                    specialDays == other.specialDays) {
                return true
            }
            return super.equals(other)
        }
        return false
    }

    override fun hashCode(): Int {
        return listOf(bufferTime, timezone, weekdays, specialDays).hashCode()
    }

    override fun toString(): String {
        return "MeetRequestAvailabilityData(bufferTime=$bufferTime, timezone=$timezone, weekdays=$weekdays, specialDays=$specialDays)"
    }
}
