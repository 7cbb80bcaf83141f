/*
 * Holds the editable weekly and special-day availability for meeting requests: it loads it from
 * the busyTime JSON in the profile settings, lets the screen add and check time slots, and writes
 * it back as JSON. initData must run first, because it fills weekdays, specialDays and timeZone,
 * and saveAvailability and isServerModified then read them (both dereference timeZone with !!).
 * resetAvailability snapshots weekdays into originalWeekdays, and isWeekdaysModified and the
 * one-hour checks work against that snapshot. Special days are kept as date ranges: edits expand
 * them into one entry per date with expandSpecialDays, combine the entries per date, then fold
 * runs of identical consecutive dates back into ranges with mergeAdjacentDays. Saving expands the
 * ranges again into one JSON entry per slot per date, and results reach observers through
 * saveState, loginResult and clearTagResult.
 */
package com.belrazo.mepsdk.availability

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatmodel.AsyncResult
import app.oauth.OAuthViewModel
import response.TimeRanges
import com.google.gson.Gson
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.calendar2.GoogleCalendarClient
import com.belrazo.mepsdk.calendar2.OutlookCalendarClient
import com.belrazo.mepsdk.docusign.DocuSignClient
import com.belrazo.mepsdk.helpers.TimeZoneUtil
import com.belrazo.mepsdk.account.CalendarAccount
import com.belrazo.mepsdk.schedule.TimeZoneItem
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

class MeetRequestAvailabilityViewModel : ViewModel() {

    companion object {

        private const val TAG = "MeetRequestAvailabilityViewModel"
        private const val DAYS_OF_WEEK = 7
        private const val DAY_CHANGE = 1
        /**
         * Minutes added to the last slot's end when the next slot has to start within hour 23, in
         * appendSlot and addSlotToWeekday.
         */
        private const val TIME_PICKER_INTERVAL = 5

        /**
         * One hour in milliseconds (3,600,000), compared against the difference of two parsed
         * times in isAtLeastOneHour.
         */
        private const val ONE_HOUR = 60 * 60 * 1000

        /**
         * Invalid states of a time slot
         */
        private const val INVALID_STATE_NORMAL = 0
        /**
         * LONG marks a slot whose start is not before its end in resolveOverlaps, and OVERLAP
         * marks a slot that intersects another slot. SHORT is only read here, where
         * resetSlotInvalidState turns it back to NORMAL.
         */
        private const val INVALID_STATE_LONG = 1
        private const val INVALID_STATE_OVERLAP = 2
        private const val INVALID_STATE_SHORT = 3
    }

    /**
     * default slot
     */
    fun createDefaultSlot(): TimeSlot {
        // Each call builds a new TimeSlot, so default open weekdays, the fill-in days of initData
        // and the first slot of an empty list never share one instance.
        return TimeSlot("090000", "170000")
    }

    /**
     * buffer time in minutes
     */
    var slotDurationMinutes: Long = 0

    /**
     * Parses and formats special-day dates stored as yyyyMMdd strings. Parsed dates fall at
     * midnight, so they compare directly with the midnight "today" built in initData,
     * isServerModified and saveAvailability, and they serve as map keys in expandSpecialDays.
     */
    val dateFormat = SimpleDateFormat("yyyyMMdd")

    /**
     * [timeZone] is the time zone selected by the user.
     */
    var timeZone: TimeZoneItem? = null

    /**
     * [saveState] is the state of saving availability
     */
    val saveState = MutableLiveData<ActionCommitState>()

    /**
     * [weekdays] is the list of weekday data.
     */
    var weekdays = mutableListOf<RoutingWeekday>()

    /**
     * [specialDays] is the value of the configured special days.
     */
    val specialDays = mutableListOf<RoutingSpecialDay>()

    /**
     * [originalWeekdays] is a snapshot of [weekdays] taken by [resetAvailability]
     */
    var originalWeekdays = mutableListOf<RoutingWeekday>()
        /**
         * Only resetAvailability replaces this list, so the snapshot stays fixed while weekdays is
         * being edited.
         */
        private set

    /**
     * [specialDay] is the special day currently being edited
     */
    var specialDay: RoutingSpecialDay? = null

    val slotCount = MutableLiveData<Int>()

    val dayCount = MutableLiveData<Int>()

    /**
     * [loginResult] is the async result of logging in to a calendar
     */
    val loginResult = MutableLiveData<AsyncResult<Boolean>>()

    /**
     * [clearTagResult] is the async result of clearing the auth tag of a calendar
     */
    val clearTagResult = MutableLiveData<AsyncResult<Boolean>>()

