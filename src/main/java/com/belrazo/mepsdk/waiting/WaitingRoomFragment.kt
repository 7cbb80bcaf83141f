/*
 * Keeps a user in a meeting waiting room until the session owner approves or blocks them. The
 * binder and join data come from the fragment arguments. While the fragment is started, it polls
 * the view model for the waiting-room roster. Each pending result, or a failure with an unhandled
 * code, schedules the next poll 2000 ms later on a main-thread handler, and onStop cancels it.
 * Approval opens the binder or joins through the view model, while blocking, rejection, leaving
 * and errors all end by finishing the host activity.
 */
package com.belrazo.mepsdk.waiting

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.chatmodel.AsyncResult
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.belrazo.binder.model.ApprovalStatus
import com.belrazo.binder.model.entity.SessionRoster
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.join.JoinMeetingData
import com.belrazo.mepsdk.util2.BinderLauncher
import com.belrazo.mepsdk.util2.SignViewModelFactory
import com.belrazo.util.Log
import joinmeeting.JoinMeetingViewModel
import app.theme.ThemeColors
import dialog.AlertDialogBuilder

class WaitingRoomFragment : BaseFragment2() {
    private var binder: UserBinder? = null
    private var joinData: JoinMeetingData? = null
    /**
     * Set only when the owner's status is blocked, and onDestroyView then skips sending a leave
     * request.
     */
    private var blocked: Boolean = false
    /**
     * Bound to the main looper so delayed polls run on the UI thread, where the LiveData observers
     * and fragment state are used.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Created on first access and scoped to this fragment, so the three LiveData streams observed
     * below share one instance.
     */
    private val viewModel: JoinMeetingViewModel by lazy {
        ViewModelProvider(this, SignViewModelFactory.defaultInstance)[JoinMeetingViewModel::class.java]
    }

