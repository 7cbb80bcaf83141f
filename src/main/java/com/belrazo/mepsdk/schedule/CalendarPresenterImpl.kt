/*
 * Loads the workspaces that fall between reqStartTime and reqEndTime and hands them to the view,
 * and also reacts to add, update and remove notifications from the interactor. initialize
 * registers the presenter as a list listener, and attachView requests binders and then calls
 * reset, which sets the time window and starts fetchMeets. The load runs in a main-thread
 * coroutine scope that cleanup cancels, so a pending load is dropped once the presenter is torn
 * down.
 */
package com.belrazo.mepsdk.schedule

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor4
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.util.Log
import app.feed.model.ActionResult
import org.greenrobot.eventbus.EventBus
import java.util.Date
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class CalendarPresenterImpl : CalendarPresenter(),
    BinderInteractor4.BinderListListener {

    private val scope = MainScope()

    /**
     * Turns the callback API into a suspend call. Both error and success resume the coroutine, and
     * an error yields null, so callers treat a failed request like an empty result.
     */
    private suspend fun loadWorkspaces(): Collection<UserBinder>? = suspendCancellableCoroutine { cont ->
        interactor?.getBindersFiltered(
            reqStartTime,
            reqEndTime,
            true,
            object :
                Callback<Collection<UserBinder>> {
                override fun onError(errorCode: Int, message: String?) {
                    cont.resume(null, null)
                }

                override fun onSuccess(binders: Collection<UserBinder>?) {
                    cont.resume(binders, null)
                }

            })
    }

    override fun onAdded(binders: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesDeleted")
        // refresh UI with new data
        view?.showSearchResults(binders)
        EventBus.getDefault().post(
            ActionResult(
                binders,
                239
            )
        )
    }

    override fun onUpdated(binders: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesUpdated")
        // refresh UI
        view?.showMembers(binders)
    }

    override fun fetchMeets(loadImmediate: Boolean) {
        scope.launch {
            // The load suspends until the interactor answers; the list is populated on the main
            // thread, which alone may touch the views.
            launch {
                val meetList: MutableList<UserBinder> = ArrayList()

                val scheduledRoomList = loadWorkspaces()
                if (null != scheduledRoomList) {
                    meetList.addAll(scheduledRoomList)
                }
                // There are three outcomes. Any workspaces are shown. An empty result whose window
                // ends after the profile's createdTime turns sync on instead. Otherwise
                // populateMeetList gets null.
                if (!meetList.isEmpty()) {
                    populateMeetList(meetList, loadImmediate)
                } else if (reqEndTime > MyProfileInteractorImpl.getInstance()
                        .settings.createdTime
                ) {
                    setSyncEnabled(loadImmediate)
                } else {
                    populateMeetList(null, loadImmediate)
                }
                // Reached on every branch, so the progress indicator is hidden whether or not data
                // arrived.
                view?.hideProgress()
            }
        }
    }

    override fun reset() {
        selectedDate = Date()
        // The window goes back to its defaults: the start is today's start shifted by 30 through
        // shiftDateMillis, and the end comes from getDurationMillis. A fresh fetch then runs with
        // loadImmediate true.
        reqStartTime =
            shiftDateMillis(getTodayStartMillis(), 30)
        reqEndTime = getDurationMillis()
        Log.d(
            TAG,
            "reset reqStartTime = {}, reqEndTime = {}",
            CountFormatter.formatTimestamp(
                reqStartTime
            ),
            CountFormatter.formatTimestamp(reqEndTime)
        )

        fetchMeets(true)
    }

    override fun attachView(view: InviteeView) {
        // Calling super first lets view be set before reset can reach it.
        super.attachView(view)
        interactor.getBinders(null)
        reset()
    }

    override fun onRemoved(binders: List<UserBinder>) {
        Log.d(TAG, "onScheduleWorkspacesCreated")
        for (room in binders) {
            room.setCacheEnabled(true)
        }
        // refresh UI with new data
        view?.showSelectedMembers(binders)
    }

    override fun initialize(data: Void?) {
        super.initialize(data)
        interactor.addListListener(this)
    }

    override fun cleanup() {
        // Cancelling first stops any load still waiting on the interactor, so it cannot resume and
        // reach the view after super.cleanup.
        scope.cancel()
        super.cleanup()
    }
}
