package com.belrazo.binder.ui.meet

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import app.ui.BaseFragment2
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.meetsdk.CoBrowseComponent
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.alerts.AlertDialogFragment
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import theme.ThemeColors

/**
 *
 *
 * Fragment used to share web app.
 */
class StartCoBrowseFragment : BaseFragment2() {
    /**
     * True while a request is in flight; the text watcher checks it so typing cannot re-enable the
     * button mid-request.
     */
    private var loading = false
    /**
     * Read from the arguments in onCreate; it selects the titles, the button label and which call
     * a click makes.
     */
    private var openUrl = false
    /**
     * These views are bound in onViewCreated, so trimmedUrl, setLoading and showUrlError must not
     * run before then.
     */
    private lateinit var urlGroup: TextInputLayout
    private lateinit var urlEditText: TextInputEditText
    private lateinit var startButton: Button
    private lateinit var progressBar: ProgressBar
    /**
     * Either empty or "error_tip_cb_share", the latter meaning the unavailable dialog is waiting
     * for the current share to end.
     */
    private var cacheErrorTip = ""

    /**
     * Strips leading and trailing characters whose code is at or below a space, the same test the
     * text watcher uses. Example: "  a.com\n" has indices 0 to 7; start moves to 2 at 'a', end
     * drops from 7 to 6 at 'm', and substring(2, 7) gives "a.com". Empty or all-blank text ends
     * with start equal to end + 1 and yields "".
     */
    private val trimmedUrl: String
        get() {
            var url = urlEditText.text?.toString() ?: ""
            var start = 0
            var end = url.length - 1
            var startFound = false
            while (start <= end) {
                // Before the first non-blank character is found the scan advances start; after
                // that it walks end backwards.
                val index = if (startFound) end else start
                val match = url[index] <= ' '
                if (!startFound) {
                    if (!match) {
                        startFound = true
                    } else {
                        start += 1
                    }
                } else {
                    if (!match) {
                        break
                    }
                    end -= 1
                }
            }
            url = url.substring(start, end + 1)
            return url
        }

    private fun showGeneralErrorDialog() {
        Log.d(TAG, "showGeneralErrorDialog")
        val activity = activity ?: return
        AndroidUtils.showAlertDialog(
            activity,
            StringRes.error_dialog_title,
            StringRes.error_dialog_message,
            StringRes.error_dialog_button,
            null,
            0,
            null,
            false
        )
    }