    companion object {
        /**
         * Copies the given entries into a fresh Bundle, so a null input gives empty arguments,
         * which leaves binder and joinData null.
         */
        fun newInstance(bundle: Bundle?): Fragment = WaitingRoomFragment().apply {
            arguments = Bundle().apply {
                bundle?.let { b -> putAll(b) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 and later use the typed getParcelable, while older versions use a safe cast, so a
        // value of the wrong type becomes null instead of throwing.
        arguments?.let { bundle ->
            binder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle.getParcelable("meet", UserBinder::class.java) else bundle.getParcelable<Parcelable>("meet") as? UserBinder
            joinData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle.getParcelable("join_meeting_data", JoinMeetingData::class.java) else bundle.getParcelable<Parcelable>("join_meeting_data") as? JoinMeetingData
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.G3, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leave the waiting room unless a leave already went through or the user was blocked
        val state = viewModel.leaveState.value
        // A null state means no leave was requested yet, and FAILED means the last one did not go
        // through, so only these send a leave. REQUESTING or COMPLETED skip it to avoid a
        // duplicate request.
        if (state == null || state.state == AsyncResult.RequestState.FAILED) {
            if (!blocked) binder?.let { viewModel.leaveWaitingRoom2(it.innerBoard.objectId) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs one poll at once on every start, because onStop clears the handler and the repost
        // cycle has to be restarted.
        pollRunnable.run()
    }

    override fun onStop() {
        super.onStop()
        // A null token removes every pending callback and message, including a scheduled
        // pollRunnable.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(ViewIds.nz)
        toolbar.setNavigationOnClickListener { v -> onBackClicked(v) }

        val nameView = view.findViewById<TextView>(ViewIds.SG)
        nameView.text = binder?.displayName
        // The text is filled in but the view stays hidden.
        nameView.visibility = View.GONE
        view.findViewById<Button>(ViewIds.L4).setOnClickListener { v -> onLeaveClicked(v) }

        observeViewModel()
    }

    /**
     * Kept as a single instance so that postDelayed and the handler cleanup refer to the same
     * object.
     */
    private val pollRunnable = Runnable { pollJoinStatus() }

    private fun pollJoinStatus() {
        // If either value is null, nothing is fetched, and because repolls are only posted from
        // observer results, polling ends here.
        if (binder != null && joinData != null) {
            viewModel.fetchLatestWaitingRoomUsers2(
                joinData!!.sessionCode,
                binder!!.binderId,
                binder!!.innerBoard.objectId
            )
        }
    }

    private fun observeViewModel() {
        // A completed leave and a failed leave both finish the host activity.
        viewModel.leaveState.observe(viewLifecycleOwner) { result ->
            when {
                result.state == AsyncResult.RequestState.REQUESTING -> showProgress()
                result.state == AsyncResult.RequestState.COMPLETED -> {
                    hideProgress()
                    activity?.finish()
                }
                result.state == AsyncResult.RequestState.FAILED -> {
                    hideProgress()
                    activity?.finish()
                }
                else -> hideProgress()
            }
        }

        viewModel.waitingRoomUsersLiveData.observe(viewLifecycleOwner) { result ->
            when {
                result.state == AsyncResult.RequestState.COMPLETED -> {
                    handleBinders(result.data ?: emptyList())
                }
                
                result.state == AsyncResult.RequestState.FAILED -> {
                    // For example, code 106 shows the error dialog and 404 shows the rejected
                    // dialog, and neither reposts, so polling stops. Any other code, such as 500,
                    // schedules another poll in 2000 ms.
                    when (result.code) {
                        106 -> showErrorDialog(requireContext(), result.code)
                        404 -> showRejectedDialog(requireContext())
                        else -> {
                            // keep polling
                            handler.postDelayed(pollRunnable, 2000)
                        }
                    }
                }
            }
        }

        // Carries the result of joinMeeting2 from the approved branch. Success finishes the
        // activity, and failure shows an error dialog whose button finishes it.
        viewModel.joinState.observe(viewLifecycleOwner) { result ->
            when {
                result.state == AsyncResult.RequestState.REQUESTING -> showProgress()
                result.state == AsyncResult.RequestState.COMPLETED -> {
                    hideProgress()
                    requireActivity().finish()
                }
                result.state == AsyncResult.RequestState.FAILED -> {
                    hideProgress()
                    showErrorDialog(requireContext(), result.code)
                }
                else -> hideProgress()
            }
        }
    }

    /**
     * Because the dialog is not cancelable, the positive button is the only way out, and it
     * finishes the activity.
     */
    private fun showRejectedDialog(context: Context) {
        val builder = AlertDialogBuilder(context)
        builder.setTitle(StringRes.bg)
            .setMessage(StringRes.Pq)
            .setPositiveButton(StringRes.pj) { dialog, which -> finishOnRejected(dialog, which) }
            .setCancelable(false)
        builder.show() // show dialog
    }

    fun showLeaveDialog() {
        val context = requireContext()
        showLeaveConfirmDialog(context)
    }

    private fun showCloseDialog(context: Context) {
        MeetUtils.showConfirmDialog(context) { dialog, which -> finishOnClick(dialog, which) }
    }

    private fun finishOnClick(dialog: DialogInterface?, which: Int) {
        requireActivity().finish()
    }

    /**
     * Code 4 and code 106 each get their own message, and every other code shows a default one.
     * The dialog is not cancelable, and its single button finishes the activity.
     */
    private fun showErrorDialog(context: Context, code: Int) {
        val errMessage = when (code) {
                4 -> context.getString(StringRes.YH)
                106 -> context.getString(StringRes.ag)
                else -> context.getString(StringRes.Zd)
            }

        val builder = AlertDialogBuilder(context)
        builder.setMessage(errMessage)
            .setPositiveButton(StringRes.pj) { dialog, which -> finishOnConfirm(dialog, which) }
            .setCancelable(false)
        builder.show() // show dialog
    }

    private fun onLeaveClicked(v: View?) {
        showLeaveDialog()
    }

    private fun onBackClicked(v: View?) {
        activity?.onBackPressed()
    }

    /**
     * Only the owner's waitingUserStatus decides the outcome. If no owner is found, the status is
     * null and falls to the else branch, which keeps polling.
     */
    private fun handleBinders(sessionRosters: List<SessionRoster>) {
        val owner = MeetUtils.findOwner(sessionRosters)
        val status = owner?.waitingUserStatus
        when (status) {
            ApprovalStatus.blocked -> {
                Log.i("WaitingRoomFragment", "Wait status = $status")
                blocked = true
                showCloseDialog(requireContext())
            }
            ApprovalStatus.approved -> {
                Log.i("WaitingRoomFragment", "Wait status = $status")
                joinData?.let { data ->
                    if (!BinderLauncher.openBinderWithData(binder, context, data.displayName, data.password, null, data.sessionCode)) {
                        viewModel.joinMeeting2(data.sessionCode, data.displayName, data.password, null)
                    } else {
                        activity?.finish()
                    }
                }
            }
            else -> {
                // keep polling
                handler.postDelayed(pollRunnable, 2000)
            }
        }
    }

    /**
     * The negative button has no listener, so it only dismisses. The positive button sends the
     * leave request, whose result reaches the leaveState observer.
     */
    private fun showLeaveConfirmDialog(context: Context) {
        val builder = AlertDialogBuilder(context)
        builder.setMessage(StringRes.i7)
            .setPositiveButton(
                AndroidUtils.colorText(
                    getString(StringRes.gf),
                    ThemeColors.getThemeColor(requireContext(), ColorIds.c, 0)
                )
            ) { dialog, which -> leaveMeeting(dialog, which) }
            .setNegativeButton(StringRes.X3, null)
        builder.show() // show dialog
    }

    /**
     * Once this request is REQUESTING or COMPLETED, onDestroyView sees that state and does not
     * send a second leave.
     */
    private fun leaveMeeting(dialog: DialogInterface?, which: Int) {
        binder?.let { viewModel.leaveWaitingRoom2(it.innerBoard.objectId) }
    }

    private fun finishOnRejected(dialog: DialogInterface?, which: Int) {
        requireActivity().finish()
    }

    private fun finishOnConfirm(dialog: DialogInterface?, which: Int) {
        requireActivity().finish()
    }
}
