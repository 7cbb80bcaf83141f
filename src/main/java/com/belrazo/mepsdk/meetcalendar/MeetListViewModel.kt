/*
 * Queries a board's meets for today, for a selected month or for any given month, and publishes
 * each outcome through LiveData as AsyncResult states. Construction creates the meet interactor,
 * registers this object as its batch listener and sets up the invitee presenter. init(binder) must
 * be called next: it sets binderId, which every time-window query sends and the batch-update
 * filter compares against, and it opens a session interactor that feeds members and sessionEnded.
 * A Timer repeats the monthly, badge and today queries on the main thread until stopTimer.
 * onCleared releases the interactors, the presenter and the EventBus registration.
 */
package com.belrazo.mepsdk.meetcalendar

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.chatmodel.AsyncResult
import app.feed.CoreManager
import app.feed.model.ActionResult
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.UserMeetsInteractor
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl
import com.belrazo.mepsdk.schedule.InviteePresenter
import com.belrazo.mepsdk.schedule.CalendarPresenterImpl
import com.belrazo.binder.model.interactor.BinderInteractor4
import com.belrazo.mepsdk.util2.BinderUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Implements BinderBatchListener, so batch updates from meetInteractor arrive through onLoaded2,
 * onChanged2 and onDeleted.
 */
class MeetListViewModel : ViewModel(), BinderInteractor4.BinderBatchListener {
    /**
     * Created in init(binder) and released in onCleared; its listener fills members and
     * sessionEnded.
     */
    private var sessionInteractor: BinderInteractor? = null
    /**
     * Non-null only between startTimer and stopTimer; the null check in startTimer keeps it to one
     * timer.
     */
    private var timer: Timer? = null
    /**
     * Copied from binder.objectId; sent with each time query and matched against
     * meetOriginalBoardId in containsBinderMeet.
     */
    private var binderId: String? = null

    private var lastSyncTime: Long = 0

    private var binder: BinderEntity? = null

    /**
     * Set true by setMeetStarted or by event codes 146 and 147; only setMeetStarted and onCleared
     * can set it back to false.
     */
    private var meetStarted: Boolean = false;
    /**
     * When null, refreshMonthlyMeetList falls back to the current month.
     */
    private var selectedMonth: Calendar? = null;
    private var selectedDate: Calendar? = null;
    /**
     * Keeps repeated init calls from registering with EventBus a second time.
     */
    private var subscribed: Boolean = false;

    /**
     * Bound to the main looper, so the timer task can move its refresh calls off the Timer thread.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * createdMeets, updatedMeets and changedMeets are filled only by the batch listener callbacks,
     * not by the time-window queries.
     */
    private val createdMeets: MutableLiveData<AsyncResult<List<UserBinder>>> = MutableLiveData()
    private val updatedMeets: MutableLiveData<AsyncResult<List<UserBinder>>> = MutableLiveData()
    private val changedMeets: MutableLiveData<AsyncResult<List<UserBinder>>> = MutableLiveData()
    /**
     * todayMeets, monthlyMeets and highlightedMeets are filled by refreshTodaysMeetList,
     * refreshMonthlyMeetList and refreshMonthlyHighlightedMeets.
     */
    private val todayMeets: MutableLiveData<AsyncResult<List<UserBinder>>> =
        MutableLiveData()
    private val monthlyMeets: MutableLiveData<AsyncResult<List<UserBinder>>> =
        MutableLiveData()
    private val highlightedMeets: MutableLiveData<AsyncResult<List<UserBinder>>> =
        MutableLiveData()

    /**
     * Holds the filtered count from refreshMeetBadgeCount, or 0 after a query error.
     */
    private val meetBadgeCount: MutableLiveData<Int> = MutableLiveData()
    private val replyFlow = MutableLiveData<AsyncResult<BoardItem>>()
    private val members: MutableLiveData<List<BoardUser>> = MutableLiveData()
    private val sessionEnded: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Assigned in the init block and set to null in onCleared, so any later refresh call does
     * nothing through the safe calls.
     */
    private var meetInteractor: UserMeetsInteractor? = null
    private var meetActions: InviteePresenter? = null

