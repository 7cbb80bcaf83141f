/*
 * Joins a meeting anonymously and manages its waiting room, reporting each request's progress as
 * AsyncResult values held in LiveData. A waiting-room fetch first posts REQUESTING, then either
 * COMPLETED with the roster list or FAILED with an error code and message. The "latest" fetch
 * first loads the owner name and refreshes the binder info, then falls back to a plain fetch
 * unless the meeting has ended or the binder returns 404. Joining waits for a group retrieval to
 * finish, whatever its outcome, before it applies meet flags and calls the anonymous join. Every
 * update goes through postValue, so callbacks may deliver results from any thread.
 */
package joinmeeting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.callback.ResultCallback
import app.chatmodel.AsyncResult
import app.feed.GroupManager
import app.livedata.MutableVersionedLiveData
import app.resources.ClientInternal
import kotlin.Unit
import com.belrazo.binder.model.entity.GroupObject
import com.belrazo.binder.model.entity.SessionRoster
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderSettingsInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.UserBinderInteractor
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.util.Log

class JoinMeetingViewModel(
    private val binderInteractor: BinderInteractor,
    private val groupManager: GroupManager,
    private val liveMeetManager: LiveMeetManager,
    private val userBindersInteractor: UserBinderInteractor,
    private val myProfileInteractor: BinderSettingsInteractor
) : ViewModel() {

    val sessionState = MutableLiveData<AsyncResult<Unit>>()
    /**
     * Backs waitingRoomUsersLiveData; both fetch paths and LatestBinderCallback write their
     * results here.
     */
    private val waitingRoomUsers = MutableLiveData<AsyncResult<List<SessionRoster>>>()
    private val guestUsers = MutableLiveData<List<SessionRoster>>()
    private val hostUsers = MutableLiveData<List<SessionRoster>>()
    private val roomUsers = MutableLiveData<List<SessionRoster>>()

    val leaveState = MutableLiveData<AsyncResult<Unit>>()
    val joinState = MutableLiveData<AsyncResult<Unit>>()
    private val binderState = MutableLiveData<AsyncResult<UserBinder>>()
    private val groupEvents = MutableVersionedLiveData<AsyncResult<GroupObject>>()

    /**
     * Returns the same mutable instance rather than a read-only view, so observers can also post
     * to it.
     */
    val waitingRoomUsersLiveData: MutableLiveData<AsyncResult<List<SessionRoster>>>
        get() = waitingRoomUsers

    /**
     * Passes no callback, so the result reaches observers only through the LiveData.
     */
    fun fetchWaitingRoomUsers(binderId: String) {
        fetchWaitingRoomUsersWithCallback(binderId, null)
    }

    fun fetchWaitingRoomUsersWithCallback(binderId: String, callback: Callback<List<SessionRoster>>?) {
        Log.v(TAG, "fetchWaitingRoomUsers(), binderId=$binderId")

        // Observers see a loading state before the interactor answers.
        waitingRoomUsers.postValue(AsyncResult(AsyncResult.RequestState.REQUESTING))
        binderInteractor.subscribeWaitingRoomUsers(binderId, object : Callback<List<SessionRoster>> {
            override fun onError(i: Int, s: String?) {
                Log.w(TAG, "fetchWaitingRoomUsers() errorCode=$i, message=$s")
                // The failure is posted to the LiveData before it is passed to the optional
                // callback; the success path keeps the same order.
                waitingRoomUsers.postValue(AsyncResult(AsyncResult.RequestState.FAILED, i, s))
                if (callback != null) {
                    callback.onError(i, s)
                }
            }

            override fun onSuccess(list: List<SessionRoster>) {
                Log.v(TAG, "fetchWaitingRoomUsers() onCompleted")
                waitingRoomUsers.postValue(
                    AsyncResult(
                        list,
                        AsyncResult.RequestState.COMPLETED
                    )
                )
                if (callback != null) {
                    callback.onSuccess(list)
                }
            }
        })
    }

    /**
     * Example: the owner name loads, the binder info comes back with isMeetEnded set, and the
     * LiveData ends as FAILED with code 106 and no roster fetch is made.
     */
    fun fetchLatestWaitingRoomUsers2(meetingId: String, boardId: String, binderId: String) {
        Log.v(
            TAG,
            "fetchLatestWaitingRoomUsers(), meetingId=$meetingId, boardId=$boardId, binderId=$binderId"
        )
        waitingRoomUsers.postValue(AsyncResult(AsyncResult.RequestState.REQUESTING))
        myProfileInteractor.loadOwnerName(object : Callback<String> {
            override fun onSuccess(ownerName: String?) {
                // The refresh result goes to LatestBinderCallback, which either posts a failure or
                // goes on to the plain roster fetch.
                userBindersInteractor.updateBinderInfo(
                    meetingId, boardId, ownerName, null,
                    true,
                    LatestBinderCallback(this@JoinMeetingViewModel, binderId))
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(
                    TAG,
                    "fetchLatestWaitingRoomUsers() onError, errorCode=$errorCode, message=$message"
                )
                // If the owner name cannot be loaded, the binder refresh is skipped and the roster
                // is fetched directly, so the LiveData still leaves REQUESTING.
                fetchWaitingRoomUsers(binderId)
            }
        })
    }

    fun joinMeeting2(sessionCode: String, binderId: String?, boardId: String?, meetingId: String?) {
        Log.d(TAG, "joinMeeting(), sessionCode=$sessionCode")

        joinState.postValue(AsyncResult(AsyncResult.RequestState.REQUESTING))

        // Join once the group request has finished, whether it succeeded or failed.
        val runnable = Runnable {
            // This runs inside the runnable, so the flags are applied only after the group
            // retrieval has finished and right before the join call.
            liveMeetManager.applyMeetFlags(true, false)
            ClientInternal.joinMeetAnonymously(
                sessionCode, boardId, binderId, meetingId, JoinCallback(this@JoinMeetingViewModel)
            )
        }
        // RunOnCompleteCallback runs the join on both success and error, so a failed group
        // retrieval never sets joinState to FAILED; only the join result does.
        groupManager.retrieveGroup(RunOnCompleteCallback(runnable))
    }

    fun leaveWaitingRoom2(binderId: String) {
        Log.d(TAG, "leaveWaitingRoom(), binderId=$binderId")

        leaveState.postValue(AsyncResult(AsyncResult.RequestState.REQUESTING))
        // The Void result carries no data; only success or failure is posted to leaveState.
        binderInteractor.leaveWaitingRoom(binderId, object : Callback<Void> {
            override fun onError(i: Int, s: String?) {
                Log.e(TAG, "leaveWaitingRoom() errorCode=$i, message=$s")
                leaveState.postValue(AsyncResult(AsyncResult.RequestState.FAILED, i, s))
            }

            override fun onSuccess(unused: Void?) {
                Log.d(TAG, "leaveWaitingRoom() onCompleted")
                leaveState.postValue(AsyncResult(AsyncResult.RequestState.COMPLETED))
            }
        })
    }

    override fun onCleared() {
        super.onCleared()
        // Clears the interactor's listeners so they do not outlive this view model.
        binderInteractor.clearListeners()
    }

    /**
     * Maps the anonymous join result onto joinState: COMPLETED on success, or FAILED with the
     * given code and message.
     */
    class JoinCallback(private val viewModel: JoinMeetingViewModel) : ResultCallback<Void> {
        override fun onSuccess(result: Void?) {
            Log.d(TAG, "joinMeeting() onCompleted")
            viewModel.joinState.postValue(AsyncResult(AsyncResult.RequestState.COMPLETED))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(TAG, "joinMeeting() onError, errorCode=$errorCode, message=$message")
            viewModel.joinState.postValue(AsyncResult(AsyncResult.RequestState.FAILED, errorCode, message))
        }
    }

    /**
     * Decides, after the binder refresh, whether the waiting-room roster is still worth fetching.
     */
    class LatestBinderCallback(
        private val viewModel: JoinMeetingViewModel,
        private val binderId: String
    ) : Callback<UserBinder?> {
        override fun onSuccess(userBinder: UserBinder?) {
            Log.v(
                TAG,
                "fetchLatestWaitingRoomUsers() queryMeetAnonymous onCompleted, meeting=$userBinder"
            )
            // A null binder is not treated as ended, so it falls through to the roster fetch.
            if (userBinder != null && userBinder.isMeetEnded) {
                viewModel.waitingRoomUsers.postValue(
                    AsyncResult(
                        AsyncResult.RequestState.FAILED,
                        106,
                        null
                    )
                )
            } else {
                viewModel.fetchWaitingRoomUsers(binderId)
            }
        }

        override fun onError(code: Int, s: String?) {
            Log.w(TAG, "fetchLatestWaitingRoomUsers() onError, errorCode=$code, message=$s")
            // Only 404 stops here, e.g. a 500 error still leads to a plain roster fetch; the null
            // message means observers get the code alone.
            if (code == 404) {
                viewModel.waitingRoomUsers.postValue(
                    AsyncResult(
                        AsyncResult.RequestState.FAILED,
                        404,
                        null
                    )
                )
            } else {
                viewModel.fetchWaitingRoomUsers(binderId)
            }
        }
    }

    /**
     * Discards both the group and any error, because the caller only needs to know that retrieval
     * has finished.
     */
    class RunOnCompleteCallback(private val runnable: Runnable) : Callback<GroupObject> {
        override fun onSuccess(g: GroupObject?) {
            runnable.run()
        }

        override fun onError(i: Int, s: String?) {
            runnable.run()
        }
    }

    companion object {
        /**
         * Shared by the nested callbacks, so their log lines use the same tag as the view model.
         */
        private const val TAG = "JoinMeetingViewModel"
    }
}