    /**
     * Runs on event 531; if a dialog was postponed, showUnavailableDialog checks the share state
     * again and may postpone once more.
     */
    private fun handleCacheErrorTip() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", cacheErrorTip)
        if (TextUtils.equals(cacheErrorTip, "error_tip_cb_share")) {
            showUnavailableDialog()
        }
    }

    /**
     * onCompleted closes the host without resetting loading, since the screen is going away.
     * onError maps 2051 to the inline URL error, 2052 to the unavailable dialog and any other code
     * to the general dialog, then clears loading in every case.
     */
    private val startCoBrowseCallback: MeetCallback<Void?> =
        object : MeetCallback<Void?> {
            override fun onCompleted(v: Void?) {
                val activity = activity
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
            }

            override fun onError(error: MeetError) {
                val code = error.errorCode
                when (code) {
                    2051 -> showUrlError()
                    2052 -> showUnavailableDialog()
                    else -> showGeneralErrorDialog()
                }
                setLoading(false)
            }
        }

    private fun showUrlError() {
        urlGroup.error = getString(StringRes.invalid_url)
        urlGroup.isErrorEnabled = true
    }

    /**
     * The share states are checked in order, and the first true one picks the message. If none is
     * active, the tip is cached and no dialog is shown until event 531 arrives.
     */
    private fun showUnavailableDialog() {
        Log.d(TAG, "showUnavailableDialog")
        val meetManager = LiveMeetManager.getInstance()
        var message: String
        if (meetManager.isTalvaVia) {
            message = getString(StringRes.unable_to_browse_while_sharing_files)
        } else if (meetManager.isScreenSharing) {
            message = getString(StringRes.unable_to_browse_while_screen_sharing)
        } else if (meetManager.isCoBrowsing) {
            message = getString(StringRes.co_browsing_in_progress)
        } else { // Postpone showing this dialog and we will auto show it when detecting current
            // share is closed.
            cacheErrorTip = "error_tip_cb_share"
            return
        }
        // Clearing the tip once the dialog is shown keeps a later 531 event from showing it again.
        cacheErrorTip = ""
        val builder: AlertDialogFragment.Builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(message)
        // This fragment is passed as the listener for the positive button.
        builder.setPositiveButton(StringRes.dialog_ok, this)
        showDialog3(builder.build(), "start_co_browsing_warning_dlg")
    }

    /**
     * While loading, the label is blanked so the progress bar stands alone and the button cannot
     * be tapped again. When loading ends, the label is restored and the button is enabled only for
     * a non-blank trimmed URL.
     */
    private fun setLoading(load: Boolean) {
        loading = load
        if (loading) {
            startButton.text = ""
            startButton.isEnabled = false
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
            startButton.setText(if (openUrl) StringRes.open_url_button else StringRes.start_co_browse_button)
            startButton.isEnabled = !TextUtils.isEmpty(trimmedUrl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        // Missing arguments or a missing key default to false, which means start-co-browse mode.
        openUrl = arguments?.getBoolean("open_url", false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_start_cobrowse, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so events stop once the views are gone.
        MeetEventBus.unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: MeetEventBus.QuadEvent) {
        val code = event.code
        Log.d(TAG, "StartCoBrowseFragment onSubscribeEvent = {}", code)
        when (code) {
            // Event 529 closes the screen as cancelled only in open-url mode; in start mode it is
            // ignored.
            529 -> {
                if (openUrl) {
                    val activity = activity
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_CANCELED)
                        activity.finish()
                    }
                }
            }
            531 -> {
                handleCacheErrorTip()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MeetEventBus.register(this)
        val toolbar = view.findViewById<Toolbar>(ViewIds.start_cobrowse_toolbar)
        toolbar.setTitle(if (openUrl) StringRes.open_url_title else StringRes.start_co_browse_title)
        toolbar.setNavigationOnClickListener {
            val activity = activity
            if (activity != null) {
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
        }
        urlGroup = view.findViewById(ViewIds.start_cobrowse_url_group)
        urlEditText = view.findViewById(ViewIds.start_cobrowse_url)
        startButton = view.findViewById(ViewIds.start_cobrowse_start)
        progressBar = view.findViewById(ViewIds.start_cobrowse_progress)
        urlEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Any edit clears the inline error. The enabled state is left alone during loading so
            // setLoading stays in control.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!loading) {
                    startButton.isEnabled = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                }
                urlGroup.setErrorEnabled(false)
            }
        })
        startButton.setText(if (openUrl) StringRes.open_url_button else StringRes.start_co_browse_button)
        startButton.setOnClickListener(View.OnClickListener {
            var url: String = trimmedUrl
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"
            }
            if (!Patterns.WEB_URL.matcher(url).matches()) {
                showUrlError()
                return@OnClickListener
            }
            // Loading is set before the call so a second tap cannot start a duplicate request.
            setLoading(true)

            if (openUrl) {
                val provider = LiveMeetManager.getInstance().coBrowseProvider
                // With no provider there is nothing to open the URL in, so the general error is
                // shown and loading is cleared right away.
                if (provider == null) {
                    showGeneralErrorDialog()
                    setLoading(false)
                    return@OnClickListener
                }
                provider.openUrl(
                    url, startCoBrowseCallback
                )
            } else {
                // The options combine the fallback name from the local roster, the branding theme
                // color (default 0) and the normalized URL.
                LiveMeetManager.getInstance().startCoBrowse2(
                    CoBrowseComponent.CoBrowseOptions.create(
                        ActorNames.getFallbackName(
                            LiveMeetManager.getInstance().myRoster
                        ), ThemeColors.getThemeColor(requireContext(), ColorIds.branding_color, 0), url
                    ), startCoBrowseCallback
                )
            }
        })
        urlEditText.requestFocus()
    }

    companion object {
        private val TAG: String = StartCoBrowseFragment::class.java.simpleName
    }
}
