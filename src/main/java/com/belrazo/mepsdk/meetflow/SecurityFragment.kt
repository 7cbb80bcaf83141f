/*
 * Lets the user pick one of four meeting security options and hands the choice back to the hosting
 * activity as a result Intent. onCreate seeds securityType from the fragment arguments.
 * onViewCreated binds the views, then updateRadioSelection and applyLockedState match the radios
 * and row styling to securityType and the org config, where private or password meetings can be
 * enforced. Row clicks change securityType and refresh the radios. Leaving by the toolbar up arrow
 * or by back press goes through finishWithResult, which packs securityType and the dialog flag
 * into the result and finishes the activity.
 */
package com.belrazo.mepsdk.meetflow

import android.app.Activity
import app.feed.CoreManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

/**
 * Acts as the click listener for the four option rows, and as the back-press handler so that the
 * back key also returns a result instead of dropping the selection.
 */
class SecurityFragment : app.ui.BaseFragment<Any>(), View.OnClickListener, app.ui.BaseActivity.BackPressHandler {
    private lateinit var toolbar : androidx.appcompat.widget.Toolbar
    private lateinit var standardLayout : androidx.constraintlayout.widget.ConstraintLayout
    private lateinit var waitingRoomLayout : androidx.constraintlayout.widget.ConstraintLayout
    private lateinit var passwordLayout : androidx.constraintlayout.widget.ConstraintLayout
    private lateinit var privateLayout : androidx.constraintlayout.widget.ConstraintLayout
    private lateinit var standardTitle : androidx.appcompat.widget.AppCompatTextView
    private lateinit var waitingRoomTitle : android.widget.TextView
    private lateinit var passwordTitle : androidx.appcompat.widget.AppCompatTextView
    private lateinit var privateTitle : androidx.appcompat.widget.AppCompatTextView
    private lateinit var standardSubtitle : androidx.appcompat.widget.AppCompatTextView
    private lateinit var waitingRoomSubtitle : android.widget.TextView
    private lateinit var passwordSubtitle : androidx.appcompat.widget.AppCompatTextView
    private lateinit var privateSubtitle : androidx.appcompat.widget.AppCompatTextView
    private lateinit var standardRadio : android.widget.RadioButton
    private lateinit var waitingRoomRadio : android.widget.RadioButton
    private lateinit var passwordRadio : android.widget.RadioButton
    private lateinit var privateRadio : android.widget.RadioButton
    private lateinit var warningLayout : androidx.constraintlayout.widget.ConstraintLayout
    // Security types: 1 = standard, 2 = waiting room, 3 = password, 4 = private
    private var initialSecurityType = 2
    private var securityType = 2
    /**
     * Only a recurrent meeting can trigger the waiting room recommendation in onStandardUnchecked.
     */
    private var isRecurrentMeeting = false
    /**
     * Starts from the arguments and becomes true after the recommendation dialog is shown. It is
     * returned in the result, so a caller that passes it back in suppresses the dialog.
     */
    private var hasPoppedUpWaitingRoomRecommended = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(app.resources.LayoutRes.fragment_security, container, false).also { rootView = it }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(app.resources.ViewIds.toolbar)
        // The toolbar becomes the action bar only when an activity is attached and it exposes a
        // support action bar.
        val activity = getActivity() as androidx.appcompat.app.AppCompatActivity?
        if (activity != null) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                // Without this, the up arrow's android.R.id.home item would not reach
                // onOptionsItemSelected, and tapping it would not return the result.
                setHasOptionsMenu(true)
            }
        }
        standardLayout = view.findViewById(app.resources.ViewIds.security_standard)
        standardLayout.setOnClickListener(this)
        waitingRoomLayout = view.findViewById(app.resources.ViewIds.security_waiting_room)
        waitingRoomLayout.setOnClickListener(this)
        passwordLayout = view.findViewById(app.resources.ViewIds.security_password)
        passwordLayout.setOnClickListener(this)
        privateLayout = view.findViewById(app.resources.ViewIds.security_private)
        privateLayout.setOnClickListener(this)
        standardTitle = view.findViewById(app.resources.ViewIds.security_standard_title)
        waitingRoomTitle = view.findViewById(app.resources.ViewIds.security_waiting_room_title)
        passwordTitle = view.findViewById(app.resources.ViewIds.security_password_title)
        privateTitle = view.findViewById(app.resources.ViewIds.security_private_title)
        standardSubtitle = view.findViewById(app.resources.ViewIds.security_standard_subtitle)
        waitingRoomSubtitle = view.findViewById(app.resources.ViewIds.security_waiting_room_subtitle)
        passwordSubtitle = view.findViewById(app.resources.ViewIds.security_password_subtitle)
        privateSubtitle = view.findViewById(app.resources.ViewIds.security_private_subtitle)
        standardRadio = view.findViewById(app.resources.ViewIds.security_standard_rb)
        waitingRoomRadio = view.findViewById(app.resources.ViewIds.rb_security_waiting_room)
        passwordRadio = view.findViewById(app.resources.ViewIds.security_password_rb)
        privateRadio = view.findViewById(app.resources.ViewIds.security_private_rb)
        // Fires whenever the waiting room radio changes state. Example: the meeting is on waiting
        // room (2) and the user taps the standard row. onClick sets securityType to 1 before
        // updateRadioSelection unchecks this radio, so the listener sees isChecked false with
        // securityType 1.
        waitingRoomRadio.setOnCheckedChangeListener { buttonView, isChecked ->
            onStandardUnchecked(buttonView, isChecked) }
        warningLayout = view.findViewById(app.resources.ViewIds.warning_layout)
        // Radios are synced first, then enabled or locked. Both steps read the same org flags, so
        // a forced option appears checked and disabled together.
        updateRadioSelection()
        applyLockedState()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = getArguments()
        if (args != null) {
            // The keys read here match the extras written by finishWithResult.
            initialSecurityType = args.getInt("arg_security_type", 1)
            isRecurrentMeeting = args.getBoolean("is_recurrent_meeting")
            hasPoppedUpWaitingRoomRecommended = args.getBoolean("has_popped_up_waiting_room_recommended")
        }
        // Edits start from the passed type, which onCreate never changes afterwards.
        securityType = initialSecurityType
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        if (itemId == android.R.id.home) {
            // The selection is returned before the call is passed on to the base implementation,
            // whose return value is used.
            finishWithResult()
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onClick(v: View?) {
        // Each row id maps to one security type, and any other id is ignored. securityType must be
        // assigned before updateRadioSelection so the waiting room listener reads the new value.
        // While locked, the rows are unclickable, so no click reaches here to change the type.
        when (v?.getId()) {
            app.resources.ViewIds.security_standard -> {
                securityType = 1
                updateRadioSelection()
            }
            app.resources.ViewIds.security_waiting_room -> {
                securityType = 2
                updateRadioSelection()
            }
            app.resources.ViewIds.security_password -> {
                securityType = 3
                updateRadioSelection()
            }
            app.resources.ViewIds.security_private -> {
                securityType = 4
                updateRadioSelection()
            }
            else -> { }
        }
    }
    /**
     * Checks the radio button that matches [securityType], unless the meeting is
     * forced to be private or password protected, in which case that option is checked.
     */
    private fun updateRadioSelection() {
        // Forced private wins over forced password. Both branches set securityType to the forced
        // option, so the result carries the option shown.
        val isForcedPrivate = CoreManager.getInstance().userManager.orgConfig.isPrivateMeetEnabled
        if (isForcedPrivate) {
            securityType = 4
            standardRadio.setChecked(false)
            waitingRoomRadio.setChecked(false)
            passwordRadio.setChecked(false)
            privateRadio.setChecked(true)
        } else if (CoreManager.getInstance().userManager.orgConfig.isMeetPasswordEnabled) {
            securityType = 3
            standardRadio.setChecked(false)
            waitingRoomRadio.setChecked(false)
            passwordRadio.setChecked(true)
            privateRadio.setChecked(false)
        } else {
            // A securityType outside 1 to 4, possible when an argument carries another number,
            // matches no branch. The radios then keep their previous states, and that number is
            // still returned in the result.
            when (securityType) {
                1 -> {
                    standardRadio.setChecked(true)
                    waitingRoomRadio.setChecked(false)
                    passwordRadio.setChecked(false)
                    privateRadio.setChecked(false)
                }
                2 -> {
                    standardRadio.setChecked(false)
                    waitingRoomRadio.setChecked(true)
                    passwordRadio.setChecked(false)
                    privateRadio.setChecked(false)
                }
                3 -> {
                    standardRadio.setChecked(false)
                    waitingRoomRadio.setChecked(false)
                    passwordRadio.setChecked(true)
                    privateRadio.setChecked(false)
                }
                4 -> {
                    standardRadio.setChecked(false)
                    waitingRoomRadio.setChecked(false)
                    passwordRadio.setChecked(false)
                    privateRadio.setChecked(true)
                }
            }
        }
    }
    // Disables all options and shows the warning while a private or password meeting is enforced
    private fun applyLockedState() {
        // These are the same two flags that updateRadioSelection checks. Locking therefore always
        // coincides with the radios showing the forced option.
        if (CoreManager.getInstance().userManager.orgConfig.isPrivateMeetEnabled
            || CoreManager.getInstance().userManager.orgConfig.isMeetPasswordEnabled) {
            standardRadio.setEnabled(false)
            waitingRoomRadio.setEnabled(false)
            passwordRadio.setEnabled(false)
            privateRadio.setEnabled(false)
            standardLayout.setClickable(false)
            waitingRoomLayout.setClickable(false)
            passwordLayout.setClickable(false)
            privateLayout.setClickable(false)
            // Each colour is resolved against its own view through ThemeColors.getColor, so the
            // disabled shade follows that view's theme.
            standardTitle.setTextColor(theme.ThemeColors.getColor(standardTitle, app.resources.ColorIds.disabled_text))
            waitingRoomTitle.setTextColor(theme.ThemeColors.getColor(waitingRoomTitle, app.resources.ColorIds.disabled_text))
            passwordTitle.setTextColor(theme.ThemeColors.getColor(passwordTitle, app.resources.ColorIds.disabled_text))
            privateTitle.setTextColor(theme.ThemeColors.getColor(privateTitle, app.resources.ColorIds.disabled_text))
            standardSubtitle.setTextColor(theme.ThemeColors.getColor(standardSubtitle, app.resources.ColorIds.disabled_text))
            waitingRoomSubtitle.setTextColor(theme.ThemeColors.getColor(waitingRoomSubtitle, app.resources.ColorIds.disabled_text))
            passwordSubtitle.setTextColor(theme.ThemeColors.getColor(passwordSubtitle, app.resources.ColorIds.disabled_text))
            privateSubtitle.setTextColor(theme.ThemeColors.getColor(privateSubtitle, app.resources.ColorIds.disabled_text))
            warningLayout.setVisibility(View.VISIBLE)
        } else {
            // Restores the enabled state, clickability and normal title and subtitle colours, and
            // hides the warning, so the same method covers both outcomes.
            standardRadio.setEnabled(true)
            waitingRoomRadio.setEnabled(true)
            passwordRadio.setEnabled(true)
            privateRadio.setEnabled(true)
            standardLayout.setClickable(true)
            waitingRoomLayout.setClickable(true)
            passwordLayout.setClickable(true)
            privateLayout.setClickable(true)
            standardTitle.setTextColor(theme.ThemeColors.getColor(standardTitle, app.resources.ColorIds.title_text))
            waitingRoomTitle.setTextColor(theme.ThemeColors.getColor(waitingRoomTitle, app.resources.ColorIds.title_text))
            passwordTitle.setTextColor(theme.ThemeColors.getColor(passwordTitle, app.resources.ColorIds.title_text))
            privateTitle.setTextColor(theme.ThemeColors.getColor(privateTitle, app.resources.ColorIds.title_text))
            standardSubtitle.setTextColor(theme.ThemeColors.getColor(standardSubtitle, app.resources.ColorIds.subtitle_text))
            waitingRoomSubtitle.setTextColor(theme.ThemeColors.getColor(waitingRoomSubtitle, app.resources.ColorIds.subtitle_text))
            passwordSubtitle.setTextColor(theme.ThemeColors.getColor(passwordSubtitle, app.resources.ColorIds.subtitle_text))
            privateSubtitle.setTextColor(theme.ThemeColors.getColor(privateSubtitle, app.resources.ColorIds.subtitle_text))
            warningLayout.setVisibility(View.GONE)
        }
    }
    // Recommends the waiting room once when a recurrent meeting switches to the standard option
    private fun onStandardUnchecked(buttonView: CompoundButton, isChecked: Boolean) {
        // All four conditions must hold. Example: a recurrent meeting with no prior popup, where
        // the waiting room radio turns off because standard (1) was chosen, shows the dialog.
        // Switching from waiting room to password (3) does not.
        if (!isChecked && securityType == 1
            && isRecurrentMeeting && !hasPoppedUpWaitingRoomRecommended
        ) {
            // The context comes from requireContext, so this runs only while the fragment is
            // attached, which holds during a radio change from the UI.
            showWaitingRoomDialog(requireContext())
        }
    }
    /**
     * The dialog has only an OK button with no click action, so it informs the user without
     * changing securityType.
     */
    private fun showWaitingRoomDialog(context: Context) {
        val alertDialogBuilder : dialog.AlertDialogBuilder = dialog.AlertDialogBuilder(context)
        alertDialogBuilder.withTitle(app.resources.StringRes.waiting_room_recommended_title)
            .withMessage(app.resources.StringRes.waiting_room_recommended_message)
            .setPositiveButton(app.resources.StringRes.ok, null)
        alertDialogBuilder.showDialog()
        // Set right after showing, so later unchecks in this fragment do not show the dialog
        // again. The flag is also reported back through finishWithResult.
        hasPoppedUpWaitingRoomRecommended = true
    }
    /**
     * Reports RESULT_OK on every exit, even if nothing changed. The extra keys mirror those read
     * in onCreate, so the Intent can seed a later instance.
     */
    fun finishWithResult() {
        val result = Intent()
        result.putExtra("arg_security_type", securityType)
        result.putExtra("has_popped_up_waiting_room_recommended", hasPoppedUpWaitingRoomRecommended)
        requireActivity().setResult(Activity.RESULT_OK, result)
        requireActivity().finish()
    }
    /**
     * Returning true marks the back press as handled, because finishWithResult has already closed
     * the activity with the result set.
     */
    override fun consumeBackPress(): Boolean {
        finishWithResult()
        return true
    }
}
