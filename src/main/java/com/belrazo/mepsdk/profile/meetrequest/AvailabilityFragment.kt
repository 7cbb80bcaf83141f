/*
 * Edits one special-day availability entry: a date range, a "closed" switch and up to four time
 * slots within the day. onViewCreated fills the fragment's own fields from the activity-scoped
 * view model's specialDay, or from the current time when there is none. Date pickers, time
 * pickers, the add action and each row's close icon change those fields in place, and each edit
 * ends in refreshState. refreshState enables the add action and compares buildAvailability() with
 * the view model to enable Save. saveSchedule checks the slots, merges the result back through the
 * view model, posts dayCount and pops the back stack.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.availability.MeetRequestAvailabilityViewModel
import com.belrazo.mepsdk.availability.RoutingSpecialDay
import com.belrazo.mepsdk.availability.TimeSlot
import com.belrazo.mepsdk.availability.formatTime24
import com.belrazo.mepsdk.availability.formatTimeOfDay
import com.belrazo.mepsdk.availability.formatTimeString
import com.belrazo.mepsdk.availability.parseTimeToCalendar
import com.belrazo.mepsdk.util2.TimePickerProxy
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.wdullaer.materialdatetimepicker.time.Timepoint
import app.datepicker.DatePickerDialog
import dialog.AlertDialogBuilder
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import theme.ThemeColors
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Screen-level state lives in plain fields, not in a saved bundle, so the view model is the only
 * place an edit outlives this fragment.
 */
class AvailabilityFragment : BaseFragment2() {

    /**
     * Obtained in onCreate from ViewModelProvider(requireActivity()), so it is the same instance
     * the host activity and its other fragments see, and mergeSpecialDay results are visible to
     * them.
     */
    private lateinit var viewModel: MeetRequestAvailabilityViewModel

    private lateinit var adapter: TimeSlotAdapter
    private lateinit var addTv: TextView

    /**
     * Stays null until onCreateOptionsMenu runs, which is why setSaveEnabled uses safe calls.
     */
    private var menuItem: MenuItem? = null
    private lateinit var endTv: TextView
    private lateinit var hoursLayout: View

    private lateinit var materialSwitch: MaterialSwitch
    private lateinit var recyclerView: RecyclerView
    private lateinit var startTv: TextView
    /**
     * The working list the adapter reads directly by position. buildAvailability and saveSchedule
     * pass this same list object into RoutingSpecialDay. Every change to it must be followed by a
     * notifyDataSetChanged call.
     */
    val timeSlots: MutableList<TimeSlot> = ArrayList()
    /**
     * Epoch milliseconds of the range's first and last day. The date pickers and the loading code
     * set them to local midnight. With no special day to load, both start as the current instant.
     */
    var startMillis: Long = 0L
        private set
    var endMillis: Long = 0L
        private set

