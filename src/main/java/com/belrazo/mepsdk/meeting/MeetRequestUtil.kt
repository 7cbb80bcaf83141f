/*
 * Queries free timeslots for a set of users and turns the result into per-day availability.
 * queryBusyTime resolves the organisation's time zone, falling back to the default zone, and
 * passes it to MeetRequestClient.queryTimeslots. On success, buildAvailability groups the returned
 * items by local day.
 */
package com.belrazo.mepsdk.meeting

import response.TimeRanges
import app.feed.CoreManager
import app.util2.StringUtils
import com.belrazo.mepsdk.helpers.TimeZoneUtil
import com.belrazo.mepsdk.meetrequest.MeetRequestClient
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * One formatter shared by every call; buildAvailability sets its time zone again for each item.
 */
private val dayFormat = SimpleDateFormat("yyyyMMdd")

fun queryBusyTime(
    viewModelScope: CoroutineScope,
    userIds: List<String>,
    startTime : Long,
    endTime : Long,
    duration : Long,
    onSuccess: (List<MrAvailability>) -> Unit,
    onFailure: (Int, String?) -> Unit
) {
    Log.d("MeetRequestUtil","queryBusyTime: ")
    viewModelScope.launch {
        var orgTimeZone: String = CoreManager.getInstance().userManager.currentOrg.timezone ?: ""
        if (StringUtils.isNullOrEmpty(orgTimeZone)) {
            // A null or empty org time zone falls back to the default zone id.
            orgTimeZone = TimeZoneUtil.getDefaultTimeZoneId()
        }
        MeetRequestClient.queryTimeslots(viewModelScope,userIds,startTime,
            endTime,
            duration, orgTimeZone,onSuccess = { resp ->
                onSuccess(buildAvailability(resp))
            },onFailure
        )
    }

}

/**
 * Groups runs of consecutive items with the same yyyyMMdd day in the default zone, e.g. starts at
 * 09:00 and 09:30 on one day and 10:00 the next day give two entries.
 */
private fun buildAvailability(resp: TimeRanges): List<MrAvailability> {
    val mrAvailability: MutableList<MrAvailability> = mutableListOf()
    var day = ""
    var timeSlot: MutableList<String> = mutableListOf()
    resp.data?.items?.forEach { item ->
        dayFormat.timeZone = TimeZone.getTimeZone(TimeZoneUtil.getDefaultTimeZoneId())
        val itemDay = dayFormat.format(Date(item.getStartTime()))
        if (day != itemDay) {
            if (day.isNotEmpty()) { // has valid value, add the previous day availability
                mrAvailability.add(MrAvailability(day,timeSlot , TimeZoneUtil.getDefaultTimeZoneId()))
            }
            day = itemDay
            timeSlot = mutableListOf()
        }

        // Each slot is stored as its HHmmss start time in the default zone.
        val format = SimpleDateFormat("HHmmss")
        format.timeZone = TimeZone.getTimeZone(TimeZoneUtil.getDefaultTimeZoneId())
        val start = format.format(Date(item.startTime))

        timeSlot.add(start)
    }
    // Adds the last day, which the loop never adds itself.
    if (day.isNotEmpty() && timeSlot.isNotEmpty()) {
        mrAvailability.add(MrAvailability(day,timeSlot , TimeZoneUtil.getDefaultTimeZoneId()))
    }
    Log.d("MeetRequestUtil","mrAvailability=$mrAvailability")
    return mrAvailability
}