    /**
     * initialize data
     */
    fun initData() {
        // Weekdays are rebuilt from scratch on each call, and entries are then appended in the
        // order the saved data lists them.
        weekdays.clear()
        val jsonString = MyProfileInteractorImpl.getInstance().settings.busyTime
        Log.d(TAG, "initData: $jsonString")
        // A missing or empty setting gives the default week: days 0 and 6 closed, and every other
        // day with one 090000–170000 slot.
        if (jsonString.isNullOrEmpty()) {
            weekdays.addAll(createDefaultWeekdays())
            timeZone = TimeZoneUtil.createZoneInfo(TimeZoneUtil.getDefaultTimeZoneId())
        } else {
            val data = Gson().fromJson(jsonString, MeetRequestAvailabilityData::class.java)
            // init time zone
            val zoneId = data.timezone
            timeZone = if (zoneId.isNullOrEmpty()) {
                TimeZoneUtil.createZoneInfo(TimeZoneUtil.getDefaultTimeZoneId())
            } else {
                TimeZoneUtil.createZoneInfo(zoneId)
            }
            // init buffer time
            if (data.bufferTime > 0) {
                // bufferTime is stored in milliseconds, so 900000 / 1000 / 60 gives 15 minutes. A
                // zero or negative value leaves the field at its current value.
                slotDurationMinutes = data.bufferTime / 1000 / 60
            }
            val fetchWeekdays = data.weekdays
            if (!fetchWeekdays.isNullOrEmpty()) {
                // The saved list holds one entry per slot, so a day with two slots appears twice.
                // The first entry creates the RoutingWeekday and later ones append their slot to
                // it. Each entry's isClose overwrites the day's flag, and a closed entry drops the
                // day's slots.
                data.weekdays?.forEach { item ->
                    val localWeekday = weekdays.firstOrNull { it.dayOfWeek == item.dayOfWeek }
                    val slot = TimeSlot(item.startTime ?: "", item.endTime ?: "")
                    if (localWeekday == null) {
                        // A missing dayOfWeek is treated as day 0.
                        val dayOfWeek = item.dayOfWeek ?: 0
                        val slots = if (item.isClose == true) null else mutableListOf(slot)
                        val weekday = RoutingWeekday(dayOfWeek, slots, item.isClose == true)
                        weekdays.add(weekday)
                    } else {
                        localWeekday.isClose = (item.isClose == true)
                        if (item.isClose == true) {
                            localWeekday.slots = null
                        } else {
                            if (localWeekday.slots == null) {
                                localWeekday.slots = mutableListOf()
                            }
                            localWeekday.slots!!.add(slot)
                        }
                    }
                }
                // fill in the remaining days, 0 and 6 are closed by default
                for (index in 0 until DAYS_OF_WEEK) {
                    // Only days absent from the saved list get the default shape, so a saved
                    // closed or customised day keeps what was stored.
                    val filledRoutingWeekday = weekdays.firstOrNull { it.dayOfWeek == index }
                    if (filledRoutingWeekday == null) {
                        val defaultSlot = createDefaultSlot()
                        val slots = if (index == 0 || index == 6) {
                            null
                        } else {
                            mutableListOf(defaultSlot)
                        }
                        val week =
                            RoutingWeekday(
                                index,
                                slots,
                                index == 0 || index == 6
                            )
                        weekdays.add(week)
                    }
                }
                // sort weekdays.
                weekdays.sortBy { it.dayOfWeek }
            } else {
                weekdays.addAll(createDefaultWeekdays())
            }
            // Special days are cleared here and rebuilt only from saved entries that pass the
            // filter below.
            specialDays.clear()
            data.specialDays?.let { dates ->
                val validate = dates.filter { item ->
                    if (item.date.isNullOrEmpty() || item.date == "0") return@filter false
                    // A closed entry is kept without times, but an open entry needs both times.
                    // Entries with an empty date, or with the "0" date that saveAvailability
                    // writes when there are no special days, are dropped.
                    if (item.isClose == true) return@filter true
                    if (item.startTime.isNullOrEmpty()) return@filter false
                    if (item.endTime.isNullOrEmpty()) return@filter false
                    true
                }
                // Each saved entry becomes a single-date RoutingSpecialDay (start equal to end)
                // with at most one slot. Several entries for the same date are combined next by
                // expandSpecialDays.
                val origin = validate.map {
                    val date = it.date!!
                    val isClose = it.isClose == true
                    val slots = mutableListOf<TimeSlot>()
                    if (!isClose) {
                        slots.add(TimeSlot(it.startTime!!, it.endTime!!))
                    }
                    RoutingSpecialDay(date, date, slots, isClose)
                }
                // Midnight of the current day in the device's default time zone, so a special day
                // dated today is kept and earlier ones are discarded.
                val cal = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                val today = cal.time
                val expanded = expandSpecialDays(origin)
                val filteredExpanded = expanded.filterTo(mutableMapOf()) { (date, _) ->
                    !date.before(today)
                }
                // Runs of consecutive dates that are all closed, or that carry equal slot lists,
                // collapse into one range. For example, three closed days in a row become one
                // entry whose endDate is the third date.
                val mergedDays = mergeAdjacentDays(filteredExpanded)
                specialDays.addAll(mergedDays)
            }
        }
    }

