/*
 * Drives a speech-to-text panel from recording through recognition. show() starts SpeechRecorder,
 * and a main-thread handler ticks every 200 ms to update the elapsed time, show a last-10-seconds
 * countdown and stop automatically. Stopping switches the panel to a spinner and passes the
 * recorded file to chatViewModel.toText. The textResult observer set up in init then returns the
 * panel to idle or opens an error dialog. When there is no network, a confirm dialog offers a
 * retry, and a second offline retry enqueues a delayed WorkManager job whose success calls retry()
 * again. The methods share recordStartTime, retryClicked and the view model's sttState and
 * currentState.
 */
package com.belrazo.binder.ui.chat

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.chatmodel.AsyncResult
import app.resources.R
import theme.ThemeColors
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.WaveformView
import com.belrazo.mepsdk.chat3.SpeechRecorder
import com.belrazo.mepsdk.chat3.SttState
import com.belrazo.mepsdk.chat3.SttStatus
import com.belrazo.mepsdk.chat3.ToTextViewModel
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import java.io.File
import java.util.concurrent.TimeUnit
import com.belrazo.mepsdk.util2.DurationFormatter

/**
 * The rootView must contain every id looked up in bindViews, which runs from init. The two buttons
 * are unwrapped with !!, so a missing close or stop button throws during construction.
 */
