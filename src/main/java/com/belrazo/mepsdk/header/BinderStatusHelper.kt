/*
 * Turns a UserBinder's meeting fields and the clock into a code from 0 to 4; an ended meeting or
 * rsvpStatus 20 gives 0 before anything else is checked.
 */
package com.belrazo.mepsdk.header

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager

/**
 * A utility class for getting binder status.
 */
object BinderStatusHelper {
    @JvmStatic
    fun getBinderStatus(userBinder: UserBinder): Int {
        if (userBinder.isMeetEnded) {
            return 0
        }

        val rsvpStatus = userBinder.rsvpStatus
        if (rsvpStatus == 20) {
            return 0
        }

        val isPending =
            !userBinder.isOwner && userBinder.status == 10 && rsvpStatus == 0

        // Checks run in order, so a pending non-owner whose meetSessionKey is the current live
        // meet gets 2, not 1.
        return if (userBinder.isMeetStarted) {
            if (LiveMeetManager.isCurrentMeet(userBinder.meetSessionKey)) {
                2
            } else if (userBinder.isHostJoined) {
                3
            } else if (isPending) {
                1
            } else {
                0
            }
        } else {
            val now = System.currentTimeMillis()
            val scheduledEndTime = userBinder.scheduledEndTime
            // Before start, a passed scheduled end gives 0 even when pending, and pending gives 1
            // before start time is compared; once start time has passed, owners get 4 and others
            // 3.
            if (scheduledEndTime < now) {
                0
            } else if (isPending) {
                1
            } else {
                val scheduledStartTime = userBinder.scheduledStartTime
                if (scheduledStartTime <= now) {
                    if (userBinder.isOwner) {
                        4
                    } else {
                        3
                    }
                } else {
                    0
                }
            }
        }
    }
}