    /**
     * Snapshot [weekdays] into [originalWeekdays].
     */
    fun resetAvailability() {
        originalWeekdays.clear()
        // Each weekday goes through clone(), and the resulting list replaces the field. Later
        // edits to weekdays are then compared against this snapshot by isWeekdaysModified.
        val resetDays = weekdays.map {
            it.clone()
        }
        originalWeekdays = resetDays.toMutableList()
    }

    /**
     * If there is a data change, return true.
     */
    fun isWeekdaysModified(): Boolean {
        // List inequality compares size, order and each RoutingWeekday by its equals, so the same
        // days in a different order also count as modified.
        return weekdays != originalWeekdays
    }

    /**
     * return true if the local data differs from the saved settings.
     */
    fun isServerModified(): Boolean {
        val jsonString = MyProfileInteractorImpl.getInstance().settings.busyTime
        // Nothing saved yet (as initData allows): the shown defaults differ from it.
        val serverData = Gson().fromJson(jsonString, MeetRequestAvailabilityData::class.java) ?: return true
        serverData.weekdays?.let { days ->
            // fill in missing weekdays of the server data with defaults
            for (index in 0 until DAYS_OF_WEEK) {
                // Missing days are filled with the same defaults initData uses. A server list that
                // holds only some days therefore compares equal to the local week initData built
                // from it.
                val filledWeekday = days.firstOrNull { it.dayOfWeek == index }
                if (filledWeekday == null) {
                    days.add(
                        MeetRequestAvailabilityData.WeekdaysTimeSlot(
                            index,
                            null,
                            (if (index == 0 || index == 6) null else "090000"),
                            (if (index == 0 || index == 6) null else "170000"),
                            (index == 0 || index == 6)
                        )
                    )
                }
            }
            // sort server data
            days.sortBy { it.dayOfWeek }
        }
        val now = Calendar.getInstance()
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        val today = now.time
        // Server special days earlier than today are dropped, because the local side below skips
        // them too. The "0" placeholder date is dropped as well, so a saved empty list matches an
        // empty local list.
        val specialTimes = serverData.specialDays
            ?.filter {
                if (it.date.isNullOrEmpty() || it.date == "0") return@filter false
                val date = dateFormat.parse(it.date!!)!!
                return@filter !date.before(today)
            }
        serverData.specialDays = specialTimes as MutableList<MeetRequestAvailabilityData.WeekdaysTimeSlot>?
        serverData.specialDays?.let { times ->
            if (times.size > 1) {
                // Server entries are sorted by date so their order matches the local list, which
                // is built date by date from the date-ordered specialDays. sortBy is stable, so
                // slots of one date keep their saved order.
                times.sortBy { it.date?.let { date -> dateFormat.parse(date) } }
            }
        }
        // The local side is built with the same steps as saveAvailability, except that no
        // placeholder is added when there are no special days.
        val local = MeetRequestAvailabilityData()
        // init buffer time
        local.bufferTime = slotDurationMinutes * 1000 * 60
        // timezone
        local.timezone = timeZone!!.name
        // weekdays
        val list = mutableListOf<MeetRequestAvailabilityData.WeekdaysTimeSlot>()
        // Each open slot becomes its own entry and a closed day becomes one entry with null times,
        // which matches the shape of the saved data.
        weekdays.forEach { weekday ->
            if (weekday.isClose) {
                list.add(
                    MeetRequestAvailabilityData.WeekdaysTimeSlot(
                        weekday.dayOfWeek,
                        null,
                        null,
                        null,
                        true
                    )
                )
            } else {
                weekday.slots?.forEach { slot ->
                    list.add(
                        MeetRequestAvailabilityData.WeekdaysTimeSlot(
                            weekday.dayOfWeek,
                            null,
                            slot.startTime,
                            slot.endTime,
                            false
                        )
                    )
                }
            }
        }
        local.weekdays = list
        // special days
        val specialList = mutableListOf<MeetRequestAvailabilityData.WeekdaysTimeSlot>()
        specialDays.forEach { specialDay ->
            if (!specialDay.endDate.isNullOrEmpty() && specialDay.startDate != specialDay.endDate) {
                // A multi-day range is walked one day at a time from startDate to endDate
                // inclusive, and each date from today on gets its own entries.
                var startDate = dateFormat.parse(specialDay.startDate)
                val endDate = dateFormat.parse(specialDay.endDate)
                // The date range in the local data needs to be expanded into specialList
                while (!startDate!!.after(endDate)) {
                    // days before today need to be filtered
                    if (!startDate.before(today)) {
                        val date = dateFormat.format(startDate)
                        createSpecialDays(specialDay, date, specialList)
                    }
                    val calendar = Calendar.getInstance()
                    calendar.time = startDate
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    startDate = calendar.time
                }
            } else {
                // A single-day entry is kept when it is today or later, and a date that parses to
                // null is kept as well.
                val startDate = dateFormat.parse(specialDay.startDate)
                if (startDate == null || !startDate.before(today)) {
                    createSpecialDays(specialDay, specialDay.startDate, specialList)
                }
            }
        }
        local.specialDays = specialList
        // The answer rests on how MeetRequestAvailabilityData implements equals for the two
        // objects built above.
        return serverData != local
    }