class STTViewHelper(
    private val context: Context,
    private val rootView: View,
    private val chatViewModel: ToTextViewModel,
    private val lifecycleOwner: LifecycleOwner,
) {

    private lateinit var listeningContainer: ViewGroup
    private lateinit var btnClose: MaterialButton
    private lateinit var btnStop: MaterialButton
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var waveformView: WaveformView
    private lateinit var tvCountdown: TextView
    private lateinit var tvSttDuration: TextView

    /**
     * Zero means the first tick has not run yet. setListeningState and stopRecording put it back
     * to zero, and setRecognizingState(false) measures the record length from it.
     */
    private var recordStartTime: Long = 0L
    /**
     * Set when the user taps Retry on the no-connection dialog, so that the next offline check
     * enqueues the worker instead of showing the dialog again.
     */
    private var retryClicked = false

    /**
     * Runs on the main looper so that view updates happen on the UI thread. Each AUDIO_RECORDING
     * message is one tick of the recording timer.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                AUDIO_RECORDING -> {
                    val now = System.currentTimeMillis()
                    if (recordStartTime == 0L) {
                        recordStartTime = now
                    }
                    val dur = now - recordStartTime
                    // Reaching two minutes, or the audio mode switching to a call, stops the
                    // recording through the same stop-button path the user takes, which ends in
                    // setRecognizingState(false).
                    if (dur >= MAX_RECORD_DURATION || isAudioInUse()) {
                        if (isAudioInUse()) {
                            Log.w(TAG, "handleMessage: audio in use!")
                        }
                        btnStop.performClick()
                    } else {
                        // Only the last 10 seconds get a countdown. For example, dur = 112000
                        // gives leftTime = 8000, and 9000 ms is passed to the formatter, so the
                        // shown value is rounded up.
                        if (dur >= (MAX_RECORD_DURATION - 10000L)) {
                            val leftTime = MAX_RECORD_DURATION - dur
                            tvCountdown.text =
                                context.getString(
                                    R.string.stt_countdown,
                                    DurationFormatter.formatDuration(leftTime + 1000, "s")
                                )
                            // The visibility check limits the one-second vibration and the view
                            // swap to the first tick inside the countdown window.
                            if (tvCountdown.visibility != View.VISIBLE) {
                                vibrate(1000)
                                tvCountdown.visibility = View.VISIBLE
                                waveformView.visibility = View.GONE
                                tvSttDuration.visibility = View.GONE
                            }
                        }
                        // The next tick is scheduled only while the view model still reports
                        // listening, so the loop ends once the state moves on.
                        if (chatViewModel.currentState.isListening) {
                            val newMsg = obtainMessage(AUDIO_RECORDING)
                            sendMessageDelayed(newMsg, 200L)
                        }
                    }
                    // This also runs on the tick that stops the recording, so the last elapsed
                    // time is shown.
                    updateDuration(dur)
                }
            }
        }
    }

    /**
     * Used by showAlert: dismissing any such alert deletes the current recording.
     */
    private val alertListener = DialogInterface.OnClickListener { _, _ ->
        SpeechRecorder.deleteRecord()
    }

    init {
        bindViews()
        // Only COMPLETED and FAILED are acted on. Both return the panel to idle first. Success
        // then deletes the recording, while failure keeps it so that a retry can reuse it.
        chatViewModel.textResult.observe(lifecycleOwner) {
            when (it?.state) {
                AsyncResult.RequestState.COMPLETED -> {
                    setIdleState()
                    SpeechRecorder.deleteRecord()
                }
                AsyncResult.RequestState.FAILED -> {
                    setIdleState()
                    setErrorState(it.code)
                }
                else -> {
                    Log.w(TAG, "state ignored!")
                }
            }
        }
    }

    /**
     * The request has a 15-second initial delay and no network requirement, so it serves as a
     * timer. Its WorkInfo is observed before enqueueing, and a SUCCEEDED state calls retry(),
     * which checks the file and the network again. setRecognizingState(true) keeps the panel open
     * with the spinner while waiting.
     */
    private fun scheduleRecognizingWorker(context: Context) {
        Log.d(TAG, "scheduleRecognizingWorker: ")
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()
        val request = OneTimeWorkRequest.Builder(RecognizingWorker::class.java)
            .setInitialDelay(15L, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .build()
        val data = WorkManager.getInstance(context)
            .getWorkInfoByIdLiveData(request.id)
        data.observe(lifecycleOwner) {
            val state = it?.state
            Log.d(TAG, "scheduleRecognizingWorker: state=$state")
            if (state == WorkInfo.State.SUCCEEDED) {
                retry()
            }
        }
        WorkManager.getInstance(context).enqueue(request)
        setRecognizingState(true)
    }

    /**
     * SpeechRecorder calls this with a buffer plus a window. The posted block copies bytes offset
     * until offset + length on the main thread and feeds their peak to the waveform.
     */
    private fun handleAudioBufChange(buffer: ByteArray, offset: Int, length: Int) {
        handler.post {
            val sample = buffer.copyOfRange(offset, offset + length)
            val amplitude = computePeakAmplitude(sample)
            waveformView.addAmplitude(amplitude)
        }
    }

    // Buffer holds 16-bit little-endian PCM samples
    private fun computePeakAmplitude(buffer: ByteArray): Int {
        // Reads samples two bytes at a time: the low byte is masked and the high byte keeps its
        // sign. For example, bytes 0x00 and 0xFF give -256, which counts as 256. An empty buffer
        // returns 0.
        var maxAmp = 0
        for (i in buffer.indices step 2) {
            val sample = (buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)
            val abs = Math.abs(sample)
            if (abs > maxAmp) maxAmp = abs
        }
        return maxAmp
    }

    /**
     * Picks the vibration API by SDK level: VibratorManager from S, Vibrator with a
     * VibrationEffect from O, and the millisecond overload below that. The deprecation warning is
     * suppressed because of the older calls.
     */
    @Suppress("DEPRECATION")
    private fun vibrate(time: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            manager.defaultVibrator.vibrate(
                VibrationEffect.createOneShot(
                    time,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrate(
                VibrationEffect.createOneShot(
                    time,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            ) else vibrate(time)
        }
    }

    private fun bindViews() {
        listeningContainer = rootView.findViewById(R.id.stt_listening_container)
        waveformView = rootView.findViewById(R.id.waveform)
        tvSttDuration = rootView.findViewById(R.id.tv_duration)
        // Closing discards an active recording or cancels a recognition in progress, then always
        // returns to idle.
        btnClose = rootView.findViewById<MaterialButton>(R.id.btn_stt_close)!!.apply {
            setOnClickListener {
                stopRecording(true)
                setIdleState()
            }
        }
        btnStop = rootView.findViewById<MaterialButton>(R.id.btn_stt_stop)!!.apply {
            // Stop acts only while listening. setRecognizingState(false) then checks the length
            // and either rejects the recording or sends it for recognition.
            setOnClickListener {
                if (chatViewModel.currentState.isListening) {
                    setRecognizingState(false)
                }
            }
        }
        progressIndicator = rootView.findViewById(R.id.progressIndicator)
        tvCountdown = rootView.findViewById(R.id.tv_countdown)
    }

    /**
     * True only for the in-call and in-communication audio modes. It is checked before listening
     * starts and on every tick.
     */
    private fun isAudioInUse(): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mode = audio.mode
        return mode == AudioManager.MODE_IN_CALL ||
                mode == AudioManager.MODE_IN_COMMUNICATION
    }

    /**
     * Shows the spinner, then recognizes only if a file exists at SpeechRecorder.filePath.
     * Otherwise the panel goes back to idle.
     */
    fun retry() {
        Log.d(TAG, "retry: ")
        setRecognizingState(true)
        val path = SpeechRecorder.filePath ?: ""
        val file = File(path).takeIf { it.exists() }
        if (file != null) {
            startRecognizing()
        } else {
            Log.d(TAG, "retry: invalid record file!")
            setIdleState()
        }
    }

    /**
     * Hides the countdown and the whole panel, resets the close icon tint and publishes STT_IDLE.
     */
    private fun setIdleState() {
        Log.d(TAG, "setIdleState: ")
        if (!tvCountdown.isGone) {
            tvCountdown.isGone = true
        }
        hideListeningContainer()
        btnClose.iconTint =
            ColorStateList.valueOf(ThemeColors.getColor(context, R.attr.sttActiveColor, 0))
        chatViewModel.sttState.value = SttState.STT_IDLE
    }

    /**
     * MIC_IN_USE, UNKNOWN and INIT_FAILED each return to idle with a dialog. Any other status is
     * treated as a started recording: the stop button and waveform are shown, the spinner is
     * hidden and the tick loop begins.
     */
    private fun setListeningState() {
        Log.d(TAG, "setListeningState: ")
        val state = SpeechRecorder.startRecording(::handleAudioBufChange)
        Log.d(TAG, "setListeningState: state=$state")
        when (state) {
            SttStatus.MIC_IN_USE -> {
                setIdleState()
                showAlert(context.getString(R.string.mic_in_use_error))
            }
            SttStatus.UNKNOWN,
            SttStatus.INIT_FAILED -> {
                setIdleState()
                AndroidUtils.showSimpleDialog(context)
            }
            else -> {
                Log.d(TAG, "setListeningState: ignored!")
                btnStop.isVisible = true
                progressIndicator.isGone = true
                btnClose.iconTint =
                    ColorStateList.valueOf(ThemeColors.getColor(context, R.attr.sttActiveColor, 0))
                waveformView.isEnabled = true
                if (!tvCountdown.isGone) {
                    tvCountdown.isGone = true
                }
                if (!waveformView.isVisible) {
                    waveformView.isVisible = true
                }
                if (!tvSttDuration.isVisible) {
                    tvSttDuration.isVisible = true
                }
                tvSttDuration.setTextColor(
                    ThemeColors.getColor(tvSttDuration, R.attr.sttActiveColor)
                )
                // Zeroing before the first tick lets that tick stamp the start time.
                recordStartTime = 0L
                handler.sendEmptyMessage(AUDIO_RECORDING)
                chatViewModel.sttState.value = SttState.STT_LISTENING
            }
        }
    }

    /**
     * When offline, control passes to checkInternetConnection. When online, the state becomes
     * STT_RECOGNIZING and the result comes back through the textResult observer in init.
     */
    private fun startRecognizing() {
        Log.d(TAG, "startRecognizing: ")
        if (!AndroidUtils.isNetworkConnected(context)) {
            checkInternetConnection()
        } else {
            chatViewModel.sttState.value = SttState.STT_RECOGNIZING
            val path = SpeechRecorder.filePath
            if (!TextUtils.isEmpty(path)) {
                chatViewModel.toText(path!!)
            }
        }
    }

    /**
     * First offline pass: the spinner stops at 50 and a dialog opens. Dismiss deletes the
     * recording and goes idle. Retry sets retryClicked and calls retry(), and if the device is
     * still offline this method runs again, clears the flag and schedules the worker.
     */
    private fun checkInternetConnection() {
        Log.d(TAG, "checkInternetConnection: ")
        if (retryClicked) {
            retryClicked = false
            scheduleRecognizingWorker(context)
        } else {
            progressIndicator.isIndeterminate = false
            progressIndicator.progress = 50
            val text = context.getString(R.string.ai_server_connection_error)
            showConfirmDialog(text) { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        Log.d(TAG, "click dismiss")
                        setIdleState()
                        SpeechRecorder.deleteRecord()
                        retryClicked = false
                    }
                    DialogInterface.BUTTON_POSITIVE -> {
                        Log.d(TAG, "click retry")
                        retryClicked = true
                        retry()
                    }
                }
            }
        }
    }

    /**
     * Error codes map to dialogs. 4 and 11 show a retry dialog with the timeout text, and 3000
     * goes through the connection check. 100 and 101 show a not-recognized alert whose dismissal
     * deletes the recording. Any other code shows a generic retry dialog whose click deletes it.
     */
    private fun setErrorState(errorCode: Int) {
        Log.d(TAG, "setErrorState: errorCode=$errorCode")
        when (errorCode) {
            4, 11 ->
                showRetryDialog(context.getString(R.string.ai_server_timeout))
            3000 -> {
                Log.d(TAG, "setErrorState: retryClicked=$retryClicked")
                checkInternetConnection()
            }
            100, 101 ->
                showAlert(context.getString(R.string.text_not_recognized))
            else -> {
                AndroidUtils.showRetryDialog(context) { _, _ ->
                    SpeechRecorder.deleteRecord()
                }
            }
        }
    }

    /**
     * Shared by both buttons of the timeout retry dialog: Dismiss deletes the recording and Retry
     * calls retry().
     */
    private val confirmListener = DialogInterface.OnClickListener { _, which ->
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                SpeechRecorder.deleteRecord()
            }
            DialogInterface.BUTTON_POSITIVE -> {
                retry()
            }
        }
    }

    private fun showRetryDialog(text: String) {
        showConfirmDialog(text, confirmListener)
    }

    /**
     * The dialog cannot be cancelled, so the user must press one of the two buttons. Both report
     * to the same listener, which tells them apart by which.
     */
    private fun showConfirmDialog(text: String, listener: DialogInterface.OnClickListener) {
        AlertDialogBuilder(context)
            .setMessage(text)
            .setNegativeButton(R.string.dismiss, listener)
            .setPositiveButton(R.string.retry, listener)
            .setCancelable(false)
            .show()
    }

    /**
     * Shows the elapsed milliseconds with the mm:ss pattern.
     */
    private fun updateDuration(int: Long) {
        tvSttDuration.text = DurationFormatter.formatDuration(int, "mm:ss")
    }

    /**
     * While listening, the recording is stopped, kept or discarded according to discard, and every
     * pending tick is removed. While recognizing, the file is deleted and recognition is
     * cancelled. In any other state, only a log is written.
     */
    private fun stopRecording(discard: Boolean) {
        Log.d(TAG, "stopRecording: discard=$discard")
        if (chatViewModel.currentState.isListening) {
            SpeechRecorder.stopRecording(discard)
            recordStartTime = 0L
            handler.removeCallbacksAndMessages(null)
        } else if (chatViewModel.currentState.isRecognizing) {
            Log.d(TAG, "stopRecording: cancel recognizing")
            SpeechRecorder.deleteRecord()
            chatViewModel.cancelRecognizing()
        } else {
            Log.w(TAG, "stopRecording: current state is ${chatViewModel.currentState}")
        }
    }

    private fun showAlert(text: String) {
        AlertDialogBuilder(context)
            .setMessage(text)
            .setPositiveButton(R.string.dismiss, alertListener)
            .setCancelable(false)
            .show()
    }

    /**
     * Switches the panel to an inactive waveform with an indeterminate spinner. goodRecord true,
     * from retry or the worker path, only ensures the panel is visible. false, from the stop
     * button, measures time since recordStartTime: for example, 800 ms is below the 1000 ms
     * minimum, so the recording is discarded and an alert appears.
     */
    private fun setRecognizingState(goodRecord: Boolean) {
        Log.d(TAG, "setRecognizingState: ")
        btnStop.isGone = true
        progressIndicator.isVisible = true
        progressIndicator.isIndeterminate = true
        btnClose.iconTint =
            ColorStateList.valueOf(ThemeColors.getColor(context, R.attr.sttInactiveIconColor, 0))
        waveformView.isEnabled = false
        if (!waveformView.isVisible) {
            waveformView.isVisible = true
        }
        if (!tvCountdown.isGone) {
            tvCountdown.isGone = true
        }
        if (!tvSttDuration.isVisible) {
            tvSttDuration.isVisible = true
        }
        tvSttDuration.setTextColor(
            ThemeColors.getColor(tvSttDuration, R.attr.sttInactiveTextColor)
        )
        if (goodRecord) {
            if (!listeningContainer.isVisible) {
                listeningContainer.isVisible = true
            }
        } else {
            val duration =
                System.currentTimeMillis() - recordStartTime
            Log.d(TAG, "setRecognizingState: duration=$duration")
            if (duration < MIN_RECORD_DURATION) {
                Log.d(TAG, "setRecognizingState: too short!")
                stopRecording(true)
                setIdleState()
                val text = context.getString(R.string.recordings_too_short)
                showAlert(text)
            } else {
                // stop manual
                stopRecording(false)
                startRecognizing()
            }
        }
    }

    /**
     * Only hides the panel; no state is published.
     */
    fun hideListeningContainer() {
        listeningContainer.isGone = true
    }

    /**
     * Goes through the close button's listener, so it behaves exactly like a user tap.
     */
    fun performCancel() {
        Log.d(TAG, "performCancel: ")
        btnClose.performClick()
    }

    /**
     * Goes through the stop button's listener, so it acts only while listening.
     */
    fun performStop() {
        Log.d(TAG, "performStop: ")
        btnStop.performClick()
    }

    /**
     * Entry point for recording. It refuses to start during a call-type audio mode and clears the
     * old waveform before listening.
     */
    fun show() {
        if (!isAudioInUse()) {
            waveformView.reset()
            listeningContainer.isVisible = true
            setListeningState()
        } else {
            Log.w(TAG, "show: mic in use!")
            showAlert(context.getString(R.string.mic_in_use_error))
        }
    }

    /**
     * Stops with discard but changes no views or state directly.
     */
    fun discardRecord() {
        Log.d(TAG, "discardRecord: ")
        stopRecording(true)
    }

    /**
     * Does no work and always succeeds. Its SUCCEEDED state, seen by the observer in
     * scheduleRecognizingWorker, triggers retry() once the 15-second delay has passed.
     */
    class RecognizingWorker(context: Context, params: WorkerParameters) :
        Worker(context, params) {
        override fun doWork(): ListenableWorker.Result {
            Log.d(TAG, "doWork: ")
            return ListenableWorker.Result.success()
        }
    }

    /**
     * MAX_RECORD_DURATION is 120000 ms and MIN_RECORD_DURATION is 1000 ms. AUDIO_RECORDING is the
     * only message the handler handles.
     */
    companion object {
        private const val TAG = "STTViewHelper"
        private const val AUDIO_RECORDING = 100
        private val MAX_RECORD_DURATION = TimeUnit.MINUTES.toMillis(2)
        private val MIN_RECORD_DURATION = TimeUnit.SECONDS.toMillis(1)
    }
}