    /**
     * Returns the last second of the calendar's month. The day is
     * set to the month's actual maximum, then the time to 23:59:59.000. For example, any day in a
     * 30-day month gives day 30 at 23:59:59.000. The clone leaves the caller's calendar untouched.
     */
    private fun getEndOfMonthMillis(calendar: Calendar): Long {
        val endCal = calendar.clone() as Calendar
        endCal.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        endCal.set(Calendar.HOUR_OF_DAY, 23)
        endCal.set(Calendar.MINUTE, 59)
        endCal.set(Calendar.SECOND, 59)
        endCal.clear(Calendar.MILLISECOND)
        return endCal.getTimeInMillis()
    }

    /**
     * Returns the first instant of the calendar's month: day 1 (the actual minimum) at
     * 00:00:00.000. Paired with getEndOfMonthMillis, this gives a whole-month query window.
     */
    private fun getStartOfMonthMillis(calendar: Calendar): Long {
        val beginCal = calendar.clone() as Calendar
        beginCal.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
        beginCal.set(Calendar.HOUR_OF_DAY, 0)
        beginCal.clear(Calendar.MINUTE)
        beginCal.clear(Calendar.SECOND)
        beginCal.clear(Calendar.MILLISECOND)
        return beginCal.timeInMillis
    }