    /**
     * save availability settings
     * buffer time: MilliSecond
     */
    fun saveAvailability() {
        // COMMITTING is posted before the request and is replaced by COMMITTED or FAILED in the
        // callback. Because these are setValue calls, this method has to be called on the main
        // thread.
        saveState.value = ActionCommitState.COMMITTING
        val data = MeetRequestAvailabilityData()
        // init buffer time
        data.bufferTime = slotDurationMinutes * 1000 * 60
        // timezone
        data.timezone = timeZone!!.name
        // weekdays
        val list = mutableListOf<MeetRequestAvailabilityData.WeekdaysTimeSlot>()
        // Weekdays are flattened exactly as in isServerModified, so a save followed by that check
        // compares like with like.
        weekdays.forEach { weekday ->
            if (weekday.isClose) {
                list.add(
                    MeetRequestAvailabilityData.WeekdaysTimeSlot(
                        weekday.dayOfWeek,
                        null,
                        null,
                        null,
                        true
                    )
                )
            } else {
                weekday.slots?.forEach { slot ->
                    list.add(
                        MeetRequestAvailabilityData.WeekdaysTimeSlot(
                            weekday.dayOfWeek,
                            null,
                            slot.startTime,
                            slot.endTime,
                            false
                        )
                    )
                }
            }
        }
        data.weekdays = list
        // special days
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val today = cal.time
        val specialList = mutableListOf<MeetRequestAvailabilityData.WeekdaysTimeSlot>()
        // Ranges are expanded per date and past dates are left out, so a range that began before
        // today is saved only from today onward.
        specialDays.forEach { specialDay ->
            if (!specialDay.endDate.isNullOrEmpty() && specialDay.startDate != specialDay.endDate) {
                var startDate = dateFormat.parse(specialDay.startDate)
                val endDate = dateFormat.parse(specialDay.endDate)
                // The date range in the local data needs to be expanded into specialList
                while (!startDate!!.after(endDate)) {
                    // days before today need to be filtered
                    if (!startDate.before(today)) {
                        val date = dateFormat.format(startDate)
                        createSpecialDays(specialDay, date, specialList)
                    }
                    val calendar = Calendar.getInstance()
                    calendar.time = startDate
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    startDate = calendar.time
                }
            } else {
                val startDate = dateFormat.parse(specialDay.startDate)
                if (startDate == null || !startDate.before(today)) {
                    createSpecialDays(specialDay, specialDay.startDate, specialList)
                }
            }
        }
        // When no special days remain, one entry with date "0" and times "0" is sent instead of an
        // empty list. initData and isServerModified skip that date when reading.
        if (specialList.isEmpty()) {
            specialList.add(
                MeetRequestAvailabilityData.WeekdaysTimeSlot(
                    null,
                    "0",
                    "0",
                    "0",
                    null
                )
            )
        }
        data.specialDays = specialList
        // The Gson output is wrapped in a JSONObject for updateSettingsJson.
        val params = Gson().toJson(data)
        MyProfileInteractorImpl.getInstance().updateSettingsJson(
            JSONObject(params),
            object : Callback<Void> {
                override fun onSuccess(result: Void?) {
                    saveState.value = ActionCommitState.COMMITTED
                }

                override fun onError(errorCode: Int, reason: String?) {
                    saveState.value = ActionCommitState.FAILED
                }
            })
    }

