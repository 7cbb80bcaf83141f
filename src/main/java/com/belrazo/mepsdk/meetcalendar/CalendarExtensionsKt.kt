/*
 * UserBinder extensions built on its BinderUtil start time: one loads it into a new default
 * Calendar, the other asks CountFormatter whether it falls on the same day as a given time.
 */
package com.belrazo.mepsdk.meetcalendar

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.CountFormatter
import java.util.Calendar

fun UserBinder.toCalendar(): Calendar {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = BinderUtil.getStartTime(this)
    return calendar
}

fun UserBinder.isSameDay(date: Long): Boolean {
    return CountFormatter.isSameDay(BinderUtil.getStartTime(this), date)
}
