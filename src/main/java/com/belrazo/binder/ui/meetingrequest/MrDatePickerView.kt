/*
 * Shows meeting availabilities one day at a time: a day button, previous and next arrows and an
 * embedded calendar dialog choose the day, and a two-column grid lists that day's time slots.
 * Assigning `availabilities` sorts the days, marks each one not enabled and selects the earliest
 * day. An empty or null list shows a no-slots message instead, or a clickable retry link when
 * offline. Every route to a new day goes through setSelectedDate and notifyDateSet, which share
 * `calendar` as the current date. Slot selection is kept by a SelectionTracker whose observer
 * reports the chosen time to `mListener`.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.meeting.GridSpacingItemDecoration
import com.belrazo.mepsdk.meeting.MrAvailability
import com.belrazo.mepsdk.meeting.SlotAdapter
import com.belrazo.mepsdk.meeting.TimeSlotKeyProvider
import com.belrazo.mepsdk.meeting.TimeSlotLookup
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import app.theme.ThemeColors
import java.util.Calendar
import java.util.Date

class MrDatePickerView constructor(
        context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
        DatePickerDialog.OnDateSetListener {
    /**
     * The current day; navigation finds the matching availability by it, and SelectionObserver
     * copies its year, month and day onto the chosen slot.
     */
    internal val calendar: Calendar
    private val dayButton: Button
    private val prevButton: Button
    private val nextButton: Button
    private val showMoreText: TextView
    private val calendarLayout: ViewGroup
    private val timeSlotList: RecyclerView
    internal val adapter: SlotAdapter
    private val dayGroup: Group
    private val secondDayGroup: Group
    private val noSlotsLayout: View
    private val progressBar: ProgressBar
    private val noSlotsText: TextView

    private val selectionObserver: SelectionObserver
    /**
     * Holds the chosen slot keys as Strings; any slot may be selected.
     */
    var selectionTracker: SelectionTracker<String>

    private var datePicker: DatePickerDialog? = null

    var availabilities: List<MrAvailability>? = null
        set(list) {
            if (!list.isNullOrEmpty()) {
                secondDayGroup.visibility = View.VISIBLE
                noSlotsLayout.visibility = View.GONE
                // Sorting keeps list order equal to date order, which the previous and next steps
                // and updateNavigation depend on.
                field = list.sortedWith(AvailabilityComparator())
                // Every day starts not enabled, so a day with more than ten slots shows the
                // show-more link; the earliest day becomes current.
                field?.also { avList ->
                    avList.forEach { it.isEnabled = false }
                    setSelectedDate(avList[0].localDate)
                    notifyDateSet(avList[0])
                }
                updateNavigation()
            } else {
                secondDayGroup.visibility = View.GONE
                noSlotsLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                if (AndroidUtils.isNetworkConnected(context)) {
                    noSlotsText.setText(StringRes.No_available_time_slots)
                } else {
                    val text = resources.getString(StringRes.Unable_to_load_Retry)
                    val linkText = resources.getString(StringRes.Retry)
                    // When the retry word is missing, start equals the text length and the span is
                    // empty. Otherwise the span runs from the retry word to the end, e.g. a
                    // 30-character message whose retry word starts at 24 gets the span 24..30.
                    var start = text.indexOf(linkText).let {
                        if(it == -1) text.length else it
                    }
                    // Only the retry part of the message reacts to clicks
                    val spannableString = SpannableString(text)
                    val clickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            mListener?.onRetry()
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }

                    }
                    spannableString.setSpan(clickableSpan, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    noSlotsText.setClickable(true)
                    // Without LinkMovementMethod the ClickableSpan would not receive taps.
                    noSlotsText.movementMethod = LinkMovementMethod.getInstance()
                    noSlotsText.text = spannableString
                }
            }
        }

    /**
     * A null value is stored but not passed on, so the adapter keeps its current setting.
     */
    var selectable: Boolean? = null
        set(value) {
            field = value
            value?.let { adapter.selectable = it }
        }

    var mListener: Listener? = null

    var fragmentManager: FragmentManager? = null

    init {
        calendar = Calendar.getInstance()
        val root = LayoutInflater.from(context).inflate(LayoutRes.view_mr_date_picker, this)

        dayButton = root.findViewById(ViewIds.btn_day)
        prevButton = root.findViewById(ViewIds.btn_prev)
        nextButton = root.findViewById(ViewIds.btn_next)
        showMoreText = root.findViewById(ViewIds.tv_show_more)
        calendarLayout = root.findViewById(ViewIds.calendar_layout)
        timeSlotList = root.findViewById(ViewIds.rv_time_slots)

        GridLayoutManager(context, 2)
                .also { manager ->
                    manager.setSpanSizeLookup(SingleSpanLookup())
                    timeSlotList.layoutManager = manager
                }

        timeSlotList.addItemDecoration(GridSpacingItemDecoration(2,
                UiUtils.dpToPx(context, 16f), false))
        adapter = SlotAdapter()
        timeSlotList.adapter = adapter

        dayGroup = root.findViewById(ViewIds.day_group)
        secondDayGroup = root.findViewById(ViewIds.day_group_2)
        noSlotsLayout = root.findViewById(ViewIds.cl_no_slots)
        progressBar = root.findViewById(ViewIds.cpi_progress)
        noSlotsText = root.findViewById(ViewIds.tv_no_slots)

        selectionObserver = SelectionObserver(this)
        // String keys come from TimeSlotKeyProvider; TimeSlotLookup maps touches in the list to
        // items.
        selectionTracker = SelectionTracker.Builder("time-slot-selection", timeSlotList,
                TimeSlotKeyProvider(adapter),
                TimeSlotLookup(timeSlotList),
                StorageStrategy.createStringStorage())
                .withSelectionPredicate(SelectionPredicates.createSelectAnything())
                .build()
        selectionTracker.addObserver(selectionObserver)
        // Giving the adapter the tracker lets notifyDateSet clear the selection through
        // adapter.selection.
        adapter.selection = selectionTracker
    }

    /**
     * Also re-initializes an existing dialog, so the dialog and the day button show the same date.
     */
    private fun setSelectedDate(date: Date) {
        calendar.time = date
        datePicker?.initialize(this, calendar)
    }

    private fun setNavigationEnabled(prevEnabled: Boolean, nextEnabled: Boolean) {
        prevButton.isEnabled = prevEnabled
        nextButton.isEnabled = nextEnabled
    }

    private fun selectNextAvailability() {
        availabilities?.apply {
            // If the current date has no availability, index is -1, and any non-empty list moves
            // to element 0. On the last element nothing changes.
            val index = indexOfFirst { it.isOnDate(calendar) }
            if (index < size - 1) {
                setSelectedDate(this[index + 1].localDate)
                notifyDateSet(this[index + 1])
            }
            updateNavigation()
        }
    }

    private fun selectPreviousAvailability() {
        availabilities?.apply {
            val index = indexOfFirst { it.isOnDate(calendar) }
            // Moves back only from index 1 or later; index 0 or -1 leaves the day unchanged.
            if (index >= 1) {
                setSelectedDate(this[index - 1].localDate)
                notifyDateSet(this[index - 1])
            }
            updateNavigation()
        }
    }

    private fun onDayButtonClicked(view: View) {
        // Does nothing until fragmentManager is set. The first click creates the dialog inside
        // calendar_layout, limits it to availability days, shows the day group and disables both
        // arrows. Later clicks toggle the dialog and day group, and restore the arrows when
        // hiding.
        fragmentManager?.let { manager ->
            datePicker = manager.findFragmentByTag(TAG_DATE_PICKER) as? DatePickerDialog
            if (datePicker == null) {
                datePicker = DatePickerDialog.newInstance(this, calendar)
                manager.beginTransaction().add(ViewIds.calendar_layout, datePicker!!, TAG_DATE_PICKER).commit()
                availabilities?.apply {
                    // Each availability date becomes its own Calendar, so only those days can be
                    // picked.
                    datePicker!!.setSelectableDays(map {
                        Calendar.getInstance().apply { time = it.localDate }
                    }.toTypedArray())
                }
                dayGroup.visibility = View.VISIBLE
                setNavigationEnabled(false, false)
            } else {
                datePicker?.let {
                    // A dialog found by tag is pointed back at this view, so its date picks reach
                    // onDateSet.
                    it.setOnDateSetListener(this)
                    if (dayGroup.visibility == View.GONE) {
                        dayGroup.visibility = View.VISIBLE
                        manager.beginTransaction().show(it).commit()
                        setNavigationEnabled(false, false)
                    } else {
                        dayGroup.visibility = View.GONE
                        manager.beginTransaction().hide(it).commit()
                        updateNavigation()
                    }
                }
            }

            datePicker!!.setAccentColor(ThemeColors.getColor(context, ColorIds.accentColor, 0))
        }
    }

    private fun onPrevClicked(view: View) {
        selectPreviousAvailability()
    }

    private fun onNextClicked(view: View) {
        selectNextAvailability()
    }

    private fun onShowMoreClicked(view: View) {
        availabilities?.apply {
            // Marks every day enabled, not just the current one, then reloads the current day so
            // the show-more link hides.
            forEach { it.isEnabled = true }
            firstOrNull { it.isOnDate(calendar) }?.apply {
                setSelectedDate(localDate)
                notifyDateSet(this)
                updateNavigation()
            }
        }
    }

    /**
     * A null availability, e.g. a dialog date with no slots, changes nothing and the previous
     * slots stay visible. Otherwise it updates the button text, gives the day to the adapter and
     * drops any chosen slot.
     */
    private fun notifyDateSet(availability: MrAvailability?) {
        Log.d(TAG, "notifyDateSet: ")

        availability?.apply {
            updateDayButtonText()
            adapter.availability = this
            adapter.selection?.clearSelection()
            // E.g. a day with 12 slots that is not enabled shows the link, the same day once
            // enabled hides it, and a day with 8 slots never shows it.
            showMoreText.visibility =
                    if (!availability.isEnabled && availability.slots.size > 10) View.VISIBLE else View.GONE
        }
    }

    private fun updateDayButtonText() {
        // Shows the Today string, or else an abbreviated weekday and date.
        val text = if (DateUtils.isToday(calendar.timeInMillis)) {
            context.getString(StringRes.Today)
        } else {
            DateUtils.formatDateTime(context, calendar.timeInMillis,
                    DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL)
        }
        dayButton.text = text
    }

    private fun updateNavigation() {
        availabilities?.apply {
            val index = indexOfFirst { it.isOnDate(calendar) }
            // E.g. with three days at index 1 both arrows are enabled, and with one day at index 0
            // both are disabled. A current date outside the list (-1) enables both.
            setNavigationEnabled(index != 0, index != size - 1)
        }
    }

    override fun onDateSet(dialog: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        Log.d(TAG, "onDateSet: ")

        // Calendar.set keeps the time-of-day fields. updateNavigation is not called here, so the
        // arrows keep their current state.
        calendar.set(year, monthOfYear, dayOfMonth)
        notifyDateSet(availabilities?.firstOrNull { it.isOnDate(calendar) })
    }


    /**
     * Only changes the spinner and text; the no-slots layout's visibility is left as it is.
     */
    fun showLoading() {
        progressBar.visibility = View.VISIBLE
        noSlotsText.setText(StringRes.Loading)
    }

    /**
     * Click handlers are installed here, so the buttons do not react to clicks before the view is
     * attached.
     */
    override fun onAttachedToWindow() {
        dayButton.setOnClickListener { onDayButtonClicked(it) }
        prevButton.setOnClickListener { onPrevClicked(it) }
        nextButton.setOnClickListener { onNextClicked(it) }
        showMoreText.setOnClickListener { onShowMoreClicked(it) }

        super.onAttachedToWindow()
    }

    fun setNoSlotsText(msg: String) {
        noSlotsText.text = msg
    }

    /**
     * onSlotSelected gets the chosen slot's epoch milliseconds, or 0 when a slot is deselected.
     */
    interface Listener {
        fun onSlotSelected(time: Long)

        fun onRetry();
    }

    // Orders availabilities by their date
    internal class AvailabilityComparator : Comparator<MrAvailability?> {
        /**
         * compareValues puts a null entry or a null date before all others.
         */
        override fun compare(o1: MrAvailability?, o2: MrAvailability?): Int {
            return compareValues(o1?.localDate, o2?.localDate)
        }
    }
}

/**
 * This tag lets onDayButtonClicked find an embedded dialog that already exists and reuse it.
 */
private const val TAG_DATE_PICKER = "fragment_date_picker"
private val TAG = MrDatePickerView::class.java.simpleName