    /**
     * Add a timeslot to the weekday
     */
    fun addSlotToWeekday(weekday: RoutingWeekday): TimeSlot {
        // Unlike appendSlot, this accepts a day that has no list and creates one first. The new
        // slot is then computed the same way and is both appended and returned.
        if (weekday.slots == null) {
            weekday.slots = mutableListOf()
        }
        val slots = weekday.slots!!
        val slot: TimeSlot
        if (slots.isEmpty()) {
            slot = createDefaultSlot()
        } else {
            val startTime: String
            val endTime: String
            val lastSlot = slots.last()
            val calendar = parseTimeToCalendar(lastSlot.endTime)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            // Before hour 23 the start is the next full hour after the last end. Otherwise the
            // start is the last end plus TIME_PICKER_INTERVAL minutes.
            if (hourOfDay < 23) {
                calendar.set(Calendar.MINUTE, 0)
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                startTime = formatTime24(calendar.timeInMillis)
            } else {
                calendar.add(Calendar.MINUTE, TIME_PICKER_INTERVAL)
                startTime = formatTime24(calendar.timeInMillis)
            }
            // The end is one hour after the start only when the last end was before hour 22;
            // otherwise it is "240000".
            if (hourOfDay < 22) {
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                endTime = formatTime24(calendar.timeInMillis)
            } else {
                endTime = "240000"
            }
            slot = TimeSlot(startTime, endTime)
        }
        slots.add(slot)
        return slot
    }

    /**
     * Append a timeslot to the end of the slot list
     */
    fun appendSlot(slots: MutableList<TimeSlot>): TimeSlot {
        val slot: TimeSlot
        if (slots.isEmpty()) {
            slot = createDefaultSlot()
        } else {
            val startTime: String
            val endTime: String
            val lastSlot = slots.last()
            // The next slot follows the last slot's end. If that end lies before hour 23, the
            // start is the next full hour and the end is one hour later: a last end at 17:30 gives
            // 18:00 to 19:00.
            val calendar = parseTimeToCalendar(lastSlot.endTime)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            if (hourOfDay < 23) {
                calendar.set(Calendar.MINUTE, 0)
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                startTime = formatTime24(calendar.timeInMillis)
            } else {
                // When the last end falls in hour 23, the new slot starts TIME_PICKER_INTERVAL
                // minutes later, so 23:10 gives a start of 23:15.
                calendar.add(Calendar.MINUTE, TIME_PICKER_INTERVAL)
                startTime = formatTime24(calendar.timeInMillis)
            }
            // A last end at 22:40 gives a start of 23:00. Since hour 22 is not below 22, the end
            // becomes "240000" instead of one hour later.
            if (hourOfDay < 22) {
                calendar.add(Calendar.HOUR_OF_DAY, 1)
                endTime = formatTime24(calendar.timeInMillis)
            } else {
                endTime = "240000"
            }
            slot = TimeSlot(startTime, endTime)
        }
        slots.add(slot)
        return slot
    }

    /**
     * reset slot invalid state
     */
    fun resetSlotInvalidState() {
        // Only reset when at least one open slot lasts an hour or more
        val hasOneHour = mutableListOf<TimeSlot>()
        // The check reads originalWeekdays, the snapshot, and collects the open slots that last at
        // least one hour.
        for (day in originalWeekdays) {
            if (day.isClose) continue
            day.slots?.forEach { slot ->
                if (isAtLeastOneHour(slot)) {
                    hasOneHour.add(slot)
                }
            }
        }
        // With no such slot, SHORT marks are left in place.
        if (hasOneHour.size < 1) return

        // Clearing runs over every snapshot day, closed ones included, and changes only SHORT
        // marks; OVERLAP and LONG marks stay.
        for (day in originalWeekdays) {
            val slots = day.slots
            slots?.forEach { slot ->
                if (slot.invalidState == INVALID_STATE_SHORT) {
                    slot.invalidState = INVALID_STATE_NORMAL
                }
            }
        }
    }

    /**
     * Mark the slots of [routingSpecialDay] that overlap other special days on the same dates.
     */
    fun applySpecialDayToOtherDays(routingSpecialDay: RoutingSpecialDay) {
        // The other days are all entries not equal to the specialDay field. The parameter itself
        // is not what gets excluded.
        val other = mutableListOf<RoutingSpecialDay>()
        for (day in specialDays) {
            if (day != specialDay) {
                other.add(day)
            }
        }
        if (other.isEmpty()) return
        // Both sides are expanded to single dates, so overlaps are found date by date even when
        // ranges only partly coincide.
        val newSpecialDays = expandSpecialDays(listOf(routingSpecialDay))
        val otherSpecialDays = expandSpecialDays(other)
        newSpecialDays.forEach { (date, day) ->
            val otherDay = otherSpecialDays[date] ?: return@forEach
            val otherSlots =
                otherDay.slots!!.map { Pair(it.startTime.toInt(), it.endTime.toInt()) }
            day.slots!!.forEachIndexed { index, slot ->
                val s = slot.startTime.toInt()
                val e = slot.endTime.toInt()
                for (time in otherSlots) {
                    // Two slots overlap when s is before the other end and the other start is
                    // before e. Touching slots such as 090000–120000 and 120000–130000 do not
                    // count.
                    if (!(e <= time.first || time.second <= s)) {
                        // expandSpecialDays gives each date a new list holding the same slots in
                        // the same order, so the index points back into routingSpecialDay's own
                        // slots. After the first overlap found for a slot, the loop moves on to
                        // the next slot. Marks are only set here and never cleared.
                        routingSpecialDay.slots!![index].invalidState = INVALID_STATE_OVERLAP
                        return@forEachIndexed
                    }
                }
            }
        }
    }

