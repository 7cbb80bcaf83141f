/*
 * Edits a weekly schedule of time slots held in a view model shared with the host activity. Each
 * weekday in viewModel.originalWeekdays is one list row: a switch opens or closes the day, and
 * each slot is an inflated row whose start and end fields open a time picker bounded by the
 * neighbouring slots. Edits change the TimeSlot objects in place, recompute the invalidState
 * codes, then re-bind the list. Save is enabled only while viewModel.isWeekdaysModified reports a
 * change. Saving checks the codes and either shows a dialog or copies the edited days into
 * viewModel.weekdays and navigates back.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.availability.MeetRequestAvailabilityViewModel
import com.belrazo.mepsdk.availability.RoutingWeekday
import com.belrazo.mepsdk.availability.TimeSlot
import com.belrazo.mepsdk.availability.formatTime24
import com.belrazo.mepsdk.availability.formatTimeOfDay
import com.belrazo.mepsdk.availability.formatTimeString
import com.belrazo.mepsdk.availability.parseTimeToCalendar
import com.belrazo.mepsdk.util2.TimePickerProxy
import com.belrazo.util.Log
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import java.util.Calendar
import theme.ThemeColors
import dialog.AlertDialogBuilder

/**
 * Relies on onCreate running before onViewCreated, because the view model is fetched there and
 * every adapter bind reads it.
 */
class WeekScheduleFragment : BaseFragment2() {

    /**
     * Scoped to the activity through ViewModelProvider(requireActivity()), so other screens of the
     * same activity read the weekdays saved here.
     */
    private lateinit var viewModel: MeetRequestAvailabilityViewModel

    private lateinit var weekRecyclerView: RecyclerView
    private lateinit var weekAdapter: WeekAdapter

    /**
     * Stays null until the options menu is created, and setSaveEnabled does nothing while it is
     * null.
     */
    private var saveMenuItem: MenuItem? = null

