/*
 * Describes a special date or date range, either closed or open with time slots. Equality ignores
 * slots when the day is closed, so two closed entries with the same dates match whatever slots
 * they carry. hashCode leaves slots out, which keeps both equality modes consistent with hashing.
 */
package com.belrazo.mepsdk.availability

data class RoutingSpecialDay(
        var startDate: String,   // start date
        var endDate: String?,
        var slots: MutableList<TimeSlot>?, // time slots
        var isClose: Boolean // true - off flag
) {
    override fun equals(other: Any?): Boolean {
        if (other is RoutingSpecialDay) {
            // A closed day has no usable hours, so stale slots left on it must not make two closed
            // entries differ.
            if (isClose) {
                if (startDate == other.startDate &&
                        endDate == other.endDate &&
                        isClose == other.isClose) {
                    return true
                }
            } else {
                if (startDate == other.startDate &&
                        endDate == other.endDate &&
                        slots == other.slots &&
                        isClose == other.isClose) {
                    return true
                }
            }
            return super.equals(other)
        }
        return false
    }

    override fun hashCode(): Int {
        var result = startDate.hashCode()
        result = 31 * result + (endDate?.hashCode() ?: 0)
        result = 31 * result + isClose.hashCode()
        return result
    }
}