    /**
     * save calendar info by [result]
     */
    fun saveLoginInfo(result: AuthResult) {
        Log.d(TAG, "saveLoginInfo: ")
        // REQUESTING is posted first. The service-specific save then posts COMPLETED, or FAILED
        // together with the error and message it reports.
        loginResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        if (result.service == OAuthViewModel.GOOGLE_CALENDAR) {
            GoogleCalendarClient.save(viewModelScope, result, {
                loginResult.value = AsyncResult(true, AsyncResult.RequestState.COMPLETED)
            }, { error, message ->
                loginResult.value = AsyncResult(AsyncResult.RequestState.FAILED, error, message)
            })
        } else if (result.service == OAuthViewModel.OUTLOOK_CALENDAR) {
            OutlookCalendarClient.save(viewModelScope, result, {
                loginResult.value = AsyncResult(true, AsyncResult.RequestState.COMPLETED)
            }, { error, message ->
                loginResult.value = AsyncResult(AsyncResult.RequestState.FAILED, error, message)
            })
        } else {
            // No further state is posted for any other service.
            Log.w(TAG, "saveLoginInfo: unknown service!")
        }
    }

    /**
     * disconnect the calendar of [calendarType]: delete its client tokens and clear the user tag
     */
    fun clearTag(calendarType: String) {
        Log.d(TAG, "disconnect: ")
        clearTagResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        // The work runs in viewModelScope, so it is cancelled if the ViewModel is cleared. An
        // access token is generated and passed with the stored account's id to delete the client
        // tokens, and then the account is disconnected. Both results are only logged, and
        // COMPLETED is posted whatever they were.
        viewModelScope.launch {
            val sdkToken = DocuSignClient.generateAccessToken()
            val account = getCalendarAccount(calendarType)
            val sid = account?.accountId ?: ""
            if (calendarType == OAuthViewModel.GOOGLE_CALENDAR) {
                val tokenResult = GoogleCalendarClient.deleteClientTokens(sdkToken, sid)
                Log.d(TAG, "disconnect: delete client tokens -> $tokenResult")
                val tagResult = GoogleCalendarClient.disconnect(account)
                Log.d(TAG, "disconnect: clear user tag -> $tagResult")
                clearTagResult.value = AsyncResult(true, AsyncResult.RequestState.COMPLETED)
            } else if (calendarType == OAuthViewModel.OUTLOOK_CALENDAR) {
                val tokenResult = OutlookCalendarClient.deleteClientTokens(sdkToken, sid)
                Log.d(TAG, "disconnect: delete client tokens -> $tokenResult")
                val tagResult = OutlookCalendarClient.disconnect(account)
                Log.d(TAG, "disconnect: clear user tag -> $tagResult")
                clearTagResult.value = AsyncResult(true, AsyncResult.RequestState.COMPLETED)
            }
        }
    }

    /**
     * get calendar account info by [calendarType]
     * @param calendarType is the calendar type
     */
    fun getCalendarAccount(calendarType: String): CalendarAccount? {
        // Each client stores its credentials as JSON. The method returns null for an unknown type
        // or when nothing is stored.
        var account: CalendarAccount? = null
        if (calendarType == OAuthViewModel.GOOGLE_CALENDAR) {
            val calendarInfo = GoogleCalendarClient.getUserCredentials()
            if (!TextUtils.isEmpty(calendarInfo)) {
                account = Gson().fromJson(calendarInfo, CalendarAccount::class.java)
            }
        } else if (calendarType == OAuthViewModel.OUTLOOK_CALENDAR) {
            val calendarInfo = OutlookCalendarClient.getUserCredentials()
            if (!TextUtils.isEmpty(calendarInfo)) {
                account = Gson().fromJson(calendarInfo, CalendarAccount::class.java)
            }
        }
        return account
    }

