/*
 * Shows a day label between previous and next buttons, and keeps one shared Calendar in step with
 * an embedded DatePickerDialog fragment hosted in calendar_layout. The arrows move the calendar by
 * one day. Tapping the day button expands or collapses the group that holds the picker, and the
 * arrows are disabled while it is open. Changes made here go through notifyDateChange, which
 * pushes the date into the picker and refreshes the label; dates picked in the picker come back
 * through onDateSet. Until attachToFragmentManager runs, the picker-related calls do nothing.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentManager
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.CountFormatter
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import java.util.Calendar
import theme.ThemeColors

class DatePickerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(
    context, attrs
), DatePickerDialog.OnDateSetListener {
    var mListener: Listener? = null
    /**
     * Stays null until attachToFragmentManager, and every use goes through a safe call.
     */
    private var datePickerDialog: DatePickerDialog? = null

    /**
     * Starts at the current instant and is changed in place. The same instance is passed to DatePickerDialog.newInstance
     * when the picker is created.
     */
    val calendar: Calendar = Calendar.getInstance()

    private val dayButton: MaterialButton
    private val prevButton: Button
    private val nextButton: Button
    private val calendarLayout: ViewGroup
    private val dayGroup: Group
    /**
     * The day button's tint as inflated, kept so that collapsing the group can restore it after
     * the selected tint.
     */
    private val defaultTintList: ColorStateList?

    init {
        val view = LayoutInflater.from(context).inflate(LayoutRes.date_picker_view, this)
        dayButton = view.findViewById(ViewIds.btn_day)
        prevButton = view.findViewById(ViewIds.btn_prev)
        nextButton = view.findViewById(ViewIds.btn_next)
        calendarLayout = view.findViewById(ViewIds.calendar_layout)
        dayGroup = view.findViewById(ViewIds.day_group)
        dayGroup.visibility = GONE
        defaultTintList = dayButton.backgroundTintList
    }

    /**
     * Expanding first pushes the date into the picker through notifyDateChange and then tints the
     * day button; collapsing restores the saved default tint and re-enables both arrows.
     */
    private fun toggleDayGroup(v: View) {
        if (dayGroup.visibility == GONE) {
            dayGroup.visibility = VISIBLE
            mListener?.onDayGroupToggled(true)
            notifyDateChange()
            dayButton.backgroundTintList = ColorStateList.valueOf(
                ThemeColors.getThemeColor(v, ColorIds.colorSelected)
            )
            setNavEnabled(false, false)
        } else {
            dayGroup.visibility = GONE
            mListener?.onDayGroupToggled(false)
            dayButton.backgroundTintList = defaultTintList
            setNavEnabled(true, true)
        }
    }

    private fun setNavEnabled(prevEnabled: Boolean, nextEnabled: Boolean) {
        prevButton.isEnabled = prevEnabled
        nextButton.isEnabled = nextEnabled
    }

    /**
     * Calendar.add carries into month and year, so January 31 plus one day gives February 1.
     */
    private fun nextDay() {
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        notifyDateChange()
    }

    private fun onPrevClick(v: View) {
        previousDay()
    }

    private fun notifyDateChange() {
        Log.d(TAG, "notifyDateChange: calendar=${calendar}")
        // The month is passed as Calendar's zero-based value, the same form onDateSet writes back
        // through calendar.set, so the two directions agree.
        datePickerDialog?.initialize(
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        updateDayButtonText()
    }

    private fun onNextClick(v: View) {
        nextDay()
    }

    /**
     * Going back from January 1 gives December 31 of the previous year; like nextDay, this does
     * not call onDateChanged.
     */
    private fun previousDay() {
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        notifyDateChange()
    }

    /**
     * isToday is tested first, so the current day always reads as the today string even if it also
     * passes the week test; dates outside both get an abbreviated date with the year.
     */
    private fun updateDayButtonText() {
        val labelDate = when {
            DateUtils.isToday(calendar.timeInMillis) -> {
                context.getString(StringRes.today)
            }

            CountFormatter.isThisWeek(calendar.timeInMillis) -> {
                val dayOfWeek = DateUtils.FORMAT_SHOW_WEEKDAY
                val monthDay = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                DateUtils.formatDateTime(
                    context,
                    calendar.timeInMillis,
                    dayOfWeek or monthDay
                )
            }

            else -> {
                val df = DateUtils.FORMAT_SHOW_DATE
                val abbrev = DateUtils.FORMAT_ABBREV_ALL
                val year = DateUtils.FORMAT_SHOW_YEAR
                DateUtils.formatDateTime(
                    context,
                    calendar.timeInMillis,
                    df or abbrev or year
                )
            }
        }
        dayButton.text = labelDate
    }

    /**
     * Theme and accent color are applied whether the picker was found or newly created.
     */
    fun attachToFragmentManager(fm: FragmentManager) {
        // A fragment already under DATE_PICKER_TAG is reused, so a second one is not added into
        // calendar_layout. The reused instance is given this view as its listener.
        datePickerDialog = fm.findFragmentByTag(DATE_PICKER_TAG) as? DatePickerDialog
        if (datePickerDialog == null) {
            datePickerDialog = DatePickerDialog.newInstance(
                this, calendar
            )
            // commit schedules the add rather than running it at once, but datePickerDialog is
            // already set, so the calls below reach the new instance.
            fm.beginTransaction()
                .add(
                    ViewIds.calendar_layout,
                    datePickerDialog!!,
                    DATE_PICKER_TAG
                )
                .commit()
        } else {
            datePickerDialog?.setOnDateSetListener(this)
        }
        datePickerDialog?.setThemeDark(
            AndroidUtils.isDarkMode(context)
        )
        datePickerDialog?.setAccentColor(
            ThemeColors.resolveThemeColor(
                context,
                ColorIds.colorAccent,
                0
            )
        )
    }

    /**
     * A null list passes a null array; before attachToFragmentManager this call has no effect.
     */
    fun setSelectableDates(dates: List<Calendar>?) {
        datePickerDialog?.setSelectableDays(dates?.toTypedArray())
    }

    fun isDayGroupVisible(): Boolean {
        return dayGroup.visibility == VISIBLE
    }

    /**
     * Only the date fields change, so the hour and minute kept in calendar survive; the picker
     * already shows this date, so only the label is refreshed.
     */
    override fun onDateSet(
        view: DatePickerDialog,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
    ) {
        Log.d(TAG, "onDateSet: ")
        calendar.set(year, monthOfYear, dayOfMonth)
        updateDayButtonText()
        mListener?.onDateChanged()
    }

    /**
     * Resyncs the picker and the label to the current time without calling onDateChanged.
     */
    fun resetToToday() {
        Log.d(TAG, "resetToToday: ")
        calendar.timeInMillis = System.currentTimeMillis()
        notifyDateChange()
    }

    fun bd(view: DatePickerDialog, selectedDate: Calendar?) {
        selectedDate?.also {
            mListener?.onDaySelected(it)
        }
    }

    /**
     * Click listeners are set again on each attach, and the label is recomputed against the
     * current day.
     */
    override fun onAttachedToWindow() {
        dayButton.setOnClickListener { v -> toggleDayGroup(v) }
        prevButton.setOnClickListener { v -> onPrevClick(v) }
        nextButton.setOnClickListener { v -> onNextClick(v) }
        updateDayButtonText()
        super.onAttachedToWindow()
    }

    interface Listener {
        fun onDateChanged()
        fun onDayGroupToggled(expand: Boolean)
        fun onDaySelected(day: Calendar)
    }

    companion object {
        private const val DATE_PICKER_TAG = "fragment_date_picker"
        private const val TAG = "DatePickerView"
    }
}
