/*
 * Shows a date picker, the selected day's meets and an empty-state row in a single RecyclerView,
 * plus an add button whose popup either starts a meet now or schedules one. Both view models are
 * scoped to the activity, and their LiveData results drive the screen: monthly meets fill the list
 * and the picker's selectable dates, and create or update results trigger a refetch. onCreateView
 * builds the branded theme context first, and onViewCreated must set up the adapters before it
 * registers observers, because the observer callbacks use the lateinit adapter fields. Clicks from
 * list items and from the add button all go through onClick, which dispatches on the view id.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.branding.OrgBranding
import app.chatmodel.AsyncResult
import app.chatmodel.AsyncResult.RequestState
import com.belrazo.mepsdk.util2.CountFormatter
import app.feed.CoreManager
import app.livechat.MEPClientDelegate
import app.resources.LayoutRes
import app.resources.MepClient
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.calendar.BinderViewHolder
import com.belrazo.mepsdk.model.ChatImpl
import com.belrazo.mepsdk.chat2.ChatWrapper
import com.belrazo.mepsdk.header.ProjectViewModel
import com.belrazo.mepsdk.helpers.setMargins
import com.belrazo.mepsdk.meetcalendar.CalendarViewAdapter
import com.belrazo.mepsdk.meetcalendar.MeetListItemHelper
import com.belrazo.mepsdk.meetcalendar.MeetListViewModel
import com.belrazo.mepsdk.meetcalendar.isSameDay
import com.belrazo.mepsdk.meetcalendar.toCalendar
import com.belrazo.mepsdk.util2.BinderUtil
import java.util.Calendar

class MeetsFragment : BaseFragment2(), View.OnClickListener {
    private lateinit var calendarAdapter: CalendarAdapter
    private lateinit var meetsAdapter: MeetsAdapter
    private lateinit var emptyAdapter: EmptyAdapter
    /**
     * The three adapters are concatenated in this order, so position 0 is always the date picker
     * row, the day's meets follow, and the empty-state row comes last.
     */
    private lateinit var concatAdapter: ConcatAdapter

    private lateinit var viewModel: MeetListViewModel
    private lateinit var projectViewModel: ProjectViewModel
    private lateinit var meetListView: RecyclerView
    private lateinit var addButton: Button

    /**
     * Stays null until onCreateView runs, so getContext falls back to the plain fragment context
     * before then.
     */
    private var themeContext: ContextThemeWrapper? = null

    private lateinit var itemHelper: MeetListItemHelper

    /**
     * Returning the themed wrapper here means requireContext and the inner adapters'
     * LayoutInflater.from(context) calls all inflate with the organization theme.
     */
    override fun getContext(): Context? {
        return themeContext ?: super.getContext()
    }

    private fun isMeetListEmpty(): Boolean {
        return meetsAdapter.itemCount == 0
    }

    private fun setupRecyclerView() {
        meetListView.layoutManager = LinearLayoutManager(requireContext())
        calendarAdapter = CalendarAdapter()
        meetsAdapter = MeetsAdapter(requireContext(), this)
        emptyAdapter = EmptyAdapter()

        concatAdapter = ConcatAdapter(calendarAdapter, meetsAdapter, emptyAdapter)
        meetListView.adapter = concatAdapter
    }

    /**
     * If the picker row has not been bound yet, currentHolder is null and the broadcast has no
     * effect.
     */
    private val resetTodayReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            calendarAdapter.currentHolder?.resetDatePicker()
        }
    }

    /**
     * The button is visible only when billing is restricted and the board does not need review;
     * for example, if isBillingRestricted is false, the button is GONE whatever the board state.
     * When visible, isMeetEnabled decides whether it is clickable.
     */
    private fun updateAddButtonVisibility() {
        val isActive = !BinderUtil.needsReview(projectViewModel.board)
        Log.d(TAG, "updateAddBtnVisibility: isActive=$isActive")
        if (viewModel.isBillingRestricted() && isActive) {
            addButton.visibility = View.VISIBLE
            addButton.isEnabled = viewModel.isMeetEnabled()
        } else {
            addButton.visibility = View.GONE
        }
    }

    private fun showMeetList(meets: List<UserBinder>) {
        // Falls back to the current time when the picker row is not bound, so the list then shows
        // today's meets.
        val selectedDate = calendarAdapter.currentHolder?.selectedTimeMillis ?: System.currentTimeMillis()
        val meetsOfDay = meets.filter {
            it.isSameDay(selectedDate)
        }

        Log.d(TAG, "showMeetList: meetsOfDay=$meetsOfDay")
        // meetsAdapter.meets holds only the restartable subset of the day's meets, and the reply
        // observer later checks it to set the restart flag.
        meetsAdapter.meets.clear()

        meetsAdapter.meets.addAll(meetsOfDay.filter {
            // The group always includes the meet itself. For example, if two of three meets that
            // day share session key K, each of those two is checked against a two-element list.
            val sessionKeyList = meetsOfDay.filter { meet -> it.meetSessionKey == meet.meetSessionKey }
            BinderUtil.canRestartMeet(it, sessionKeyList)
        })
        if (meetsOfDay.isNotEmpty()) {
            // The displayed list is every meet of the day in comparator order, not just the
            // restartable subset; submitting null clears the list.
            meetsAdapter.differ.submitList(meetsOfDay.sortedWith(MeetsAdapter.comparator))
        } else {
            meetsAdapter.differ.submitList(null)
        }
        emptyAdapter.setEmptyVisible(isMeetListEmpty())
    }

    /**
     * The result of fetchReply arrives through the getReplyFlow observer, which navigates to the
     * meet.
     */
    private fun showMeetDetails(meet: UserBinder?) {
        if (meet == null) {
            return
        }
        Log.d(TAG, "showMeetDetails: ")
        viewModel.fetchReply(meet)
    }

    /**
     * Item id 1 means meet now and id 0 means schedule. Each item is added only when the binder
     * manager permits it, so the popup can be empty.
     */
    private fun showCallOptionMenu(view: View) {
        val popupMenu = PopupMenu(requireContext(), view)
        val popMenu = popupMenu.menu
        val aclManager = CoreManager.getInstance().getBinderManager()
        if (aclManager.canPublish()) {
            popMenu.add(Menu.FLAG_APPEND_TO_GROUP, 1, 0, StringRes.meet_now)
        }
        if (aclManager.canRecordMeet()) {
            popMenu.add(Menu.FLAG_APPEND_TO_GROUP, 0, 0, StringRes.schedule_meet)
        }
        popupMenu.setOnMenuItemClickListener { item: MenuItem? ->
            when (item!!.itemId) {
                // A host-supplied listener, if one is set, receives the current binder wrapped as
                // a chat and the fragment does nothing more; otherwise the fragment starts the
                // call itself.
                1 -> {
                    // This cast throws if the client delegate is not MEPClientDelegate.
                    val delegate = MepClient.getClientDelegate() as MEPClientDelegate
                    val userAddedCallback = delegate.userBinderListener
                    if (userAddedCallback != null) {
                        Log.i(TAG, "showCallOptionMenu: didTapMeetNow")
                        // A missing binder is replaced by an empty UserBinder so the wrapper
                        // always has a chat to wrap.
                        val meet = ChatWrapper(ChatImpl(projectViewModel.binder ?: UserBinder()))
                        userAddedCallback.onUserAdded(meet, null)
                        return@setOnMenuItemClickListener false
                    }
                    // Meet-now configuration is done before the audio call starts, and only when
                    // the profile settings report it is missing.
                    if (!MyProfileInteractorImpl.getInstance().settings.isMeetNowConfigured()) {
                        CoreManager.getInstance().getBinderManager().configureMeetNow()
                    }
                    projectViewModel.startAudioCall(false)
                }
                0 -> {
                    val delegate = MepClient.getClientDelegate() as MEPClientDelegate
                    val callback = delegate.chatSelectedListener
                    if (callback != null) {
                        Log.i(TAG, "showCallOptionMenu: didTapScheduleMeet")
                        val meet = ChatWrapper(ChatImpl(projectViewModel.binder ?: UserBinder()))

                        callback.onClick(null, meet)
                        return@setOnMenuItemClickListener false
                    }
                    // Runs only when no chatSelectedListener is set on the delegate.
                    projectViewModel.preScheduleMeet()
                }
            }
            return@setOnMenuItemClickListener true
        }
        popupMenu.show()
    }

    /**
     * The action buttons carry a BinderTag in their tag, and the item container carries a
     * UserBinder; a tag of the wrong type becomes null through as?.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            Log.w(TAG, "onClick: ")
            return
        }
        val id = v.id
        if (id == ViewIds.btn_join || id == ViewIds.btn_start || id == ViewIds.btn_more) {
            itemHelper.performAction(v.tag as? BinderViewHolder.BinderTag)
        } else if (id == ViewIds.meet_item_container) {
            showMeetDetails(v.tag as? UserBinder)
        } else if (id == ViewIds.meet_list_title) {
            // Clicks on this view are ignored.
        } else if (id == ViewIds.btn_add_meet) {
            showCallOptionMenu(v)
        } else {
            Log.w(TAG, "onClick: ")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The wrapper applies the branding theme on top of the base context, and the cloned
        // inflater makes the whole layout inflate with that theme.
        themeContext = ContextThemeWrapper(
            super.getContext(),
            OrgBranding.getInstance().getThemeRes(super.getContext())
        )
        val themedInflater = inflater.cloneInContext(themeContext)
        rootView = themedInflater.inflate(LayoutRes.fragment_meets, container, false)
        return rootView
    }

    override fun onDestroyView() {
        // Matches the registration in onViewCreated, so the receiver lives only as long as the
        // view.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(resetTodayReceiver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The view model outlives this fragment because it is scoped to the activity. Resetting
        // the reply flow to IDLE keeps a later fragment's observer from receiving the old
        // COMPLETED value and navigating again.
        viewModel.getReplyFlow().value = AsyncResult(AsyncResult.RequestState.IDLE)
        super.onDestroy()
    }

    override fun onResume() {
        // After a meet has been started, the month list is refetched once when the fragment
        // resumes, and the flag is cleared so later resumes skip the refetch.
        if (viewModel.isMeetStarted()) {
            viewModel.refreshMonthlyMeetList()
            viewModel.setMeetStarted(false)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both view models come from the activity's store, so other fragments in the same activity
        // share their state.
        projectViewModel = ViewModelProvider(requireActivity()).get(ProjectViewModel::class.java)
        viewModel = ViewModelProvider(requireActivity()).get(MeetListViewModel::class.java)
        itemHelper = MeetListItemHelper(
            requireContext(),
            viewModel,
        )
        // Paired with the unregister in onDestroyView; the broadcast resets the date picker to today.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(resetTodayReceiver, IntentFilter(ACTION_RESET_TODAY))

        meetListView = view.findViewById(ViewIds.meet_list)
        // This must run before the observers below are registered, because their callbacks use
        // calendarAdapter, meetsAdapter and emptyAdapter.
        setupRecyclerView()
        addButton = view.findViewById(ViewIds.btn_add_meet)
        addButton.text = getString(StringRes.add_x, getString(StringRes.meet))
        addButton.setOnClickListener(this)
        updateAddButtonVisibility()
        // Highlighted meets only update the picker's selectable dates; they do not change the
        // list.
        viewModel.getHighlightedMeets().observe(viewLifecycleOwner, Observer { res ->
            when (res.state) {
                RequestState.REQUESTING -> {
                    showProgress()
                }
                RequestState.COMPLETED -> {
                    hideProgress()
                    calendarAdapter.currentHolder?.setMeets(res.data ?: emptyList())
                }
                RequestState.FAILED -> {
                    hideProgress()
                }
                else -> {}
            }
        })
        // One result feeds both the day list and the picker's selectable dates.
        viewModel.getMonthlyMeets().observe(viewLifecycleOwner, Observer { res ->
            when (res.state) {
                RequestState.REQUESTING -> {
                    showProgress()
                }
                RequestState.COMPLETED -> {
                    hideProgress()
                    val meets = res.data ?: emptyList()
                    Log.d(TAG, "meetListObserver: all meets=$meets")
                    showMeetList(meets)
                    calendarAdapter.currentHolder?.setMeets(meets)
                }
                RequestState.FAILED -> {
                    hideProgress()
                }
                else -> {}
            }
        })
        // After a create, the month list is refetched, and highlights are refreshed for the
        // selected month, or for the current month if none is selected.
        viewModel.getCreatedMeets().observe(viewLifecycleOwner, Observer { res ->
            if (res.state == RequestState.COMPLETED) {
                viewModel.refreshMonthlyMeetList()
                val calendar = viewModel.getSelectedMonth() ?: Calendar.getInstance()
                viewModel.refreshMonthlyHighlightedMeets(calendar)
            }
        })
        viewModel.getUpdatedMeets().observe(viewLifecycleOwner, Observer { res ->
            if (res.state == RequestState.COMPLETED) {
                viewModel.refreshMonthlyMeetList()

                val calendar = viewModel.getSelectedMonth() ?: Calendar.getInstance()
                viewModel.refreshMonthlyHighlightedMeets(calendar)
            }
        })
        // A changed meet triggers only a refetch of the month list, without refreshing highlights.
        viewModel.getChangedMeets().observe(viewLifecycleOwner, Observer { res ->
            if (res.state == RequestState.COMPLETED) {
                viewModel.refreshMonthlyMeetList()
            }
        })
        viewModel.getReplyFlow().observe(viewLifecycleOwner, Observer { res ->
            when (res.state) {
                RequestState.REQUESTING -> {
                    showProgress()
                }
                RequestState.COMPLETED -> {
                    hideProgress()
                    val meet = res.data!!.baseObject
                    // The restart flag is true when the fetched meet equals one of the restartable
                    // meets kept by showMeetList.
                    val isRestartMeet = meetsAdapter.meets.find { it == meet } != null
                    val extras = bundleOf("start_meet_is_restart_flag" to isRestartMeet)
                    Navigator.navigateToFlowWhenReady(requireActivity(), res.data, extras)
                }
                RequestState.FAILED -> {
                    hideProgress()
                }
                else -> {}
            }
        })
        // Member changes and session-end events both re-evaluate whether the add button is shown
        // and enabled.
        viewModel.getMembers().observe(viewLifecycleOwner, Observer {
            updateAddButtonVisibility()
        })
        viewModel.getSessionEnded().observe(viewLifecycleOwner, Observer {
            updateAddButtonVisibility()
        })
        viewModel.meetActionsPresenter?.attachView(CalendarViewAdapter(requireContext()))
        // Initial load; its result reaches the screen through the getMonthlyMeets observer.
        viewModel.refreshMonthlyMeetList()
    }

    /**
     * Always exactly one row. currentHolder keeps the most recently bound holder, so the fragment
     * can reach the picker, and it stays null until the first bind.
     */
    inner class CalendarAdapter : RecyclerView.Adapter<CalendarAdapter.DatePickerHolder>() {
        var currentHolder: DatePickerHolder? = null
        override fun onBindViewHolder(holder: DatePickerHolder, position: Int) {
            currentHolder = holder
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DatePickerHolder {
            return LayoutInflater.from(context).inflate(LayoutRes.item_meet_date_picker, parent, false)
                .let(::DatePickerHolder)
        }

        override fun getItemCount(): Int {
            return 1
        }

        inner class DatePickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val datePicker = itemView.findViewById<DatePickerView>(ViewIds.date_picker)!!

            init {
                datePicker.attachToFragmentManager(this@MeetsFragment.childFragmentManager)
                datePicker.mListener = object : DatePickerView.Listener {
                    // A month change stores the picker's calendar as the selected month and then
                    // refetches that month's meets.
                    override fun onDateChanged() {
                        viewModel.setSelectedMonth(datePicker.calendar)
                        viewModel.refreshMonthlyMeetList()
                    }

                    override fun onDaySelected(firstDayOfMonth: Calendar) {
                        // The chosen day is stored and passed on to refresh the highlighted meets.
                        viewModel.setSelectedDate(firstDayOfMonth)
                        viewModel.refreshMonthlyHighlightedMeets(firstDayOfMonth)
                    }

                    override fun onDayGroupToggled(expanded: Boolean) {
                        // The empty row is rebound so that bindIcon recomputes the icon margin
                        // from the new expanded state.
                        emptyAdapter.notifyItemChanged(0)
                    }
                }
            }

            val selectedTimeMillis: Long
                get() = datePicker.calendar.timeInMillis

            /**
             * Builds one Calendar per distinct day from the meets' times. For example, meets at
             * 09:00 and 14:00 on the same day produce a single entry, using the first meet's time.
             */
            fun setMeets(meets: List<UserBinder>) {
                val dates = ArrayList<Calendar>()
                for (meet in meets) {
                    val calendar = meet.toCalendar()
                    // Keep one entry per day.
                    if (dates.find { CountFormatter.isSameDay(calendar.timeInMillis, it.timeInMillis) } == null) {
                        dates.add(calendar)
                    }
                }
                datePicker.setSelectableDates(dates)
            }

            val isExpanded: Boolean
                get() = datePicker.isDayGroupVisible()

            fun resetDatePicker() {
                datePicker.resetToToday()
            }
        }
    }

    /**
     * Holds either zero rows or one row, switched by setEmptyVisible.
     */
    inner class EmptyAdapter : RecyclerView.Adapter<EmptyAdapter.EmptyHolder>() {
        private var itemCount = 0
        override fun getItemCount(): Int {
            return itemCount
        }

        override fun onBindViewHolder(holder: EmptyHolder, position: Int) {
            holder.bindIcon()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyHolder {
            return LayoutInflater.from(context).inflate(LayoutRes.item_meet_list_empty, parent, false)
                .let(::EmptyHolder)
        }

        fun setEmptyVisible(visible: Boolean) {
            itemCount = if (visible) 1 else 0
            // A full refresh is used because the count itself switches between 0 and 1.
            notifyDataSetChanged()
        }

        inner class EmptyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(ViewIds.empty_icon)!!

            fun bindIcon() {
                // The top margin is 44dp while the picker's day group is expanded and 116dp
                // otherwise, or when the picker is not yet bound.
                if (calendarAdapter.currentHolder?.isExpanded == true) {
                    icon.setMargins(top = UiUtils.dpToPx(requireContext(), 44f))
                } else {
                    icon.setMargins(top = UiUtils.dpToPx(requireContext(), 116f))
                }
            }
        }
    }

    companion object {
        private const val TAG = "MeetsFragment"
        /**
         * The reset broadcast must be sent through LocalBroadcastManager with this exact action
         * string to reach resetTodayReceiver.
         */
        private const val ACTION_RESET_TODAY = "action_reset_today"
    }
}