    /**
     * A state of 1 selects the start message and any other value selects the end message. The
     * dialog can't be cancelled, so it closes only through OK.
     */
    private fun showInvalidStateDialog(state: Int) {
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.invalidStateTitle)
            .setCancelable(false)
            .setMessage(if (state == 1) getString(StringRes.invalidStartMessage) else getString(StringRes.invalidEndMessage))
            .setPositiveButton(getString(StringRes.ok)) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }


    /**
     * The add action is enabled only while there are fewer than four slots and the last slot ends
     * before the 23:45 cutoff. For example, three slots whose last ends "230000" give 230000 <
     * 234500, so add is enabled. A fourth slot disables it whatever its times. endTime is parsed
     * with toLong, so it must hold only digits.
     */
    private fun refreshState() {
        val canAddSlot: Boolean
        val list = this.timeSlots
        // No further slot can be added once the last one ends at 23:45 or later
        canAddSlot = if (!list.isEmpty() && list[this.timeSlots.size - 1].endTime.toLong() >= 234500L) {
            false
        } else {
            true
        }
        this.addTv.isEnabled = this.timeSlots.size < 4 && canAddSlot
        // Save is enabled only when the view model reports that the current snapshot differs from
        // what it holds.
        val changed = this.viewModel.isSpecialDayChanged(buildAvailability())
        setSaveEnabled(changed)
    }


    /**
     * When the switch is on (closed), slot checks are skipped entirely. Otherwise start errors are
     * looked for first: if any slot has state 1, the start dialog appears even when another slot
     * has state 2, and nothing is saved.
     */
    private fun saveSchedule() {
        val checked = this.materialSwitch.isChecked
        if (!checked) {
            var invalidStartSlot: Any? = null
            var invalidEndSlot: Any? = null
            for (timeSlot in this.timeSlots) {
                if (timeSlot.invalidState == 1) {
                    invalidStartSlot = timeSlot
                    break
                }
            }
            if (invalidStartSlot != null) {
                showInvalidStateDialog(1)
                return
            }
            for (timeSlot in this.timeSlots) {
                if (timeSlot.invalidState == 2) {
                    invalidEndSlot = timeSlot
                    break
                }
            }
            if (invalidEndSlot != null) {
                showInvalidStateDialog(2)
                return
            }
        }
        // Dates are written with the view model's dateFormat, the same formatter onViewCreated
        // uses to parse them back.
        val startDate = this.viewModel.dateFormat.format(Date(this.startMillis))
        val endDate = this.viewModel.dateFormat.format(Date(this.endMillis))
        // An entry being edited is first taken out of specialDays. It is then updated in place
        // with the new range, slots and switch value, and merged back. With nothing loaded, a new
        // RoutingSpecialDay is merged instead.
        if (this.viewModel.specialDay != null) {
            this.viewModel.specialDays.remove(this.viewModel.specialDay)
            val specialDay = this.viewModel.specialDay!!
            specialDay.startDate = startDate
            specialDay.endDate = endDate
            specialDay.slots = this.timeSlots
            specialDay.isClose = checked
            this.viewModel.mergeSpecialDay(this.viewModel.specialDay!!)
        } else {
            this.viewModel.mergeSpecialDay(RoutingSpecialDay(startDate, endDate, this.timeSlots, checked))
        }
        // postValue delivers asynchronously on the main thread. Popping the back stack then leaves
        // this screen.
        this.viewModel.dayCount.postValue(1)
        requireActivity().supportFragmentManager.popBackStack()
    }


    private fun updateDateLabels() {
        this.startTv.text = DateUtils.formatDateTime(this.requireContext(), this.startMillis, 524308)
        this.endTv.text = DateUtils.formatDateTime(this.requireContext(), this.endMillis, 524308)
    }


    /**
     * Rows map one to one onto timeSlots. The list is mutated directly and the whole list is
     * rebound after each change.
     */
    inner class TimeSlotAdapter : RecyclerView.Adapter<TimeSlotViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TimeSlotViewHolder {
            return TimeSlotViewHolder(LayoutInflater.from(this@AvailabilityFragment.requireContext()).inflate(LayoutRes.itemTimeSlot, viewGroup, false))
        }

        override fun getItemCount(): Int {
            return this@AvailabilityFragment.timeSlots.size
        }

        /**
         * Each bound row first runs resolveOverlaps over the whole list. The invalid-state scan
         * runs after that call. Only when no slot is flagged and the day is open is the current
         * range pushed to applySpecialDayToOtherDays. This happens once per bound row, not once
         * per refresh.
         */
        override fun onBindViewHolder(timeSlotViewHolder: TimeSlotViewHolder, position: Int) {
            this@AvailabilityFragment.viewModel.resolveOverlaps(this@AvailabilityFragment.timeSlots)
            val checked = this@AvailabilityFragment.materialSwitch.isChecked
            var invalidSlot: Any? = null
            for (timeSlot in this@AvailabilityFragment.timeSlots) {
                if (timeSlot.invalidState != 0) {
                    invalidSlot = timeSlot
                    break
                }
            }
            if (invalidSlot == null && !checked) {
                val startDate = this@AvailabilityFragment.viewModel.dateFormat.format(Date(this@AvailabilityFragment.startMillis))
                val endDate = this@AvailabilityFragment.viewModel.dateFormat.format(Date(this@AvailabilityFragment.endMillis))
                this@AvailabilityFragment.viewModel.applySpecialDayToOtherDays(RoutingSpecialDay(startDate, endDate, this@AvailabilityFragment.timeSlots, checked))
            }
            timeSlotViewHolder.bind(position, this@AvailabilityFragment.timeSlots[position])
        }
    }

    /**
     * Holds the views of one slot row. Holders are recycled, so bind must set or clear every piece
     * of row state.
     */
    inner class TimeSlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val endEditText: EditText
        private val startEditText: EditText

        private val closeIcon: ImageView
        private val tvError: TextView
        private val tvInputEnd: TextInputLayout
        private val tvInputStart: TextInputLayout

        init {
            this.startEditText = itemView.findViewById<EditText>(ViewIds.edStart)
            this.endEditText = itemView.findViewById<EditText>(ViewIds.edEnd)
            this.tvInputStart = itemView.findViewById<TextInputLayout>(ViewIds.inputStart)
            this.tvInputEnd = itemView.findViewById<TextInputLayout>(ViewIds.inputEnd)
            this.closeIcon = itemView.findViewById<ImageView>(ViewIds.ivClose)
            this.tvError = itemView.findViewById<TextView>(ViewIds.tvError)
        }

        /**
         * The listeners are reattached on every bind and capture this slot and position. Close
         * removes the slot by object identity. Removing the last slot turns the switch on, and its
         * listener then hides the hours section.
         */
        fun bind(position: Int, timeSlot: TimeSlot) {
            this.closeIcon.setOnClickListener { v ->
                this@AvailabilityFragment.timeSlots.remove(timeSlot)
                this@AvailabilityFragment.adapter.notifyDataSetChanged()
                if (this@AvailabilityFragment.timeSlots.isEmpty()) {
                    this@AvailabilityFragment.materialSwitch.setChecked(true)
                }
                refreshState()
            }
            this.startEditText.setText(formatTimeString(timeSlot.startTime))
            this.endEditText.setText(formatTimeString(timeSlot.endTime))
            this.startEditText.setOnClickListener { v -> showTimePicker(position, timeSlot, 1, startEditText) }
            this.endEditText.setOnClickListener { v -> showTimePicker(position, timeSlot, 2, endEditText) }
            // setError(" ") puts both fields into the error style without text of their own. The
            // wording goes to tvError instead, and the error icon is removed. The else path that
            // follows must clear the error, or a recycled row would keep another slot's error.
            if (timeSlot.invalidState != 0) {
                this.tvInputStart.setError(" ")
                this.tvInputStart.setErrorEnabled(true)
                this.tvInputStart.setErrorIconDrawable(null)
                this.tvInputEnd.setError(" ")
                this.tvInputEnd.setErrorEnabled(true)
                this.tvInputEnd.setErrorIconDrawable(null)
                this.tvError.setVisibility(View.VISIBLE)
                this.tvError.text = getString(if (timeSlot.invalidState == 1) StringRes.errorStart else StringRes.errorEnd)
                return
            }
            this.tvInputStart.setErrorEnabled(false)
            this.tvInputEnd.setErrorEnabled(false)
            this.tvError.setVisibility(View.GONE)
        }
    }

    /**
     * type 1 edits the slot's start and type 2 its end. The picked time is shown through
     * formatTimeOfDay but stored through formatTime24. The whole list is then rebound and
     * refreshState runs.
     */
    private fun showTimePicker(position: Int, timeSlot: TimeSlot, type: Int, editText: EditText) {
        var startStr: String? = null
        val calendar = parseTimeToCalendar(if (type == 1) timeSlot.startTime else timeSlot.endTime)
        val timePickerProxy = TimePickerProxy.createProxy { hourOfDay, minute, second ->
            val pickedTime = Calendar.getInstance()
            // The picked time lands on today's date with seconds cleared.
            pickedTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
            pickedTime.set(Calendar.MINUTE, minute)
            pickedTime.set(Calendar.SECOND, 0)
            pickedTime.set(Calendar.MILLISECOND, 0)
            editText.setText(formatTimeOfDay(pickedTime.timeInMillis))
            if (type == 1) {
                timeSlot.startTime = formatTime24(pickedTime.timeInMillis)
            } else if (hourOfDay == 0 && minute == 0 && second == 0) {
                // Midnight as an end time means the end of the day
                timeSlot.endTime = "240000"
            } else {
                timeSlot.endTime = formatTime24(pickedTime.timeInMillis)
            }
            adapter.notifyDataSetChanged()
            refreshState()
        }
        // The picker opens on the slot's current time. With this library, the final false selects
        // 12-hour mode.
        val base = TimePickerDialog.newInstance(
            timePickerProxy as TimePickerDialog.OnTimeSetListener,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            false
        )
        // Seconds are hidden. Hours move in steps of 1 and minutes in steps of 5, matching the
        // 5-minute offsets used below.
        base.enableSeconds(false)
        base.setTimeInterval(1, 5)
        base.setAccentColor(ThemeColors.getThemeColor(requireContext(), ColorIds.accent, 0))
        // A start may not be earlier than the previous slot's end and must be at least 5 minutes
        // before its own end. For example, an end of "120000" gives a latest start of 11:55.
        if (type == 1) {
            if (position > 0) {
                startStr = timeSlots[position - 1].endTime
                val previousEnd = parseTimeToCalendar(startStr)
                base.setMinTime(previousEnd.get(Calendar.HOUR_OF_DAY), previousEnd.get(Calendar.MINUTE), previousEnd.get(Calendar.SECOND))
            }
            val latestStart = parseTimeToCalendar(timeSlot.endTime)
            latestStart.add(Calendar.MINUTE, -5)
            base.setMaxTime(latestStart.get(Calendar.HOUR_OF_DAY), latestStart.get(Calendar.MINUTE), latestStart.get(Calendar.SECOND))
        } else {
            val earliestEnd = parseTimeToCalendar(timeSlot.startTime)
            earliestEnd.add(Calendar.MINUTE, 5)
            if (position < timeSlots.size - 1) {
                base.setMinTime(earliestEnd.get(Calendar.HOUR_OF_DAY), earliestEnd.get(Calendar.MINUTE), earliestEnd.get(Calendar.SECOND))
                val nextStart = parseTimeToCalendar(timeSlots[position + 1].startTime)
                base.setMaxTime(nextStart.get(Calendar.HOUR_OF_DAY), nextStart.get(Calendar.MINUTE), nextStart.get(Calendar.SECOND))
            } else {
                // For the last slot, collect every 5-minute point of the day before the earliest allowed end
                val timePoint = Calendar.getInstance()
                // This copies the date of earliestEnd, so before() compares times on the same
                // day.
                timePoint.time = earliestEnd.time
                // The loop begins at 00:05, not 00:00, so midnight stays pickable and is stored as
                // "240000". For a start of 22:00, earliestEnd is 22:05, and the points 00:05
                // through 22:00 are disabled. The loop stops at 22:05 because before() is strict.
                timePoint.set(Calendar.HOUR_OF_DAY, 0)
                timePoint.set(Calendar.MINUTE, 5)
                timePoint.set(Calendar.SECOND, 0)
                timePoint.set(Calendar.MILLISECOND, 0)
                val disabledTimes = ArrayList<Timepoint>()
                while (timePoint.before(earliestEnd)) {
                    disabledTimes.add(Timepoint(timePoint.get(Calendar.HOUR_OF_DAY), timePoint.get(Calendar.MINUTE)))
                    timePoint.add(Calendar.MINUTE, 5)
                }
                base.setDisabledTimes(disabledTimes.toTypedArray())
            }
        }
        // The dark theme is set only on API 29 and above; older versions keep the picker's
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            base.setThemeDark(AndroidUtils.isDarkMode(this.context))
        }
        AndroidUtils.showTimePicker(this, base, "Timepickerdialog")
    }

    /**
     * startTag true edits the range start, and its earliest choice is the current day. false edits
     * the end, and its earliest choice is startMillis. Only the end picker offers the neutral
     * Clear button.
     */
    private fun showDatePicker(startTag: Boolean) {
        val updateSlotsCalendar = Calendar.getInstance()
        updateSlotsCalendar.timeInMillis = if (startTag) this.startMillis else this.endMillis
        val minimumCalendar = Calendar.getInstance()
        minimumCalendar.timeInMillis = if (startTag) System.currentTimeMillis() else this.startMillis
        DatePickerDialog.Builder(requireContext())
            .setSelectionMode(1)
            .setAccentColor(ThemeColors.getThemeColor(requireContext(), ColorIds.accent, 0))
            .setPositiveText(getString(StringRes.ok).uppercase(Locale.getDefault()), null)
            .setNegativeText(getString(StringRes.cancel).uppercase(Locale.getDefault()), null)
            .setMinDate(minimumCalendar)
            .setInitialDate(updateSlotsCalendar)
            .setTitleText(ApplicationDelegate.getStringById(StringRes.selectDateTitle))
            .setNeutralText(
                if (startTag) null else ApplicationDelegate.getStringById(StringRes.clear).uppercase(Locale.getDefault()),
                null
            )
            .setOnDateSetListener { year, month, day, selected ->
                if (selected) {
                    // The chosen day is normalised to local midnight. A start moved past the end
                    // drags the end along: with both on one day, picking a start two days later
                    // sets both to that later day.
                    updateSlotsCalendar.set(year, month, day)
                    if (startTag) {
                        updateSlotsCalendar.set(Calendar.HOUR_OF_DAY, 0)
                        updateSlotsCalendar.set(Calendar.MINUTE, 0)
                        updateSlotsCalendar.set(Calendar.SECOND, 0)
                        updateSlotsCalendar.set(Calendar.MILLISECOND, 0)
                        val timeInMillis = updateSlotsCalendar.timeInMillis
                        this.startMillis = timeInMillis
                        if (timeInMillis > this.endMillis) {
                            this.endMillis = timeInMillis
                        }
                    } else {
                        updateSlotsCalendar.set(Calendar.HOUR_OF_DAY, 0)
                        updateSlotsCalendar.set(Calendar.MINUTE, 0)
                        updateSlotsCalendar.set(Calendar.SECOND, 0)
                        updateSlotsCalendar.set(Calendar.MILLISECOND, 0)
                        this.endMillis = updateSlotsCalendar.timeInMillis
                    }
                }
                // These run even when no date was selected, so labels, Save state and rows are
                // refreshed on every dialog result.
                updateDateLabels()
                refreshState()
                adapter.notifyDataSetChanged()
            }
            .show()
    }

    /**
     * Enables the ActionTextView set as Save's action view, not the MenuItem itself. Before the
     * menu exists this does nothing.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        val view = this.menuItem?.actionView
        view?.isEnabled = enabled
    }

    /**
     * Runs before onViewCreated, so viewModel is set before any view code reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.viewModel = ViewModelProvider(requireActivity()).get(MeetRequestAvailabilityViewModel::class.java)
    }

    /**
     * menu.clear drops whatever items the menu already holds, so only this screen's menu shows.
     * Save is a custom action view whose click runs saveSchedule. refreshState then sets the first
     * enabled state, and it reads lateinit views, so the menu must be built after onViewCreated
     * assigns them.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menu.clear()
        menuInflater.inflate(MenuRes.availabilityMenu, menu)
        this.menuItem = menu.findItem(ViewIds.saveMenuItem)
        if (this.menuItem != null) {
            val actionTextView = ActionTextView(requireContext())
            actionTextView.setText(getString(StringRes.save))
            actionTextView.setOnClickListener { v -> saveSchedule() }
            this.menuItem!!.setActionView(actionTextView)
        }
        refreshState()
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    /**
     * Snapshot used only for refreshState's change check; it wraps timeSlots itself.
     */
    fun buildAvailability(): RoutingSpecialDay {
        val checked = this.materialSwitch.isChecked
        val startDate = this.viewModel.dateFormat.format(Date(this.startMillis))
        val endDate = this.viewModel.dateFormat.format(Date(this.endMillis))
        return RoutingSpecialDay(startDate, endDate, this.timeSlots, checked)
    }

    /**
     * The inflated view is also stored in rootView, a field of the base class.
     */
    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val inflate = layoutInflater.inflate(LayoutRes.fragmentAvailability, viewGroup, false)
        this.rootView = inflate
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        this.startTv = view.findViewById(ViewIds.tvStarts)
        this.endTv = view.findViewById(ViewIds.tvEnds)
        this.hoursLayout = view.findViewById(ViewIds.layoutHours)
        val materialSwitch = view.findViewById<MaterialSwitch>(ViewIds.switchUnavailable)
        this.materialSwitch = materialSwitch
        // Turning the switch off on an empty list adds the view model's default slot, so an open
        // day always shows at least one row. The listener uses adapter, which is assigned just
        // below, before anything can toggle the switch.
        materialSwitch.setOnCheckedChangeListener { _, isChecked ->
            hoursLayout.setVisibility(if (isChecked) View.GONE else View.VISIBLE)
            if (timeSlots.isEmpty() && !isChecked) {
                val createDefaultSlot = viewModel.createDefaultSlot()
                timeSlots.add(createDefaultSlot)
                adapter.notifyDataSetChanged()
            }
            refreshState()
        }
        this.recyclerView = view.findViewById(ViewIds.recyclerviewHours)
        this.recyclerView.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        this.adapter = TimeSlotAdapter()
        this.recyclerView.setAdapter(this.adapter)
        view.findViewById<View>(ViewIds.layoutStart).setOnClickListener { v -> showDatePicker(true) }
        view.findViewById<View>(ViewIds.layoutEnd).setOnClickListener { v -> showDatePicker(false) }
        this.addTv = view.findViewById(ViewIds.tvAdd)
        // appendSlot returns null when no slot can be added; that case is only logged.
        this.addTv.setOnClickListener { v ->
            if (viewModel.appendSlot(this@AvailabilityFragment.timeSlots) != null) {
                adapter.notifyDataSetChanged()
            } else {
                Log.w(AvailabilityFragment.TAG, "Invalid Time")
            }
            refreshState()
        }
        // The listener above is attached before isChecked is restored here, so restoring a value
        // that differs from the switch's current state runs it.
        if (this.viewModel.specialDay != null) {
            val specialDay = this.viewModel.specialDay!!
            val startDate = this.viewModel.dateFormat.parse(specialDay.startDate)
            // A missing or empty end date makes the range a single day.
            val endDate = if (specialDay.endDate == null || specialDay.endDate!!.isEmpty())
                startDate
            else
                this.viewModel.dateFormat.parse(specialDay.endDate)
            val calendar = Calendar.getInstance()
            calendar.time = startDate!!
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            this.startMillis = calendar.timeInMillis
            calendar.time = endDate!!
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            this.endMillis = calendar.timeInMillis
            // Stored slots are passed through clone() into a new list, which is then appended, and
            // the rows are rebound.
            if (specialDay.slots != null) {
                val list = timeSlots
                val collection = ArrayList<TimeSlot>(10)
                for (f in specialDay.slots!!) {
                    collection.add(f.clone())
                }
                list.addAll(collection)
                this.adapter.notifyDataSetChanged()
            }
            this.materialSwitch.isChecked = specialDay.isClose
        } else {
            // Without a loaded entry, both ends of the range take the current instant, not
            // midnight.
            this.startMillis = Calendar.getInstance().timeInMillis
            this.endMillis = this.startMillis
        }
        updateDateLabels()
    }

    companion object {
        val TAG: String = AvailabilityFragment::class.java.simpleName

        /**
         * The arguments bundle is set but left empty.
         */
        fun newInstance(): Fragment {
            val fragment = AvailabilityFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
