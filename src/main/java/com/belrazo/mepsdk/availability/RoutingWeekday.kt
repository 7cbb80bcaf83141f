/*
 * Describes one weekday's hours, either closed or open with time slots. When closed, slots play no
 * part in equality, and hashCode also skips them. clone deep-copies the slots so that changing a
 * copy's slots leaves the source unchanged.
 */
package com.belrazo.mepsdk.availability

data class RoutingWeekday(
        var dayOfWeek: Int,
        var slots : MutableList<TimeSlot>?, // time slots
        var isClose : Boolean // true: off flag
) : Cloneable {
    override fun equals(other: Any?): Boolean {
        if (other is RoutingWeekday) {
            if (isClose) {
                if (dayOfWeek == other.dayOfWeek &&
                        isClose == other.isClose) {
                    return true
                }
            } else {
                if (dayOfWeek == other.dayOfWeek &&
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
        // Slots are left out because closed days ignore them in equals, and equal objects must
        // hash alike.
        return 31 * dayOfWeek + isClose.hashCode()
    }

    public override fun clone(): RoutingWeekday {
        // Each slot is cloned, and an empty list comes out as null, so a clone of a day with no
        // slots carries null.
        val targetSlots = slots?.map { it.clone() }?.toMutableList()
        return RoutingWeekday(
                dayOfWeek = dayOfWeek,
                slots = targetSlots?.ifEmpty { null },
                isClose = isClose,
        )
    }
}
