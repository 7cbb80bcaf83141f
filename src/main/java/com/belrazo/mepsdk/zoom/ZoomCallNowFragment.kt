/*
 * Schedules a meeting that starts now and lasts one hour through an activity-shared ZMViewModel,
 * then reacts to its scheduleResult LiveData. On a RESPONSE_OK result it picks a conversation
 * binder, posts the join URL there when the binder has a board id, opens the start URL and
 * finishes the activity. viewModel and viewDelegate are lateinit and set in onViewCreated, so
 * checkMemberLimit must not run before the view exists. The remaining overrides hide the member
 * list, topic and audio switch, and lift the session user limit.
 */
package com.belrazo.mepsdk.zoom

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.chatmodel.AsyncResult
import app.feed.ConversationManager
import app.feed.CoreManager
import app.resources.ViewIds
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.contact2.MeetInfo
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.schedule.CallNowFragment
import com.belrazo.util.Log
import java.util.Calendar
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A convenient subclass of [CallNowFragment] to create a Zoom call
 */
class ZoomCallNowFragment : CallNowFragment() {
    private lateinit var viewDelegate: ZoomViewDelegate
    private lateinit var menuItem: MenuItem

    private lateinit var viewModel: ZMViewModel

    /**
     * Bridges the callback lookup to a coroutine: a success resumes with the binder it was given,
     * which may be null, and an error also resumes with null, so the waiting caller never receives
     * an exception.
     */
    private class BinderResultCallback(private val continuation: CancellableContinuation<UserBinder?>) : Callback<UserBinder?> {
        override fun onSuccess(userBinder: UserBinder?) {
            continuation.resume(userBinder, null)
        }

        override fun onError(errorCode: Int, message: String?) {
            // No existing conversation could be found; continue without one
            continuation.resume(null, null)
        }
    }

    /**
     * Suspends until the session manager answers the lookup for the contact's user id at that
     * contact's permission level; it yields null when nothing is found.
     */
    private suspend fun findExistingBinder(contact: User2): UserBinder? =
        suspendCancellableCoroutine { cont ->
            CoreManager.getInstance().sessionManager.findBinderByUser(
                contact.userId,
                ConversationManager.getPermissionLevel(contact),
                BinderResultCallback(cont)
            )
        }

    /**
     * Rather than counting members, this builds the meeting and hands it to the view model; the
     * outcome only comes back through the scheduleResult observer set up in onViewCreated.
     */
    override fun checkMemberLimit() {
        val meetInfo = MeetInfo()
        // An empty topic field falls back to defaultTopic.
        val topic = topicInput.text.toString().let {
            if (TextUtils.isEmpty(it)) defaultTopic else it
        }

        UiUtils.hideSoftInputView(activity, topicInput)
        meetInfo.meetingName = topic
        val fromDt = Calendar.getInstance()
        meetInfo.startDate = fromDt.time
        // Calendar.add rolls over into the next day, so a start of 23:30 gives an end of 00:30 on
        // the following day.
        fromDt.add(Calendar.HOUR_OF_DAY, 1)
        meetInfo.endDate = fromDt.time
        meetInfo.viewMode = 1
        Log.d("ZMCallNow", "performStartMeet: record type=${meetInfo.recordingMode}")

        viewModel.scheduleMeet(meetInfo, viewDelegate.authInfo)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoping to the activity means other fragments of the same activity receive this same
        // ZMViewModel instance.
        viewModel = ViewModelProvider(requireActivity()).get(ZMViewModel::class.java)
        menuItem = toolbar.menu.findItem(ViewIds.menu_item_btn)
        val token = getClientToken()
        viewDelegate = ZoomViewDelegate(this, viewModel, token, true)

        val result = viewModel.scheduleResult
        result.observe(viewLifecycleOwner) {
            when (it.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    showProgress()
                }
                AsyncResult.RequestState.COMPLETED -> {
                    // A coroutine is needed because findExistingBinder suspends while the lookup
                    // runs.
                    lifecycleScope.launch {
                        hideProgress()
                        val result = it.data
                        // A completed result with no data only hides the progress indicator and
                        // leaves the screen open.
                        if (result == null) return@launch

                        if (result.code != "RESPONSE_OK") {
                            AndroidUtils.showNotSupportedError(requireContext())
                            return@launch
                        }
                        val invitees = membersAdapter.getSelectedItems()
                        // The fragment's own binder wins; otherwise, if the presenter reports
                        // every invitee as selected, the existing conversation with the first
                        // invitee's user is looked up; in any other case there is no binder and no
                        // invitation.
                        val binder = when {
                            getUserBinder() != null -> {
                                getUserBinder()
                            }
                            presenter.isAllSelected(invitees) -> {
                                invitees[0].user?.let { findExistingBinder(it) }
                            }
                            else -> null
                        }
                        Log.d("ZMCallNow", "onViewCreated: existingBinder={}", binder)
                        // If the meeting has no join URL, an empty string is sent.
                        if (binder != null && !binder.boardId.isNullOrEmpty()) {
                            MeetUtils.sendZoomInvitation(
                                requireContext(),
                                binder.boardId,
                                result.meeting?.joinUrl ?: "",
                                null
                            )
                        }
                        // The start URL opens whether or not an invitation was sent.
                        UiUtils.launchZoomUrl(
                            requireContext(), result.meeting?.startUrl ?: "",
                            false
                        )
                        requireActivity().finish()
                    }
                }
                else -> {
                    hideProgress()
                    AndroidUtils.showNotSupportedError(requireContext())
                }
            }
        }
        // Binding happens only after the observer is registered.
        viewDelegate.bind(view, menuItem)
    }

    override fun isSessionUsersLimited(): Boolean {
        return false
    }

    override fun isMemberListVisible(): Boolean {
        return false
    }

    override fun isTopicHidden(): Boolean {
        return true
    }

    /**
     * No-op, because the member count is never shown.
     */
    override fun updateMemberCount() {
    }

    override fun isAudioSwitchVisible(): Boolean {
        return false
    }

    companion object
}