    /**
     * Returns true as soon as one meet's meetOriginalBoardId equals binderId, and false for a null
     * or empty list. Kotlin == treats two nulls as equal, so a null binderId matches meets with no
     * original board id.
     */
    private fun containsBinderMeet(binders: List<UserBinder>?): Boolean {
        if (binders != null) {
            for (binder in binders) {
                if (binder.meetOriginalBoardId == binderId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * These getters return the MutableLiveData itself, not a read-only view.
     */
    fun getChangedMeets(): MutableLiveData<AsyncResult<List<UserBinder>>> {
        return changedMeets;
    }

    fun getCreatedMeets(): MutableLiveData<AsyncResult<List<UserBinder>>> {
        return createdMeets;
    }

    fun getUpdatedMeets(): MutableLiveData<AsyncResult<List<UserBinder>>> {
        return updatedMeets;
    }

    fun getHighlightedMeets(): MutableLiveData<AsyncResult<List<UserBinder>>> {
        return highlightedMeets;
    }

    fun getMeetBadgeCount(): MutableLiveData<Int> {
        return meetBadgeCount;
    }


    fun getTodayMeets(): MutableLiveData<AsyncResult<List<UserBinder>>> {
        return todayMeets;
    }

    fun getMonthlyMeets(): MutableLiveData<AsyncResult<List<UserBinder>>> {
        return monthlyMeets;
    }

    fun getReplyFlow(): MutableLiveData<AsyncResult<BoardItem>> {
        return replyFlow
    }

    fun getMembers(): MutableLiveData<List<BoardUser>> {
        return this.members
    }

    fun getSelectedDate() : Calendar ?{
        return this.selectedDate;
    }

    fun getSelectedMonth() : Calendar ?{
        return this.selectedMonth;
    }
    fun setSelectedMonth(month: Calendar?){
        this.selectedMonth = month;
    }

    fun setSelectedDate(date: Calendar?) {
        this.selectedDate = date;
    }

    fun isMeetStarted(): Boolean {
        return this.meetStarted
    }
    fun setMeetStarted(started: Boolean){
        this.meetStarted = started;
    }

    /**
     * True when the binder manager reports that either publishing or meet creation is allowed.
     */
    fun isBillingRestricted() : Boolean{
        val aclManager = CoreManager.getInstance().binderManager
        return aclManager.canPublish() || aclManager.canCreateMeet()
    }

    /**
     * False when binder, its sessions or the session list is null or empty.
     */
    fun hasBinderMeets() : Boolean {
        return binder?.sessions?.isNullOrEmpty()?.not() ?: false
    }
    /**
     * Returns BinderUtil.isOverChannelLimit for the binder, or false before init supplies one.
     */
    fun isMeetEnabled() : Boolean {
        return binder?.let {
            BinderUtil.isOverChannelLimit(it)
        } ?: false
    }

    /**
     * Queries today's meets and publishes how many are either not ended or restartable, leaving
     * out those whose rsvpStatus is 20.
     */
    fun refreshMeetBadgeCount() {
        Log.d(TAG, "refreshMeetBadgeCount: ")
        viewModelScope.launch {
            // Builds a one-day window: a current time of 14:35:10.250 gives 00:00:00.000 and
            // 23:59:59.000 on the same date.
            val currentDate = Calendar.getInstance()
            val beginCal = currentDate.clone() as Calendar
            beginCal[Calendar.HOUR_OF_DAY] = 0
            beginCal.clear(Calendar.MINUTE)
            beginCal.clear(Calendar.SECOND)
            beginCal.clear(Calendar.MILLISECOND)
            val endCal = currentDate.clone() as Calendar
            endCal[Calendar.HOUR_OF_DAY] = 23
            endCal.set(Calendar.MINUTE, 59)
            endCal.set(Calendar.SECOND, 59)
            endCal.clear(Calendar.MILLISECOND)
            meetInteractor?.queryBindersByTime(
                beginCal.timeInMillis,
                endCal.timeInMillis,
                binderId,
                object : Callback<Collection<UserBinder>> {
                    override fun onSuccess(accounts: Collection<UserBinder>?) {
                        // For each meet, relatedBinders holds every result with the same
                        // meetSessionKey, the meet itself included. That group goes to
                        // canRestartMeet, and the cost grows with the square of the result count.
                        val pinned = accounts?.let {
                            it.filter { binder ->
                                val relatedBinders =
                                    it.filter { relatedBinder -> binder.meetSessionKey == relatedBinder.meetSessionKey }
                                BinderUtil.canRestartMeet(
                                    binder,
                                    relatedBinders
                                )
                            }
                        } ?: emptyList()

                        // counts meets that are not ended or can be restarted, excluding RSVP status 20
                        val count = accounts?.filter {
                            (BinderUtil.isNotEnded(it) || pinned.contains(it)) &&
                                    it.rsvpStatus != 20
                        }?.size
                            ?: 0
                        // Example: three results, one ended and not restartable, one open with
                        // rsvpStatus 20, one open with another status, give a count of 1.
                        meetBadgeCount.value = count
                    }

                    override fun onError3(errorCode: Int, msg: String?) {
                        meetBadgeCount.value = 0
                    }
                }
            )
        }
    }

    /**
     * Sets REQUESTING synchronously, so observers see a loading state before the query for the
     * whole selected month runs.
     */
    fun refreshMonthlyMeetList() {
        Log.d(TAG, "refreshMonthlyMeetList: ")
        monthlyMeets.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        viewModelScope.launch {
            // This local copy shadows the field, so a null selection queries the current month
            // without storing it.
            val selectedMonth = selectedMonth ?: Calendar.getInstance()
            meetInteractor?.queryBindersByTime(
                getStartOfMonthMillis(selectedMonth),
                getEndOfMonthMillis(selectedMonth), binderId,
                object : Callback<Collection<UserBinder>> {
                    override fun onSuccess(accounts: Collection<UserBinder>?) {
                        // A null collection still completes, with null data.
                        monthlyMeets.value =
                            AsyncResult(accounts?.toList(), AsyncResult.RequestState.COMPLETED)

                    }

                    override fun onError3(errorCode: Int, msg: String?) {
                        monthlyMeets.value = AsyncResult(AsyncResult.RequestState.FAILED)
                    }

                }
            )
        }
    }

    /**
     * Queries the current day's window into todayMeets.
     */
    fun refreshTodaysMeetList() {
        Log.d(TAG, "refreshTodaysMeetList: ")
        // With no binderId, it returns before any state is posted, so todayMeets keeps its
        // previous value.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "refreshTodaysMeetList: no original binderId, ignore it!")
            return
        }
        viewModelScope.launch {
            val currentDate = Calendar.getInstance()
            val beginCal = currentDate.clone() as Calendar
            beginCal[Calendar.HOUR_OF_DAY] = 0
            beginCal.clear(Calendar.MINUTE)
            beginCal.clear(Calendar.SECOND)
            beginCal.clear(Calendar.MILLISECOND)
            val endCal = currentDate.clone() as Calendar
            endCal[Calendar.HOUR_OF_DAY] = 23
            endCal.set(Calendar.MINUTE, 59)
            endCal.set(Calendar.SECOND, 59)
            endCal.clear(Calendar.MILLISECOND)
            meetInteractor?.queryBindersByTime(
                beginCal.timeInMillis,
                endCal.timeInMillis, binderId,
                object : Callback<Collection<UserBinder>> {
                    override fun onSuccess(accounts: Collection<UserBinder>?) {
                        todayMeets.value =
                            AsyncResult(accounts?.toList(), AsyncResult.RequestState.COMPLETED)

                    }

                    override fun onError3(errorCode: Int, msg: String?) {
                        todayMeets.value = AsyncResult(AsyncResult.RequestState.FAILED)
                    }

                }
            )
        }
    }

    /**
     * Starts the periodic refresh only when no timer exists; calling it again while running has no
     * effect.
     */
    fun startTimer() {
        Log.d(TAG, "startTimer: ")
        if (timer == null) {
            Log.d(TAG, "startTimer: create timer")
            timer = Timer()
            // A delay of 0 runs the first refresh at once; the period is 300000 ms, five minutes.
            // At a fixed rate, late runs are followed by quick catch-up runs.
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // TimerTask.run executes on the Timer's own thread, while the refresh methods
                    // set LiveData values, which LiveData accepts only on the main thread.
                    mainHandler.post {
                        refreshMonthlyMeetList()
                        refreshMeetBadgeCount()
                        refreshTodaysMeetList()
                    }
                }

            }, 0, 300000L)
        }
    }