    /**
     * Mark slots of [timeSlots] that do not end after they start or that overlap another slot
     */
    fun resolveOverlaps(timeSlots: MutableList<TimeSlot>) {
        // All marks are reset first, so each call reflects only the current contents of the list.
        timeSlots.forEach { slot -> slot.invalidState = INVALID_STATE_NORMAL }
        val ranges = timeSlots.map {
            TimeRanges.Range(
                it.startTime.toLong(),
                it.endTime.toLong()
            )
        }
        ranges.forEachIndexed { i, range ->
            if (range.start < range.end) {
                // Slots whose start is not before their end are left out, wherever they sit in
                // the list.
                val others = ranges.filterIndexed { index, other ->
                    i != index
                            && other.start < other.end
                }
                // Intervals overlap when each one starts before the other ends, so back-to-back
                // slots pass. Both slots of a pair are marked because each is checked in turn:
                // 090000–120000 and 110000–130000 both become OVERLAP.
                val overlaps = others.firstOrNull {
                    it.end > range.start && range.end > it.start
                }
                if (overlaps != null) {
                    timeSlots[i].invalidState = INVALID_STATE_OVERLAP
                }
            } else {
                // A slot whose start is not before its end, including a zero-length slot, is
                // marked LONG and is left out of other slots' checks.
                timeSlots[i].invalidState = INVALID_STATE_LONG
            }
        }
    }

    private fun isAtLeastOneHour(slot: TimeSlot): Boolean {
        val start = parseTimeToCalendar(slot.startTime)
        val end = parseTimeToCalendar(slot.endTime)
        // Both times are parsed the same way, so their millisecond difference is the duration.
        // 09:00 to 10:00 gives exactly ONE_HOUR and counts.
        val duration = end.timeInMillis - start.timeInMillis
        return duration >= ONE_HOUR
    }

    /**
     * Returns true if [newSpecialDay] differs from [specialDay] or no special day is being edited.
     */
    fun isSpecialDayChanged(newSpecialDay: RoutingSpecialDay): Boolean {
        val day = specialDay ?: return true
        return day != newSpecialDay
    }

    /**
     * Returns true if [routingWeekday] is the only open weekday with a slot of at least one hour.
     */
    fun isOnlyLongWeekday(routingWeekday: RoutingWeekday): Boolean {
        // Reads the snapshot, not weekdays, and matches the argument by dayOfWeek only.
        val days = originalWeekdays.filter { day ->
            !day.isClose && day.slots?.any { isAtLeastOneHour(it) } == true
        }
        return days.size == 1 && days[0].dayOfWeek == routingWeekday.dayOfWeek
    }

    /**
     * Returns true if [timeSlot] is the only slot of at least one hour.
     */
    fun isOnlyLongSlot(timeSlot: TimeSlot): Boolean {
        val oneHourSlots = collectOneHourSlots()
        // contains compares with TimeSlot's equals, so a slot equal to the single long one also
        // returns true.
        return oneHourSlots.size == 1 && oneHourSlots.contains(timeSlot)
    }

    /**
     * Gathers every slot of at least one hour on the open days of originalWeekdays, in day order
     * and then slot order.
     */
    fun collectOneHourSlots(): MutableList<TimeSlot> {
        val oneHourSlots = mutableListOf<TimeSlot>()
        var days = originalWeekdays.filter { !it.isClose }
        days.forEach { day ->
            day.slots?.filter { slot ->
                isAtLeastOneHour(slot)
            }?.let { filteredSlots ->
                oneHourSlots.addAll(filteredSlots)
            }
        }
        return oneHourSlots
    }

    /**
     * Merge [routingSpecialDay] into [specialDays]; on shared dates the open slots are combined.
     */
    fun mergeSpecialDay(routingSpecialDay: RoutingSpecialDay) {
        // Both the current list and the new entry are expanded to one entry per date before they
        // are combined.
        val oldSpecialDays = expandSpecialDays(specialDays).toMutableMap()
        val newSpecialDays = expandSpecialDays(listOf(routingSpecialDay)).toMutableMap()
        newSpecialDays.forEach { (newDate, newSpecial) ->
            val oldSpecial = oldSpecialDays[newDate] ?: return@forEach
            // When both are open, the slots are combined and sorted by start string. If either is
            // closed, the new entry's state wins, and in every case the old entry for that date is
            // removed.
            if (!newSpecial.isClose && !oldSpecial.isClose) {
                newSpecial.slots!!.addAll(oldSpecial.slots!!)
                if (newSpecial.slots!!.size > 1) {
                    newSpecial.slots!!.sortBy { it.startTime }
                }
            }
            oldSpecialDays.remove(newDate)
        }
        // Dates found only in the old list are added back, and then runs are folded again. Past
        // dates are not filtered here.
        newSpecialDays.putAll(oldSpecialDays)

        // create special days to special list
        val effectiveSpecialDays = mergeAdjacentDays(newSpecialDays)
        specialDays.clear()
        specialDays.addAll(effectiveSpecialDays)
    }