    companion object {
        val TAG = WeekScheduleFragment::class.java.simpleName
        /**
         * Attaches an empty argument bundle; the fragment reads no arguments.
         */
        fun newInstance(): Fragment {
            val fragment = WeekScheduleFragment()

            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(MeetRequestAvailabilityViewModel::class.java)
    }

    /**
     * Clearing the menu first leaves only the save item. The item's action view takes the clicks,
     * so validateAndSave runs from its listener and not from onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuRes.menu_save, menu)
        saveMenuItem = menu.findItem(ViewIds.save_item)
        saveMenuItem?.let {
            val context = requireContext()
            val actionView = ActionTextView(context).apply {

                val title = getString(StringRes.Save)
                text = title
                setOnClickListener {
                    validateAndSave()
                }
            }
            it.actionView = actionView
        }
        // Runs after the action view is attached so the new view starts with the right enabled
        // state.
        updateSaveButtonState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_week_schedule, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requested here, so the menu, and with it the save button, is built only after the view
        // exists.
        setHasOptionsMenu(true)
        // Called before the adapter is attached, so the first bind reads the state this call
        // leaves.
        viewModel.resetAvailability()
        weekRecyclerView = view.findViewById(ViewIds.recyclerview_week)
        weekRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        weekAdapter = WeekAdapter()
        weekRecyclerView.adapter = weekAdapter

    }

    /**
     * Checks days in list order and, within each day, code 1 before 2 before 3, stopping at the
     * first hit. A day holding slots with codes 2 and 3 therefore shows the code-2 dialog. When no
     * slot carries a code, weekdays is replaced by a new list built from clone() of each entry,
     * slotCount is posted and the screen closes.
     */
    private fun validateAndSave() {

        viewModel.originalWeekdays.forEach { weekday ->
            weekday.slots?.find { it.invalidState == 1 }?.let {
                showInvalidStateDialog(1)
                return
            }

            weekday.slots?.find { it.invalidState == 2 }?.let {
                showInvalidStateDialog(2)
                return
            }

            weekday.slots?.find { it.invalidState == 3 }?.let {
                showTimeOverlapError()
                return
            }
        }
        val restoredWeekdays = viewModel.originalWeekdays.map { it.clone() }
        viewModel.weekdays = restoredWeekdays.toMutableList()
        // postValue delivers to slotCount observers on the main thread, after the back navigation
        // has been requested.
        viewModel.slotCount.postValue(1)
        requireActivity().onBackPressed()
    }

    /**
     * Reads viewModel.originalWeekdays on every bind, so changing that list and calling
     * notifyDataSetChanged is enough to redraw it.
     */
    inner class WeekAdapter : RecyclerView.Adapter<DayViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
            val view = LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.item_week_day, parent, false)
            return DayViewHolder(view)
        }

        override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
            val routingWeekday = viewModel.originalWeekdays[position]
            // 0 maps to Sunday through 6 to Saturday; any other value also shows Sunday.
            val dayName = when (routingWeekday.dayOfWeek) {
                0 -> getString(StringRes.Sunday)
                1 -> getString(StringRes.Monday)
                2 -> getString(StringRes.Tuesday)
                3 -> getString(StringRes.Wednesday)
                4 -> getString(StringRes.Thursday)
                5 -> getString(StringRes.Friday)
                6 -> getString(StringRes.Saturday)
                else -> getString(StringRes.Sunday)
            }
            holder.dayTitle.text = dayName

            // Recycled holders still carry the slot rows of their previous day; without this, rows
            // would pile up on each bind.
            holder.timesLayout.removeAllViews()
            // An open day has isClose false; closed days hide both the add button and the slot
            // rows.
            holder.daySwitch.isChecked = !routingWeekday.isClose
            holder.daySwitch.visibility = View.VISIBLE
            holder.addButton.visibility = if (holder.daySwitch.isChecked) View.VISIBLE else View.GONE
            holder.timesLayout.visibility = if (holder.daySwitch.isChecked) View.VISIBLE else View.GONE

            // Set again on each bind, so the listener always acts on the weekday and position now
            // bound to this holder.
            holder.daySwitch.setOnClickListener {
                onDayToggled(
                    weekday = routingWeekday,
                    holder = holder,
                    dayIndex = position,
                    button = it
                )
            }

            if (!routingWeekday.slots.isNullOrEmpty()) {
                // Each row gets its index so the time picker can find the slots before and after
                // it.
                routingWeekday.slots?.forEachIndexed { index, timeSlot ->
                    addTimeSlotRow(
                        position,
                        index,
                        holder.timesLayout,
                        routingWeekday,
                        timeSlot
                    )
                }
                // Slot times are six-digit strings read as numbers. For example, a last slot
                // ending "233000" gives 233000 < 234500, so with 3 slots the button is enabled.
                // One ending "240000" disables it, whatever the count.
                val lastSlot = routingWeekday.slots!!.last()
                val endTime = lastSlot.endTime.toLong()
                // No room for another slot once the last one ends at 23:45 or later
                val slotVisible = endTime < 234500
                val count = routingWeekday.slots?.size!!
                holder.addButton.isEnabled = count < 4 && slotVisible
            }

            // addSlotToWeekday returns null when no slot could be added; then only a warning is
            // logged. Invalid marks are reset and the save state is updated in both cases.
            holder.addButton.setOnClickListener {
                val slot = viewModel.addSlotToWeekday(routingWeekday)
                viewModel.resetSlotInvalidState()
                slot?.let {
                    notifyDataSetChanged()
                } ?: Log.w(TAG, "Invalid Time")
                updateSaveButtonState()
            }
            // The last day has no divider beneath it.
            holder.divider.visibility = if (position == viewModel.originalWeekdays.size - 1) View.GONE else View.VISIBLE
        }

        override fun getItemCount(): Int {
            return viewModel.originalWeekdays.size
        }

        /**
         * Called on click, so the switch already shows the new state when it is read.
         */
        private fun onDayToggled(
                weekday: RoutingWeekday,
                holder: DayViewHolder,
                dayIndex: Int,
                button: View) {
            val isChecked = (button as MaterialSwitch).isChecked

            // Turning a day off is refused while any of its slots overlaps or when isOnlyLongWeekday
            // holds. The switch is then set back to on.
            if (!isChecked) {
                val slots = weekday.slots
                if (slots?.isNotEmpty() == true) {
                    val hasOverlapping = slots.any {
                        it.invalidState == 3
                    }
                    if (hasOverlapping) {
                        showTimeOverlapError()
                        holder.daySwitch.isChecked = true
                        return
                    }
                }
                if (viewModel.isOnlyLongWeekday(weekday)) {
                    showTimeOverlapError()
                    holder.daySwitch.isChecked = true
                    return
                }
            }

            // Passing the checks above means the new state is kept, so the rows follow it.
            holder.addButton.visibility = if (isChecked) View.VISIBLE else View.GONE
            holder.timesLayout.visibility = if (isChecked) View.VISIBLE else View.GONE

            // Opening an empty day adds one slot at once. Its row is appended directly with the
            // last index, since the slot is at the end of weekday.slots.
            if (weekday.slots.isNullOrEmpty() && isChecked) {
                viewModel.addSlotToWeekday(weekday)?.let {
                    addTimeSlotRow(dayIndex, weekday.slots!!.size - 1, holder.timesLayout, weekday, it)
                }
            }
            // Updated only after the checks, so a refused close leaves isClose unchanged.
            weekday.isClose = !isChecked

            viewModel.resetSlotInvalidState()
            notifyDataSetChanged()
            updateSaveButtonState()
        }

        /**
         * Builds one slot row and wires its remove button, both time fields and its error display.
         * The row is inflated without a parent and then added to timesLayout.
         */
        private fun addTimeSlotRow(
                position: Int,
                index: Int,
                timesLayout: LinearLayout,
                weekday: RoutingWeekday,
                timeSlot: TimeSlot
        ) {
            val slotView = LayoutInflater.from(requireContext()).inflate(LayoutRes.item_time_slot, null)

            val startTime = slotView.findViewById<EditText>(ViewIds.ed_start)
            val endTime = slotView.findViewById<EditText>(ViewIds.ed_end)
            val startInputLayout: TextInputLayout = slotView.findViewById(ViewIds.input_start)
            val endInputLayout: TextInputLayout = slotView.findViewById(ViewIds.input_end)
            val removeButton = slotView.findViewById<ImageView>(ViewIds.iv_close)
            val inValidSlotTitle = slotView.findViewById<TextView>(ViewIds.tv_error)


            // Removal is refused for a slot marked as overlapping, or one isOnlyLongSlot flags.
            // Removing the last slot also closes the day, and only this day's row is re-bound.
            removeButton.setOnClickListener {
                if (timeSlot.invalidState == 3 || viewModel.isOnlyLongSlot(timeSlot)) {
                    showTimeOverlapError()
                } else {
                    weekday.slots?.remove(timeSlot)
                    weekday.isClose =
                        weekday.slots.isNullOrEmpty()
                    notifyItemChanged(position)
                    updateSaveButtonState()
                }
            }

            startTime.setText(formatTimeString(timeSlot.startTime))
            endTime.setText(formatTimeString(timeSlot.endTime))

            timesLayout.addView(slotView)

            // The list is read at click time, so the picker sees the slots as they are then, not
            // as they were at bind.
            startTime.setOnClickListener {
                val timeSlotsList = weekday.slots!!
                openTimePicker(index, timeSlot, 1, startTime, timeSlotsList)
            }
            endTime.setOnClickListener {

                val timeSlotsList = weekday.slots!!
                openTimePicker(index, timeSlot, 2, endTime, timeSlotsList)
            }

            // A single-space error puts both fields in their error look without text under them;
            // the message goes to tv_error instead. Code 1 shows the invalid-time text, 2 the
            // invalid-period text, 3 the overlap text, and any other non-zero code falls back to
            // invalid-time.
            if (timeSlot.invalidState != 0) {
                startInputLayout.run {
                    error = " "
                    isErrorEnabled = true
                    errorIconDrawable = null
                }

                endInputLayout.run {
                    error = " "
                    isErrorEnabled = true
                    errorIconDrawable = null
                }
                inValidSlotTitle.visibility = View.VISIBLE
                inValidSlotTitle.text = when (timeSlot.invalidState) {
                    1 -> getString(StringRes.invalid_time_error)
                    2 -> getString(StringRes.invalid_period_error)
                    3 -> getString(StringRes.overlapping_time_error)
                    else -> getString(StringRes.invalid_time_error)
                }

            } else {
                startInputLayout.isErrorEnabled = false
                endInputLayout.isErrorEnabled = false
                inValidSlotTitle.visibility = View.GONE
            }
        }


    }

    /**
     * timeType 1 edits the start and 2 the end; slotPosition is the slot's index in timeSlotsList.
     * The picker opens on the current value, and its listener writes the chosen time back into
     * timeSlot.
     */
    private fun openTimePicker(
            slotPosition: Int,
            timeSlot: TimeSlot,
            timeType: Int,
            editText: EditText,
            timeSlotsList: List<TimeSlot>
    ) {
        val parseTime = if (timeType == 1) timeSlot.startTime else timeSlot.endTime
        val calendar = parseTimeToCalendar(parseTime)
        val timerPickerOnDateSetListener = TimePickerProxy.createProxy { hourOfDay, minute, second ->
            viewModel?.let { viewModel ->
                viewModel.isOnlyLongSlot(timeSlot)

                // Only hour and minute matter. The date is today, and seconds and milliseconds are
                // zeroed so formatTime24 gets exact values.
                val selectedTime = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hourOfDay)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                editText.setText(formatTimeOfDay(selectedTime.timeInMillis))

                if (timeType == 1) {
                    timeSlot.startTime = formatTime24(selectedTime.timeInMillis)
                } else {
                    // Midnight as an end time is stored as the end of the day
                    if (hourOfDay == 0 && minute == 0 && second == 0) {
                        // For example, an end chosen at 00:00 becomes "240000", which the
                        // add-button check reads as not below 234500.
                        timeSlot.endTime = "240000"
                    } else {
                        timeSlot.endTime = formatTime24(selectedTime.timeInMillis)
                    }
                }


                // Clears every code-3 mark in the week before recomputing, so an overlap resolved
                // by this edit stops blocking save, removal and closing the day.
                viewModel.originalWeekdays.forEach { weekday ->
                    weekday.slots?.forEach { slot ->
                        if (slot.invalidState == 3) {
                            slot.invalidState = 0
                        }
                    }
                }

                // When collectOneHourSlots returns nothing, the edited slot alone is marked with
                // code 3.
                val validLongSlots = viewModel.collectOneHourSlots()
                if (validLongSlots.isEmpty()) {
                    timeSlot.invalidState = 3
                }

                refreshModel()
                weekAdapter.notifyDataSetChanged()
            }
        } as TimePickerDialog.OnTimeSetListener
        val timePickerDialog = TimePickerDialog.newInstance(
                timerPickerOnDateSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        ).apply {
            enableSeconds(false)
            // Hours step by 1 and minutes by 5, matching the 5-minute offsets used for the bounds
            // below.
            setTimeInterval(1, 5)
            setAccentColor(ThemeColors.resolveColor(this@WeekScheduleFragment.requireContext(), ColorIds.accent_color, 0))
            // A start may not precede the previous slot's end, and must be at least 5 minutes
            // before its own end. For example, with the previous slot ending 08:30 and this one
            // ending 10:00, the start is limited to 08:30 through 09:55.
            if (timeType == 1) {
                if (slotPosition > 0) {
                    val prevSlotEndTime = parseTimeToCalendar(timeSlotsList[slotPosition - 1].endTime)
                    setMinTime(
                            prevSlotEndTime[Calendar.HOUR_OF_DAY],
                            prevSlotEndTime[Calendar.MINUTE],
                            prevSlotEndTime[Calendar.SECOND]
                    )
                }
                val endTimeCalendar = parseTimeToCalendar(timeSlot.endTime)
                endTimeCalendar.add(Calendar.MINUTE, -5)
                setMaxTime(
                        endTimeCalendar[Calendar.HOUR_OF_DAY],
                        endTimeCalendar[Calendar.MINUTE],
                        endTimeCalendar[Calendar.SECOND]
                )
            } else {
                // The end must be at least 5 minutes after the start. For a slot that is not last,
                // it may also not pass the next slot's start. For example, a start of 09:00 and a
                // next start of 12:00 give 09:05 through 12:00.
                val startTimeCalendar = parseTimeToCalendar(timeSlot.startTime)
                startTimeCalendar.add(Calendar.MINUTE, 5)
                if (slotPosition < timeSlotsList.size - 1) {
                    setMinTime(
                            startTimeCalendar[Calendar.HOUR_OF_DAY],
                            startTimeCalendar[Calendar.MINUTE],
                            startTimeCalendar[Calendar.SECOND]
                    )
                    val nextSlotStartTime = parseTimeToCalendar(timeSlotsList[slotPosition + 1].startTime)
                    setMaxTime(
                            nextSlotStartTime[Calendar.HOUR_OF_DAY],
                            nextSlotStartTime[Calendar.MINUTE],
                            nextSlotStartTime[Calendar.SECOND]
                    )
                } else {

                    // For the last slot, every 5-minute point from 00:05 up to, but not including,
                    // start plus 5 is disabled instead of setting a minimum. For example, a start
                    // of 22:00 disables 00:05 through 22:00, leaving 00:00 pickable, which the
                    // listener stores as "240000". The calendar starts from a copy of
                    // startTimeCalendar so before() compares times on the same date.
                    val calendarAdd5Minutes = Calendar.getInstance().apply {
                        timeInMillis = startTimeCalendar.timeInMillis
                    }
                    calendarAdd5Minutes.set(Calendar.HOUR_OF_DAY, 0)
                    calendarAdd5Minutes.set(Calendar.MINUTE, 5)
                    calendarAdd5Minutes.set(Calendar.SECOND, 0)
                    calendarAdd5Minutes.set(Calendar.MILLISECOND, 0)
                    val intervals = mutableListOf<Timepoint>()
                    while (calendarAdd5Minutes.before(startTimeCalendar)) {
                        intervals.add(
                                Timepoint(
                                        calendarAdd5Minutes.get(Calendar.HOUR_OF_DAY),
                                        calendarAdd5Minutes.get(Calendar.MINUTE)
                                )
                        )
                        calendarAdd5Minutes.add(Calendar.MINUTE, 5)

                    }
                    setDisabledTimes(intervals.toTypedArray())
                }
            }
        }

        // The picker follows dark mode only from Android 10 (API 29) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            timePickerDialog.setThemeDark(AndroidUtils.isDarkMode(context))
        }
        AndroidUtils.showTimePicker(this, timePickerDialog, "Timepickerdialog")
    }

    /**
     * A non-cancelable dialog with one dismiss button. It is used both for overlap errors and for
     * removals or day closings that are refused.
     */
    private fun showTimeOverlapError() {
        AlertDialogBuilder(requireContext()).run {
            setCancelable(false)
            setMessage(getString(StringRes.time_overlap_error))
            setPositiveButton(getString(StringRes.dismiss_label)) { di, _ ->
                di.dismiss()
            }
        }.show()
    }

    /**
     * Looks up the row's views once per holder, so binds reuse them.
     */
    inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dayTitle: TextView = itemView.findViewById(ViewIds.tv_title)
        val timesLayout: LinearLayout = itemView.findViewById(ViewIds.layout_times)
        val daySwitch: MaterialSwitch = itemView.findViewById(ViewIds.switch_view)
        val addButton: TextView = itemView.findViewById(ViewIds.tv_add)
        val divider: MaterialDivider = itemView.findViewById(ViewIds.divider)
    }

    private fun refreshModel() {
        viewModel.resetSlotInvalidState()
    }

    /**
     * Enables the action view, not the menu item, because the action view's listener is what
     * starts saving.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        saveMenuItem?.actionView?.let {
            it.isEnabled = enabled
        }
    }

    /**
     * Save is enabled exactly when the view model reports changed weekdays.
     */
    private fun updateSaveButtonState() {
        val isChanged = viewModel.isWeekdaysModified()
        if (isChanged) {
            setSaveEnabled(true)
        } else {
            setSaveEnabled(false)
        }
    }

    /**
     * Code 1 shows the invalid-period message; any other code, which is 2 when called from
     * validateAndSave, shows the message asking to fix periods before saving.
     */
    private fun showInvalidStateDialog(invalidState: Int) {

        val message = if (invalidState == 1) {
            getString(StringRes.invalid_period_message)
        } else {
            getString(StringRes.periods_before_saving_message)
        }

        AlertDialogBuilder(requireContext()).run {
            setTitle(StringRes.invalid_period_title)
            setCancelable(false)
            setMessage(message)
            setPositiveButton(getString(StringRes.dismiss_label)) { di, _ ->
                di.dismiss()
            }
        }.show()
    }
}