    /**
     * Setting the field to null matters: a cancelled Timer cannot schedule again, so startTimer
     * must be free to create a new one.
     */
    fun stopTimer() {
        Log.d(TAG, "stopTimer: ")
        timer?.let {
            it.cancel()
            it.purge()
        }
        timer = null
    }

    fun getSessionEnded(): MutableLiveData<Boolean> {
        return sessionEnded
    }


    /**
     * Releases the meet interactor, the session listeners and the presenter, then drops the
     * EventBus subscription and resets both flags.
     */
    override fun onCleared() {
        meetInteractor?.cleanup()
        meetInteractor = null

        sessionInteractor?.clearListeners()
        sessionInteractor = null


        meetActions?.cleanup()
        EventBus.getDefault().unregister(this)
        subscribed = false;
        meetStarted = false;
        super.onCleared()
    }

    /**
     * Binds this model to one board and loads its account. It must run before the today query,
     * reply fetching or member updates can do anything.
     */
    fun init(binder: BinderEntity?) {
        Log.d(TAG, "init: ")
        this.binder = binder
        binderId = binder?.objectId
        lastSyncTime = binder?.createdTime ?: 0

        // The session interactor wraps a new BinderEntity built from the id alone, not the entity
        // passed in.
        sessionInteractor = BinderInteractor2(BinderEntity(binderId))
        sessionInteractor?.addBinderListener(object : BinderInteractor.BinderListenerAdapter() {
            override fun onRefresh() {
                Log.d(TAG, "onBinderSessionsUpdated: ")
            }

            override fun onBinderOpened() {
                getSessionEnded().value = true
            }

            // Any change in offline state reloads pending items.
            override fun onOfflineChanged(offline: Boolean) {
                sessionInteractor?.loadPendingItems(null)
            }

            // Loaded, updated and deleted callbacks all replace members with the list they
            // receive.
            override fun onItemsLoaded(members: List<BoardUser>) {
                getMembers().value = members
            }

            override fun onItemsUpdated(members: List<BoardUser>) {
                getMembers().value = members
            }

            override fun onItemsDeleted(members: List<BoardUser>) {
                getMembers().value = members
            }


        })
        // The !! throws NullPointerException when binder or its objectId is null, after the
        // listener has already been added.
        sessionInteractor?.loadAccount(binderId!!, null)
        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true;
        }
    }

    /**
     * Only codes 146 and 147 set meetStarted to true; every other code is ignored.
     */
    @Subscribe
    fun onSubscribeEvent(e: ActionResult) {
        when (e.code) {
            146, 147 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_MEET_STARTED or ACTION_MEET_ENDED")
                meetStarted = true
            }
            else -> {
            }
        }
    }

    /**
     * Publishes the whole batch to updatedMeets, but only if at least one meet in it comes from
     * this board.
     */
    override fun onLoaded2(binders: List<UserBinder>?) {
        val contained = containsBinderMeet(binders);
        Log.d(TAG, "onMeetsUpdated: notify=$contained")
        if (contained) {
            updatedMeets.value = AsyncResult(binders, AsyncResult.RequestState.COMPLETED)
        }
    }

    /**
     * The same board filter as onLoaded2, but it publishes to createdMeets.
     */
    override fun onChanged2(binders: List<UserBinder>?) {
        val contained = containsBinderMeet(binders);
        Log.d(TAG, "onMeetsCreated: notify=$contained")
        if (contained) {
            createdMeets.value = AsyncResult(binders, AsyncResult.RequestState.COMPLETED)
        }
    }

    /**
     * Deletions are published to changedMeets without the board filter.
     */
    override fun onDeleted(binders: List<UserBinder>?) {
        changedMeets.value = AsyncResult(binders, AsyncResult.RequestState.COMPLETED)
    }

    val meetActionsPresenter: InviteePresenter?
        get() = meetActions

    /**
     * This method and the four below each pass the meet to one InviteePresenter call and do
     * nothing when meetActions is null; here the call is removeMember.
     */
    fun joinMeet(meet: UserBinder) {
        Log.d(TAG, "joinMeet: ")
        meetActions?.removeMember(meet)
    }

    fun acceptMeet(meet: UserBinder) {
        Log.d(TAG, "acceptMeet: ")
        meetActions?.addMember(meet)
    }

    fun declineMeet(meet: UserBinder) {
        Log.d(TAG, "declineMeet: ")
        meetActions?.addInvitee(meet, null)
    }

    fun joinAudioCall(meet: UserBinder) {
        Log.d(TAG, "joinAudioCall: ")
        meetActions?.selectBinder(meet)
    }

    /**
     * The meetStarted parameter shadows the field, so the caller's flag is passed on, not the
     * stored state.
     */
    fun startMoxoMeet(meet: UserBinder, meetStarted: Boolean) {
        Log.d(TAG, "startMoxoMeet: ")
        meetActions?.setMemberSelected(meet, meetStarted)
    }

    /**
     * This block sits after the property declarations because initializers run in source order;
     * placed above them, the "= null" initializers would overwrite these assignments.
     */
    init {
        meetInteractor = UserMeetsInteractorImpl().apply {
            addBatchListener(this@MeetListViewModel)
            // The first load starts at construction, before init(binder) sets binderId, so batches
            // that arrive earlier are filtered against a null id.
            getAllBinders(null);
        }
        meetActions = CalendarPresenterImpl()
        meetActions?.initialize(null)
    }


    /**
     * Posts REQUESTING, then the fetched item, or a FAILED result carrying the error code and
     * message.
     */
    fun fetchReply(entity: UserBinder) {
        replyFlow?.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        // Goes through sessionInteractor, so nothing is fetched before init(binder), although
        // REQUESTING has already been posted.
        sessionInteractor?.fetchFlow(entity, 60,
            object : Callback<BoardItem?> {
                override fun onSuccess(boardItem: BoardItem?) {
                    replyFlow?.setValue(AsyncResult(boardItem, AsyncResult.RequestState.COMPLETED))
                }

                override fun onError3(code: Int, message: String?) {
                    Log.e(TAG, "fetchReplyFlow: code=$code, message=$message")
                    replyFlow?.setValue(
                        AsyncResult(
                            AsyncResult.RequestState.FAILED,
                            code,
                            message
                        )
                    )
                }
            })
    }

    /**
     * Does the same whole-month query as refreshMonthlyMeetList, but for the calendar passed in.
     * It leaves selectedMonth unchanged and publishes to highlightedMeets.
     */
    fun refreshMonthlyHighlightedMeets(c: Calendar) {
        Log.d(TAG, "refreshMonthlyHighlightedMeets: ")
        highlightedMeets.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
        viewModelScope.launch {
            meetInteractor?.queryBindersByTime(
                getStartOfMonthMillis(c),
                getEndOfMonthMillis(c), binderId,
                object : Callback<Collection<UserBinder>> {
                    override fun onSuccess(accounts: Collection<UserBinder>?) {
                        highlightedMeets.value =
                            AsyncResult(accounts?.toList(), AsyncResult.RequestState.COMPLETED)

                    }

                    override fun onError3(errorCode: Int, msg: String?) {
                        highlightedMeets.value = AsyncResult(AsyncResult.RequestState.FAILED)
                    }

                }
            )
        }
    }

    companion object {
        private const val TAG = "MeetListViewModel"
    }
}