    private fun createDefaultWeekdays(): MutableList<RoutingWeekday> {
        // Days 0 and 6 start closed with no slot list, and each other day gets its own default
        // slot.
        val list = mutableListOf<RoutingWeekday>()
        for (index in 0 until DAYS_OF_WEEK) {
            val defaultSlot = createDefaultSlot()
            val weekday = RoutingWeekday(
                index,
                if (index == 0 || index == 6) null else mutableListOf(
                    defaultSlot
                ),
                (index == 0 || index == 6)
            )
            list.add(weekday)
        }
        return list
    }

    /**
     * Expand the date interval of the passed in [routingSpecialDays] into a dictionary.
     */
    private fun expandSpecialDays(routingSpecialDays: List<RoutingSpecialDay>): MutableMap<Date, RoutingSpecialDay> {
        val map = mutableMapOf<Date, RoutingSpecialDay>()
        // Each range is walked date by date with both ends included, so a three-day range yields
        // three keys, each a single-date RoutingSpecialDay with its own list of the slots. endDate
        // and slots must be non-null, even for a one-day entry.
        routingSpecialDays.forEach { specialDay ->
            val start = Calendar.getInstance()
            start.time = dateFormat.parse(specialDay.startDate)!!
            val end = dateFormat.parse(specialDay.endDate!!)!!
            while (!start.time.after(end)) {
                val startDate = dateFormat.format(start.time)
                val existDay = map[start.time]
                if (existDay == null) {
                    map[start.time] = RoutingSpecialDay(
                        startDate,
                        startDate,
                        specialDay.slots!!.toMutableList(),
                        specialDay.isClose
                    )
                } else {
                    // When the interval contains off and working hours, it needs to be off.
                    if (specialDay.isClose) {
                        existDay.slots = mutableListOf()
                        existDay.isClose = true
                    } else {
                        // Open slots are appended only if the date is not already closed, and the
                        // list is kept sorted by startTime string.
                        if (!existDay.isClose && specialDay.slots != null) {
                            if (existDay.slots == null) {
                                existDay.slots = mutableListOf()
                            }
                            existDay.slots!!.addAll(specialDay.slots!!)
                            if (existDay.slots!!.size > 1) {
                                existDay.slots!!.sortBy { it.startTime }
                            }
                        }
                    }
                }
                start.add(Calendar.DAY_OF_MONTH, 1)
            }
        }
        return map
    }

    /**
     * If two adjacent special days are both "off" or have the exact same working hours,
     * they can be merged into one day.
     */
    private fun mergeAdjacentDays(map: Map<Date, RoutingSpecialDay>): MutableList<RoutingSpecialDay> {
        val list = mutableListOf<RoutingSpecialDay>()
        var preDay: RoutingSpecialDay? = null
        // Sorting the map by its Date keys makes the fold run in calendar order. preDay is
        // extended in place by moving its endDate, so the entries of the passed map are changed.
        map.toSortedMap().values.forEach { day ->
            if (preDay == null) {
                preDay = day
            } else {
                // Slots are compared with list equality, so the same times in a different order
                // keep two days apart.
                if (preDay!!.isClose == day.isClose
                    && preDay!!.slots == day.slots
                    && isConsecutiveDay(preDay!!.endDate!!, day.startDate)
                ) {
                    preDay!!.endDate = day.startDate
                } else {
                    list.add(preDay!!)
                    preDay = day
                }
            }
        }
        preDay?.let {
            list.add(it)
        }
        return list
    }

    private fun isConsecutiveDay(date1: String, date2: String): Boolean {
        // Adds DAY_CHANGE day to date1 and asks CountFormatter.isSameDay whether the result falls
        // on date2's day. Calendar handles month and year boundaries.
        val calen1 = Calendar.getInstance().apply {
            time = dateFormat.parse(date1)!!
            add(Calendar.DAY_OF_MONTH, DAY_CHANGE)
        }
        val calen2 = Calendar.getInstance().apply {
            time = dateFormat.parse(date2)!!
        }
        return CountFormatter.isSameDay(calen1.timeInMillis, calen2.timeInMillis)
    }

    private fun createSpecialDays(
        specialDay: RoutingSpecialDay,
        date: String,
        list: MutableList<MeetRequestAvailabilityData.WeekdaysTimeSlot>
    ) {
        // A closed day becomes one entry with null times, and an open day becomes one entry per
        // slot. Every entry carries the given date and no dayOfWeek.
        if (specialDay.isClose) {
            list.add(
                MeetRequestAvailabilityData.WeekdaysTimeSlot(
                    null,
                    date,
                    null,
                    null,
                    true
                )
            )
        } else {
            specialDay.slots?.forEach { slot ->
                list.add(
                    MeetRequestAvailabilityData.WeekdaysTimeSlot(
                        null,
                        date,
                        slot.startTime,
                        slot.endTime,
                        false
                    )
                )
            }
        }
    }

}
