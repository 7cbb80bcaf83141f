/*
 * A start and end time pair in the HHmmss string form. invalidState is carried by clone and shown
 * by toString, but equality and hashing ignore it, so slots with the same times match whatever
 * their state.
 */
package com.belrazo.mepsdk.availability

class TimeSlot(var startTime: String, var endTime: String, var invalidState: Int = 0) : Cloneable {

    override fun equals(other: Any?): Boolean {
        if (other is TimeSlot) {
            if (startTime == other.startTime &&
                    endTime == other.endTime) {
                return true
            }
            // For a different instance with different times, the inherited identity check yields
            // false.
            return super.equals(other)
        }
        return false
    }

    override fun hashCode(): Int {
        return 31 * startTime.hashCode() + endTime.hashCode()
    }

    public override fun clone(): TimeSlot {
        return TimeSlot(startTime, endTime, invalidState)
    }

    override fun toString(): String {
        return "TimeSlot(" +
                "startTime=$startTime, " +
                "endTime=$endTime, " +
                "invalidState=$invalidState" +
                ")"
    }
}
