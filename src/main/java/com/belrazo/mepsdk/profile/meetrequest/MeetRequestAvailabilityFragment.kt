/*
 * Edits a meeting-request availability setup kept in an activity-scoped view model: weekly hours,
 * special days, time zone, buffer duration and linked calendar accounts. The screen reads and
 * writes that shared model directly. Editing screens are swapped into the same container on the
 * back stack, and they work on the same model, so changes show up here when the user comes back.
 * LiveData observers refresh the lists and the save button when the model changes. Saving is
 * driven through saveState: COMMITTING shows a progress view, COMMITTED finishes the host
 * activity, and FAILED rebuilds the menu so the button comes back.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.chatmodel.AsyncResult
import dialog.AlertDialogBuilder
import app.oauth.OAuthViewModel
import app.resources.LayoutRes
import app.resources.MenuRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.availability.MeetRequestAvailabilityViewModel
import com.belrazo.mepsdk.availability.RoutingSpecialDay
import com.belrazo.mepsdk.availability.TimeSlot
import com.belrazo.mepsdk.availability.formatTimeString
import com.belrazo.mepsdk.calendar.TimeZoneActivity
import com.belrazo.mepsdk.calendar2.GoogleCalendarClient
import com.belrazo.mepsdk.calendar2.OutlookCalendarClient
import com.belrazo.mepsdk.schedule.TimeZoneItem
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log

class MeetRequestAvailabilityFragment : BaseFragment2() {
    /**
     * Taken from the activity's ViewModelProvider, so the same instance is shared with the
     * fragments this screen opens. It is set in onCreate, before the menu or any view code reads
     * it.
     */
    private lateinit var viewModel: MeetRequestAvailabilityViewModel

    private lateinit var mWeekRecyclerView: RecyclerView
    private lateinit var mMyWeekAdapter: WeekAdapter

    private lateinit var mSpecialHoursRecyclerView: RecyclerView
    private lateinit var mMySpecialHoursAdapter: SpecialHoursAdapter

    private lateinit var mTimezoneTv: TextView

    private lateinit var mBufferTimeSwitch: MaterialSwitch
    private lateinit var mDurationTv: TextView
    private lateinit var mDurationGroup: Group
    /**
     * Remembers the last duration used before the buffer switch was turned off, so turning it back
     * on restores that value. If the switch starts off, 15 is used the first time it is turned on.
     */
    private var defaultDuration: Long = 15

    private lateinit var calendarLayout: ViewGroup
    private var googleCalendarView: View? = null
    private var outlookCalendarView: View? = null

    /**
     * Null until onCreateOptionsMenu runs, so setSaveButtonEnabled does nothing before then.
     */
    private var saveMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[MeetRequestAvailabilityViewModel::class.java]
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first means that rebuilding the menu after invalidateOptionsMenu does not stack
        // a second copy of the items.
        menu.clear()
        inflater.inflate(MenuRes.meet_request_availability, menu)
        // The item gets a custom text action view, so taps go straight to onSaveClick instead of
        // onOptionsItemSelected. Enabling or disabling that view is what gates saving.
        saveMenuItem = menu.findItem(ViewIds.menu_save)?.apply {
            val actionView = ActionTextView(requireContext()).apply {
                text = getString(StringRes.Save)
                setOnClickListener(::onSaveClick)
            }
            setActionView(actionView)
        }
        // The menu is also rebuilt after a FAILED save, which replaces the progress view with a
        // fresh text button. Its enabled state has to be synced again here.
        updateSaveButton()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_meet_request_availability, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setHasOptionsMenu makes the host call onCreateOptionsMenu for this fragment, which
        // creates the save button.
        setHasOptionsMenu(true)
        // initData runs before slotDurationMinutes, timeZone and the lists are read below.
        viewModel.initData()

        // These observers are registered before the adapters are assigned further down. LiveData
        // delivers values only once viewLifecycleOwner is started, which comes after this method
        // returns, so the lateinit adapters are set by the time a callback runs.
        viewModel.slotCount.observe(viewLifecycleOwner) {
            onViewModelChanged()
            mMyWeekAdapter.notifyDataSetChanged()
        }

        viewModel.dayCount.observe(viewLifecycleOwner) {
            onViewModelChanged()
            mMySpecialHoursAdapter.notifyDataSetChanged()
        }

        mWeekRecyclerView = view.findViewById(ViewIds.recyclerview_week)
        mWeekRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        mMyWeekAdapter = WeekAdapter()
        mWeekRecyclerView.adapter = mMyWeekAdapter

        view.findViewById<View>(ViewIds.edit_week).setOnClickListener(::onAddSpecialHoursClick)

        view.findViewById<View>(ViewIds.add_calendar).setOnClickListener(::onAddCalendarClick)

        view.findViewById<View>(ViewIds.layout_timezone).setOnClickListener(::onTimeZoneClick)
        mTimezoneTv = view.findViewById(ViewIds.tv_timezone)
        updateTimezoneText()

        mSpecialHoursRecyclerView = view.findViewById(ViewIds.recyclerview_special_hours)
        mSpecialHoursRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        mMySpecialHoursAdapter = SpecialHoursAdapter()
        mSpecialHoursRecyclerView.adapter = mMySpecialHoursAdapter

        // special hours
        view.findViewById<View>(ViewIds.add_special_hours).setOnClickListener(::onAddSpecialDayClick)

        mBufferTimeSwitch = view.findViewById(ViewIds.switch_buffer_time)
        mDurationTv = view.findViewById(ViewIds.tv_duration)
        mDurationGroup = view.findViewById(ViewIds.mr_duration_group)

        // The switch and the duration group are set from the stored duration before the listener
        // is attached. Otherwise setting isChecked would call onBufferSwitchChanged and rewrite
        // the duration. A stored 0 means the buffer is off.
        val duration = viewModel.slotDurationMinutes
        mBufferTimeSwitch.isChecked = duration > 0
        mDurationGroup.visibility = if (mBufferTimeSwitch.isChecked) View.VISIBLE else View.GONE
        mBufferTimeSwitch.setOnCheckedChangeListener(::onBufferSwitchChanged)

        mDurationTv.setOnClickListener(::onDurationClick)
        updateDurationText()

        // States other than the three handled ones are ignored. On FAILED, the menu rebuild puts
        // the text button back in place of the progress view.
        viewModel.saveState.observe(viewLifecycleOwner) {
            when (it) {
                ActionCommitState.COMMITTING -> {
                    saveMenuItem?.setActionView(LayoutRes.menu_progress)
                }

                ActionCommitState.COMMITTED -> {
                    requireActivity().finish()
                }

                ActionCommitState.FAILED -> {
                    activity?.invalidateOptionsMenu()
                }

                else -> {}
            }
        }

        calendarLayout = view.findViewById(ViewIds.calendar_layout)
        // Only a COMMITTED-style COMPLETED result rechecks which calendars are linked and updates
        // both account rows. Any other state is only logged.
        viewModel.loginResult.observe(viewLifecycleOwner) {
            if (it?.state == AsyncResult.RequestState.COMPLETED) {
                onGoogleAccountChanged()
                onOutlookAccountChanged()
            } else {
                Log.w(TAG, "observe: unknown state!")
            }
        }

        // Clearing a tag also re-syncs both calendar rows once it completes.
        viewModel.clearTagResult.observe(viewLifecycleOwner) {
            if (it?.state == AsyncResult.RequestState.COMPLETED) {
                onGoogleAccountChanged()
                onOutlookAccountChanged()
            }
        }
        // Initial pass that adds a row for each calendar that is already linked.
        refreshGoogleAccount()
        refreshOutlookAccount()
    }

    private fun updateSaveButton() {
        // Save is enabled only while the view model reports changes against the server copy.
        val hasChange = viewModel.isServerModified()
        setSaveButtonEnabled(hasChange)
    }

    private fun saveRequest() {
        viewModel.saveAvailability()
    }

    /**
     * Inflates the Google account row once and reuses it. The title, account name and click
     * handler are filled in only when the row is not attached, so a row that is already shown is
     * left as it is. When the account is unlinked, the row is detached but kept for later reuse.
     */
    private fun refreshGoogleAccount() {
        Log.d(TAG, "refreshGoogleAccount: ")
        if (GoogleCalendarClient.isLinked()) {
            if (googleCalendarView == null) {
                googleCalendarView = layoutInflater.inflate(LayoutRes.item_calendar_account, calendarLayout, false)
            }

            googleCalendarView?.apply {
                if (parent == null) {
                    val titleTv = findViewById<TextView>(ViewIds.tv_title)
                    val infoTv = findViewById<TextView>(ViewIds.tv_account)
                    val iconView = findViewById<ImageView>(ViewIds.iv_icon)

                    titleTv.setText(StringRes.Google_Calendar)
                    // Falls back to an empty string when no account is stored.
                    infoTv.text = viewModel.getCalendarAccount(OAuthViewModel.GOOGLE_CALENDAR)?.accountName
                        ?: ""
                    iconView.setImageResource(ResourceIdsMain.ic_google_calendar)

                    setOnClickListener { onDisconnectGoogleClick(it) }
                    calendarLayout.addView(this)
                }
            }
        } else {
            googleCalendarView?.apply {
                if (parent != null) {
                    calendarLayout.removeView(this)
                }
            }
        }
    }

    /**
     * Same flow as refreshGoogleAccount, but using the Outlook client, strings and icon.
     */
    private fun refreshOutlookAccount() {
        Log.d(TAG, "refreshOutlookAccount: ")
        if (OutlookCalendarClient.isLinked()) {
            if (outlookCalendarView == null) {
                outlookCalendarView = layoutInflater.inflate(LayoutRes.item_calendar_account, calendarLayout, false)
            }

            outlookCalendarView?.apply {
                if (parent == null) {
                    val titleTv = findViewById<TextView>(ViewIds.tv_title)
                    val infoTv = findViewById<TextView>(ViewIds.tv_account)
                    val iconView = findViewById<ImageView>(ViewIds.iv_icon)

                    titleTv.setText(StringRes.Outlook_Calendar)
                    infoTv.text = viewModel.getCalendarAccount(OAuthViewModel.OUTLOOK_CALENDAR)?.accountName
                        ?: ""
                    iconView.setImageResource(ResourceIdsMain.ic_outlook_calendar)

                    setOnClickListener { onDisconnectOutlookClick(it) }
                    calendarLayout.addView(this)
                }
            }
        } else {
            outlookCalendarView?.apply {
                if (parent != null) {
                    calendarLayout.removeView(this)
                }
            }
        }
    }

    /**
     * The dialog starts with the current minutes. The watcher keeps the input within 1..180, and
     * Done passes the text to applyDuration.
     */
    private fun showDurationDialog() {
        val layout = requireActivity().layoutInflater.inflate(LayoutRes.dialog_buffer_time, null)
        val editText = layout.findViewById<TextInputEditText>(ViewIds.text_input_edit_text)
        editText.setText(viewModel.slotDurationMinutes.toString())

        val dialog = AlertDialogBuilder(requireContext())
            .setTitle(StringRes.Buffer_Time)
            .setView(layout)
            .setPositiveButton(getString(StringRes.Done)) { _, _ ->
                applyDuration(editText)
            }.create()

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Empty input disables Done, so an empty value cannot be confirmed from the
                // dialog.
                if (s.isNullOrEmpty()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    return
                }

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true

                // keep the value between 1 and 180
                val value = s.toString().toInt()
                if (value == 0) {
                    editText.setText("1")
                    editText.setSelection(editText.text.toString().length)
                } else if (value > 180) {
                    editText.setText(180.toString())
                    editText.setSelection(editText.text.toString().length)
                }
            }
        })

        dialog.show()
    }

    private fun updateDurationText() {
        val durationText = getString(StringRes.Duration_Minutes, viewModel.slotDurationMinutes)
        mDurationTv.text = durationText
    }

    private fun updateTimezoneText() {
        viewModel.timeZone?.let {
            mTimezoneTv.text = it.formattedName
        }
    }

    /**
     * An empty or zero entry falls back to 1 minute. For example, "45" stores 45. The label and
     * save button are then refreshed to match.
     */
    private fun applyDuration(editText: TextInputEditText) {
        var duration: Long = 1
        if (!TextUtils.isEmpty(editText.text) && editText.text.toString().toLong() != 0L) {
            duration = editText.text.toString().toLong()
        }
        viewModel.slotDurationMinutes = duration
        updateDurationText()

        updateSaveButton()
    }

    /**
     * Shared hook for any list or model change; for now it only re-evaluates the save button.
     */
    private fun onViewModelChanged() {
        updateSaveButton()
    }

    private fun onSaveClick(view: View) {
        saveRequest()
    }

    /**
     * Example: with a duration of 30, turning the switch off stores 30 in defaultDuration and sets
     * the model to 0. Turning it back on restores 30.
     */
    private fun onBufferSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            defaultDuration = viewModel.slotDurationMinutes
        }

        mDurationGroup.visibility = if (isChecked) View.VISIBLE else View.GONE
        val duration = if (isChecked) defaultDuration else 0L
        viewModel.slotDurationMinutes = duration

        updateDurationText()
        updateSaveButton()
    }

    /**
     * Registered as a property initializer, so it is in place before the fragment is created, as
     * the Activity Result API requires.
     */
    private val timeZoneLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onTimeZoneResult(result)
    }

    /**
     * Only RESULT_OK is handled. The picked zone comes from the "data" extra. If the cast yields
     * null, updateTimezoneText leaves the previous label, and the save button is still
     * re-evaluated.
     */
    private fun onTimeZoneResult(result: ActivityResult) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result)
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            if (intent != null) {
                val extraData = intent.extras!!
                viewModel.timeZone = (extraData.getSerializable("data") as TimeZoneItem?)
                updateTimezoneText()
            }

            updateSaveButton()
        }
    }

    /**
     * Opens WeekScheduleFragment in the shared container on the back stack. Going back recreates
     * this view, which rebinds the week list from the model.
     */
    private fun onAddSpecialHoursClick(view: View) {
        parentFragmentManager.beginTransaction()
            .replace(ViewIds.fragment_container, WeekScheduleFragment.newInstance(), WeekScheduleFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens CalendarSyncFragment for the Google type and passes it the account currently stored in
     * the view model.
     */
    private fun onDisconnectGoogleClick(view: View) {
        parentFragmentManager.beginTransaction().replace(
            ViewIds.fragment_container, CalendarSyncFragment.newInstance(
                "calendar_type_google",
                viewModel.getCalendarAccount(OAuthViewModel.GOOGLE_CALENDAR)
            ), "DisconnectCalendarFragment"
        ).addToBackStack(null).commit()
    }

    private fun onDisconnectOutlookClick(view: View) {
        parentFragmentManager.beginTransaction().replace(
            ViewIds.fragment_container, CalendarSyncFragment.newInstance(
                "calendar_type_outlook",
                viewModel.getCalendarAccount(OAuthViewModel.OUTLOOK_CALENDAR)
            ), "DisconnectCalendarFragment"
        ).addToBackStack(null).commit()
    }

    /**
     * Opens AddCalendarFragment; linking done there is picked up through loginResult or the
     * refresh calls when this view comes back.
     */
    private fun onAddCalendarClick(view: View) {
        parentFragmentManager.beginTransaction()
            .replace(
                ViewIds.fragment_container,
                AddCalendarFragment.newInstance(),
                "AddCalendarFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * The result arrives in onTimeZoneResult through timeZoneLauncher.
     */
    private fun onTimeZoneClick(view: View) {
        val intent = Intent(activity, TimeZoneActivity::class.java)
        timeZoneLauncher.launch(intent)
    }

    /**
     * Reads viewModel.weekdays live instead of holding a copy, so every model change needs a
     * notifyDataSetChanged.
     */
    inner class WeekAdapter : RecyclerView.Adapter<WeekDayViewHolder>() {

        override fun getItemCount(): Int {
            return viewModel.weekdays.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeekDayViewHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(LayoutRes.item_week_day, parent, false)
            return WeekDayViewHolder(view)
        }

        override fun onBindViewHolder(holder: WeekDayViewHolder, position: Int) {
            val day = viewModel.weekdays[position]
            val dayOfWeek = day.dayOfWeek
            // 0 is Sunday through 6 for Saturday; any other value is labelled Sunday.
            val text = when (dayOfWeek) {
                0 -> getString(StringRes.Sunday)
                1 -> getString(StringRes.Monday)
                2 -> getString(StringRes.Tuesday)
                3 -> getString(StringRes.Wednesday)
                4 -> getString(StringRes.Thursday)
                5 -> getString(StringRes.Friday)
                6 -> getString(StringRes.Saturday)
                else -> getString(StringRes.Sunday)
            }

            holder.titleView.text = text
            // Holders are recycled, so rows from an earlier bind are cleared before new ones are
            // added.
            holder.timesLayout.removeAllViews()
            val timeSlots = day.slots
            // A closed day, or one with no slots, shows a single "Unavailable" row. A day with two
            // slots gets two rows.
            if (timeSlots.isNullOrEmpty() || day.isClose) {
                addTimeRangeView(holder.timesLayout, null)
            } else {
                for (slot in timeSlots) {
                    addTimeRangeView(holder.timesLayout, slot)
                }
            }
        }

        private fun addTimeRangeView(layout: LinearLayout, timeslot: TimeSlot?) {
            val item = LayoutInflater.from(requireContext()).inflate(LayoutRes.item_time_range, null)
            val textView = item.findViewById<TextView>(ViewIds.tv_time)
            if (null == timeslot) {
                textView.text = getString(StringRes.Unavailable)
            } else {
                // Each slot is shown as "start - end", with both ends passed through
                // formatTimeString.
                val text = String.format(
                    "%s - %s",
                    formatTimeString(timeslot.startTime),
                    formatTimeString(timeslot.endTime)
                )
                textView.text = text
            }

            layout.addView(item)
        }
    }

    inner class WeekDayViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val titleView: TextView
        val timesLayout: LinearLayout

        init {
            titleView = item.findViewById(ViewIds.tv_title)
            timesLayout = item.findViewById(ViewIds.layout_times)
        }
    }

    /**
     * Toggles the action view, not the MenuItem itself, because taps are handled by that view's
     * own listener.
     */
    private fun setSaveButtonEnabled(b: Boolean) {
        saveMenuItem?.actionView?.isEnabled = b
    }

    /**
     * Lists viewModel.specialDays directly, in the order the model holds them.
     */
    inner class SpecialHoursAdapter : RecyclerView.Adapter<SpecialDayViewHolder>() {

        override fun getItemCount(): Int {
            return viewModel.specialDays.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialDayViewHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(LayoutRes.item_special_hours, parent, false)
            return SpecialDayViewHolder(view)
        }

        override fun onBindViewHolder(holder: SpecialDayViewHolder, position: Int) {
            val specialDay = viewModel.specialDays[position]
            holder.bind(specialDay)
        }
    }

    inner class SpecialDayViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        private val titleView: TextView = item.findViewById(ViewIds.tv_title)
        private val infoView: TextView = item.findViewById(ViewIds.tv_info)
        private val closeIcon: ImageView = item.findViewById(ViewIds.iv_close)

        /**
         * A range title comes from formatDateRange. Slots are joined with joinToString's default
         * ", ", so two slots show as "start - end, start - end". A closed day, or one with no
         * slots, shows "Unavailable".
         */
        fun bind(specialDay: RoutingSpecialDay) {
            val startDate = specialDay.startDate
            val endDate = specialDay.endDate
            titleView.text = formatDateRange(startDate, endDate)

            val timeSlots = specialDay.slots
            if (timeSlots.isNullOrEmpty() || specialDay.isClose) {
                infoView.text = getString(StringRes.Unavailable)
            } else {
                val itemTexts = mutableListOf<String>()
                for (slot in timeSlots) {
                    val itemText = String.format(
                        "%s - %s",
                        formatTimeString(slot.startTime),
                        formatTimeString(slot.endTime)
                    )
                    itemTexts.add(itemText)
                }
                infoView.text = itemTexts.joinToString()
            }

            // Listeners are set again on every bind, so a recycled holder always acts on the day
            // it currently shows.
            closeIcon.setOnClickListener { onDeleteClick(specialDay, it) }
            itemView.setOnClickListener { onEditClick(specialDay, it) }
        }

        /**
         * Removes the entry from the shared list itself, then refreshes the list and the save
         * button; nothing is saved until Save is tapped.
         */
        private fun onDeleteClick(specialDay: RoutingSpecialDay, view: View) {
            viewModel.specialDays.remove(specialDay)
            mMySpecialHoursAdapter.notifyDataSetChanged()
            onViewModelChanged()
        }

        private fun onEditClick(specialDay: RoutingSpecialDay, view: View) {
            // Putting the entry into viewModel.specialDay lets AvailabilityFragment, which shares
            // the model, edit that entry.
            viewModel.specialDay = specialDay
            parentFragmentManager.beginTransaction()
                .replace(
                    ViewIds.fragment_container,
                    AvailabilityFragment.newInstance(),
                    AvailabilityFragment.TAG
                )
                .addToBackStack(null)
                .commit()
        }
    }

    private fun onAddSpecialDayClick(view: View) {
        // A null specialDay tells AvailabilityFragment that a new day is being added rather than
        // one being edited.
        viewModel.specialDay = null
        parentFragmentManager.beginTransaction()
            .replace(
                ViewIds.fragment_container,
                AvailabilityFragment.newInstance(),
                AvailabilityFragment.TAG
            )
            .addToBackStack(null)
            .commit()
    }

    private fun onGoogleAccountChanged() {
        refreshGoogleAccount()
    }

    private fun onOutlookAccountChanged() {
        refreshOutlookAccount()
    }

    private fun onDurationClick(view: View) {
        showDurationDialog()
    }

    /**
     * An empty, null or same-as-start end date gives a single date with its year. Otherwise the
     * start omits its year when both dates fall in the same year, and the end always shows it, so
     * the year appears only once.
     */
    fun formatDateRange(startDateTxt: String, endDateTxt: String?): String {
        val startDate = viewModel.dateFormat.parse(startDateTxt)

        return if (!endDateTxt.isNullOrEmpty() && startDateTxt != endDateTxt) {
            val endDate = viewModel.dateFormat.parse(endDateTxt)

            val fmtFlags =
                when {
                    DateFormatter.isSameYear(startDate.time, endDate.time) -> {
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL
                    }

                    else -> {
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL
                    }
                }

            val dateTimeStrFrom = DateUtils.formatDateTime(
                requireContext(), startDate.time, fmtFlags
            )

            val dateTimeStrTo = DateUtils.formatDateTime(
                requireContext(), endDate.time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL
            )

            String.format("%s - %s", dateTimeStrFrom, dateTimeStrTo)
        } else {
            DateUtils.formatDateTime(
                requireContext(), startDate.time,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL
            )
        }
    }

    companion object {
        private const val TAG: String = "MeetRequestAvailabilityFragment"

        /**
         * Gives the fragment an empty arguments bundle; nothing is read from it.
         */
        fun newInstance(): Fragment {
            val fragment = MeetRequestAvailabilityFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
