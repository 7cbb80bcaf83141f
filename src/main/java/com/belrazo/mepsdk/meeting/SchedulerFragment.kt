/*
 * Lets a user set up a meeting request before preview. It shows the participant list, the
 * duration, the scheduling window in days, the security type and the session switches, and it
 * writes each change into viewModel.meetInputData. The view model must be assigned through
 * Factory.create before onViewCreated runs, because that method and every callback read it. Edits
 * that change who attends or when call queryMeetRequestTimeSlots: invites, host changes, removals,
 * duration and window. The queryStatus observer then drives the result banner and the toolbar Next
 * action. Next builds the request and adds an ActionPreviewFragment on top that shares the same
 * view model.
 */
package com.belrazo.mepsdk.meeting

import android.content.DialogInterface
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ApplicationDelegate
import app.feed.CoreManager
import app.resources.ColorIds
import app.resources.ColorRes
import app.resources.DrawableIds
import app.resources.FeatureFlags
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView

import math.MathUtils

import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.action.ActionPreviewFragment
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.contact2.ContactInfo
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.invitation.InviteActivity
import com.belrazo.mepsdk.meetflow.RadioListAdapter
import com.belrazo.mepsdk.meetflow.SecurityFragment
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.PhoneNumberFormatter
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

import theme.ThemeColors
import dialog.AlertDialogBuilder

import kotlin.math.min

/**
 * Implements View.OnClickListener only for the security row; onClick ignores any other view id.
 */
class SchedulerFragment : BaseFragment2(), View.OnClickListener {
    /**
     * Assigned by Factory.create before the view is created, and handed again to a restored
     * ActionPreviewFragment in onViewCreated. Being lateinit, reading it before assignment throws.
     */
    lateinit var viewModel: MeetRequestViewModel

    private lateinit var resultIcon: ImageView
    private lateinit var resultText: TextView
    private lateinit var resultLayout: View
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var participantCountText: TextView
    private lateinit var participantRecycler: RecyclerView
    private lateinit var adapter: ParticipantAdapter
    private lateinit var inviteText: TextView
    private lateinit var durationText: TextView
    private lateinit var scheduleWindowText: TextView
    private lateinit var securityLayout: View
    private lateinit var securityText: TextView
    private lateinit var recordSwitch: MaterialSwitch
    private lateinit var hostVideoSwitch: MaterialSwitch
    private lateinit var participantVideoSwitch: MaterialSwitch
    private lateinit var hostMuteSwitch: MaterialSwitch
    /**
     * Null until onCreateOptionsMenu runs. While it is null, updateNextEnabled does nothing, so
     * any enable state set earlier is dropped and then recomputed when the menu is built.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * Created by the first duration dialog and kept for later ones, so its selectedIndex carries
     * the last choice into every later dialog.
     */
    private var durationAdapter: RadioListAdapter? = null

    /**
     * Choices in minutes. The picker's row index maps straight into this list, so the order here
     * is the order shown, and applyDuration reads the value at the selected index.
     */
    private val durations = listOf(15, 30, 45, 60, 90, 120)

    /**
     * Receives the contacts picked in InviteActivity under the "contacts" extra. A cancelled
     * result, or one without data, leaves the list, the count and the slot query untouched.
     */
    private val inviteLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d("AbsSchedulerFragment", "mInviteContactsLauncher result={}", result)
            val data = result.data
            if (result.resultCode == android.app.Activity.RESULT_OK && data != null) {
                val list = data.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
                if (list != null) {
                    viewModel.removeDuplicateContacts(list)
                    // When participants is null nothing is appended, yet addUserObjects, the row
                    // refresh and the slot rule below still run.
                    viewModel.meetInputData.participants?.addAll(list)
                    viewModel.addUserObjects(list)
                    // The adapter reads buildParticipants on every bind and keeps no list of its
                    // own, so a full refresh is all it needs.
                    adapter.notifyDataSetChanged()

                    // The loop stops at the first User2. Example: [GoogleContact, User2] sets the
                    // flag on the second entry, while [GoogleContact, LocalContact] leaves it
                    // false.
                    var existNonBoardContacts = false
                    if (list.isNotEmpty()) {
                        for (contactInfo in list) {
                            if (contactInfo.target is User2) {
                                existNonBoardContacts = true
                                break
                            }
                        }
                    }

                    // If any returned contact is a User2, slots are always queried again.
                    // Otherwise, with only other contact types, the query runs only when the list
                    // reaches exactly 2 participants.
                    if (existNonBoardContacts) {
                        viewModel.queryMeetRequestTimeSlots()
                    } else {
                        if (viewModel.meetInputData.buildParticipants().size == 2) {
                            viewModel.queryMeetRequestTimeSlots()
                        }
                    }
                }
                // Runs for every OK result that has data, even when the contacts extra is missing,
                // so the invite row's enabled state is always rechecked.
                updateParticipantCount()
            }
        }

    /**
     * SecurityFragment returns its choice under "arg_security_type" using the same 1 to 4 codes
     * that onClick sends.
     */
    private val securityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d("AbsSchedulerFragment", "mSecurityLauncher result={}", result)
            val data = result.data
            if (result.resultCode == android.app.Activity.RESULT_OK && data != null) {
                // An OK result must carry extras here, because the non-null assertion throws
                // otherwise.
                val bundle = data.extras!!
                // getInt gives 0 when the key is absent, and 0 matches no branch in
                // applySecurityType, so the session flags stay as they were.
                val securityType = bundle.getInt("arg_security_type")
                applySecurityType(securityType)
                // The chosen type can be overridden here: a session limit forces type 4 again, and
                // an org password rule forces type 3.
                updateSecurityText()
            }
        }

    /**
     * Next stays disabled whenever there is no host, whatever the caller passes. The flag goes on
     * the action view, not the MenuItem, because the item shows a custom ActionTextView that takes
     * the click.
     */
    private fun updateNextEnabled(isEnabled: Boolean) {
        val host = viewModel.meetInputData.host
        nextMenuItem?.actionView?.apply {
            if (host == null) {
                setEnabled(false)
            } else {
                setEnabled(isEnabled)
            }
        }
    }

    // 1: unlocked, 2: waiting room, 3: password protected, 4: private
    private fun applySecurityType(securityType: Int) {
        // Each code sets all three flags, so at most one of them is on afterwards. Any other
        // value, or a null session, changes nothing.
        when (securityType) {
            1 -> {
                viewModel.meetInputData.session?.apply {
                    isPrivate = false
                    isPasswordProtected = false
                    enableWaitingRoom = false
                }
            }

            2 -> {
                viewModel.meetInputData.session?.apply {
                    isPrivate = false
                    isPasswordProtected = false
                    enableWaitingRoom = true
                }
            }

            3 -> {
                viewModel.meetInputData.session?.apply {
                    isPrivate = false
                    isPasswordProtected = true
                    enableWaitingRoom = false
                }
            }

            4 -> {
                viewModel.meetInputData.session?.apply {
                    isPrivate = true
                    isPasswordProtected = false
                    enableWaitingRoom = false
                }
            }
        }
    }

    /**
     * Hides the keyboard and clears focus, then calls buildMeetRequest before the preview fragment
     * is created, so the preview finds the finished request in the shared view model.
     */
    private fun goToPreview() {
        UiUtils.hideActivityKeyboard(requireActivity())
        rootView.clearFocus()
        viewModel.buildMeetRequest()

        // add, rather than replace, keeps this fragment and its views under the preview, and back
        // pops the preview. The tag lets onViewCreated find the preview after re-creation.
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.fragment_container,
                ActionPreviewFragment.createFragment(viewModel),
                "action_preview_fragment"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * The cap is the session user limit but never above 10, and a limit of 0 counts as no limit,
     * giving 10. Example: with a limit of 6 and 6 participants, 6 < 6 is false, so the invite row
     * is disabled.
     */
    private fun updateParticipantCount() {
        val count = viewModel.meetInputData.buildParticipants().size

        val maxUsers = UserCapUtil.getSessionUsersMax().toInt()
        val maxParticipants = if (maxUsers != 0) min(10, maxUsers) else 10

        inviteText.isEnabled = count < maxParticipants

        // The count is passed twice: once to pick the plural form and once as the format argument.
        participantCountText.text =
            ApplicationDelegate.getQuantityString2(PluralRes.participant_count, count, count)
    }

    private fun updateDurationText() {
        durationText.text = getString(
            StringRes.duration_minutes,
            viewModel.meetInputData.duration
        )
    }

    /**
     * Inflates a fresh list view on every call but reuses one adapter, so the previous choice
     * stays checked in later dialogs.
     */
    private fun showDurationPicker() {
        val layoutInflater = requireActivity().layoutInflater
        val dialogView = layoutInflater.inflate(LayoutRes.dialog_duration_list, null)

        val texts = durations.map { getString(StringRes.duration_option, it) }

        val mRecyclerView = dialogView.findViewById<RecyclerView>(ViewIds.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // dpToPx uses system display metrics. Example: at density 2.0, 8 dp gives 16 px of top and
        // bottom padding.
        val padding = dpToPx(8f).toInt()
        mRecyclerView.setPadding(0, padding, 0, padding)

        if (durationAdapter == null) {
            durationAdapter = RadioListAdapter().apply {
                setItems(texts)
                // A duration that is not in the list makes indexOf return -1, and the selection
                // then falls back to index 1, the 30 minute entry.
                selectedIndex = durations.indexOf(viewModel.meetInputData.duration)
                if (selectedIndex < 0) {
                    selectedIndex = 1
                }
            }
        }

        val dialog = AlertDialogBuilder(requireContext())
            .setView(dialogView)
            .show()

        // The listener is set after show returns, so it captures this dialog instance. A row tap
        // applies the choice and closes the dialog.
        durationAdapter!!.setListener { applyDuration(dialog) }

        // The adapter is attached only after its listener points at the current dialog, so a
        // reused adapter never closes an older one.
        mRecyclerView.adapter = durationAdapter
    }

    /**
     * Takes the adapter's selectedIndex as the chosen row. Only a changed value updates the label
     * and queries slots again, so tapping the current choice just closes the dialog.
     */
    private fun applyDuration(dialog: AlertDialog) {
        dialog.dismiss()

        val oldValue = viewModel.meetInputData.duration
        if (oldValue != durations[durationAdapter!!.selectedIndex]) {
            viewModel.meetInputData.duration =
                durations[durationAdapter!!.selectedIndex]

            updateDurationText()

            viewModel.queryMeetRequestTimeSlots()
        }
    }

    /**
     * dialog is a var captured by the watcher's provider lambda. It stays null until show returns,
     * so the watcher cannot reach the button before then.
     */
    private fun showWindowDialog() {
        var dialog: AlertDialog? = null
        val layoutInflater = requireActivity().layoutInflater
        val dialogView = layoutInflater.inflate(
            LayoutRes.dialog_schedule_window,
            null
        )

        val textInputEditText =
            dialogView.findViewById<TextInputEditText>(ViewIds.text_input_edit_text)
        // The text is set before the watcher is attached, so the initial value is not run through
        // the clamp and does not touch the button.
        textInputEditText.setText(viewModel.meetInputData.scheduleWindow.toString())
        textInputEditText.addTextChangedListener(DurationTextWatcher(textInputEditText) { dialog })

        dialog = AlertDialogBuilder(requireContext())
            .setTitle(StringRes.schedule_window_title)
            .setView(dialogView)
            .setPositiveButton(
                getString(StringRes.schedule_window_confirm)
            ) { _, _ -> applyWindowInput(textInputEditText) }
            .show()
    }

    /**
     * An empty field is skipped, leaving the window unchanged. A value equal to the current one
     * also skips the label update and the slot query.
     */
    private fun applyWindowInput(editText: TextInputEditText) {
        val input = editText.text.toString()
        if (input.isNotEmpty()) {
            val newValue = input.toInt()
            if (viewModel.meetInputData.scheduleWindow != newValue) {
                viewModel.meetInputData.scheduleWindow = newValue

                // The label is rewritten here with the same format that updateScheduleWindow uses
                // when the view is created.
                scheduleWindowText.text = getString(
                    StringRes.schedule_window_days,
                    viewModel.meetInputData.scheduleWindow
                )

                viewModel.queryMeetRequestTimeSlots()
            }
        }

        // Hides the keyboard after 500 ms, posted on the summary text view. This runs whether or
        // not the value changed, including for empty input.
        scheduleWindowText.postDelayed(
            { UiUtils.hideSoftInputView(activity, editText) }, 500
        )
    }

    private fun updateScheduleWindow() {
        scheduleWindowText.text = getString(
            StringRes.schedule_window_days,
            viewModel.meetInputData.scheduleWindow
        )
    }

    /**
     * Org and plan rules win over the session. A session limit (isEnterpriseSubscriptionPlan)
     * forces private, type 4; otherwise an org password rule forces password, type 3. Only when
     * neither applies does the label follow the session flags. In that case a null session leaves
     * the text as it was.
     */
    private fun updateSecurityText() {
        val isEnterpriseSubscriptionPlan =
            CoreManager.getInstance().userManager.syncManager.isSessionLimitEnabled
        if (isEnterpriseSubscriptionPlan) {
            securityText.text = resources.getString(StringRes.security_private)
            applySecurityType(4)
        } else {
            val isMeetingPasswordRequired =
                CoreManager.getInstance().userManager.currentOrg.isMeetPasswordEnabled
            if (isMeetingPasswordRequired) {
                securityText.text = resources
                    .getString(StringRes.security_password)
                applySecurityType(3)
            } else {
                val session = viewModel.meetInputData.session
                if (session != null) {
                    // The flags are checked in the order waiting room, password, private, which is
                    // the reverse of onClick. Since applySecurityType sets at most one of them,
                    // both orders give the same answer.
                    if (session.enableWaitingRoom == true) {
                        securityText.setText(StringRes.security_waiting_room)
                    } else if (session.isPasswordProtected == true) {
                        securityText.setText(StringRes.security_password)
                    } else if (session.isPrivate == true) {
                        securityText.setText(StringRes.security_private)
                    } else {
                        securityText.text =
                            resources.getString(StringRes.security_none)
                    }
                }
            }
        }
    }

    // 401: querying, 402: slots found, 403: query failed, 404: hidden
    private fun showCheckResult(state: Int, count: Int = 0) {
        // Codes other than the four listed change nothing on screen.
        when (state) {
            401 -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.VISIBLE
                resultIcon.visibility = View.GONE
                resultText.text = getString(StringRes.checking_availability)
                resultText.setTextColor(ThemeColors.resolveColor(resultText, ColorIds.textColorSecondary))
                resultLayout.setBackgroundColor(
                    ThemeColors.resolveColor(
                        resultLayout,
                        ColorIds.colorStatusSurface
                    )
                )
            }

            402 -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.GONE
                resultIcon.visibility = View.VISIBLE
                resultIcon.setImageResource(DrawableIds.ic_status_success)

                // Counts above 99 are capped for display: 150 shows as "99+", and 42 shows as
                // "42".
                val matchCount = if (count > 99) "99+" else count.toString()
                resultText.text = getString(
                    if (viewModel.meetInputData.hasGroupAssignee()) StringRes.available_slots_group else StringRes.available_slots,
                    matchCount
                )
                resultText.setTextColor(ThemeColors.resolveColor(resultText, ColorIds.textColorOnStatus))
                resultLayout.setBackgroundColor(resources.getColor(ColorRes.status_success_background))
            }

            403 -> {
                resultLayout.visibility = View.VISIBLE
                progressIndicator.visibility = View.GONE
                resultIcon.visibility = View.VISIBLE
                resultIcon.setImageResource(DrawableIds.ic_status_failure)

                resultText.text = getString(StringRes.availability_check_failed)
                resultText.setTextColor(ThemeColors.resolveColor(resultText, ColorIds.textColorOnStatus))
                resultLayout.setBackgroundColor(resources.getColor(ColorRes.status_failure_background))
            }

            404 -> {
                // Only the container is hidden. Child visibility and colours from the earlier
                // state stay as they were until the next visible state sets them again.
                resultLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Converts with Resources.getSystem() metrics, so the result follows the device density and
     * not the fragment's own context.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    /**
     * addHost, showProfile and launchEdit are the local ids 1, 2 and 3 from bindLongClick, passed
     * on through showContextMenu. The contact arrives as Any? and each branch casts it. Every path
     * returns true, so the click is always consumed.
     */
    private fun onContextItemClick(
        addHost: Int,
        contactObject: Any?,
        showProfile: Int,
        launchEdit: Int,
        contactInfo: ContactInfo<*>,
        menuItem: MenuItem
    ): Boolean {
        val id = menuItem.itemId
        when (id) {
            addHost -> {
                // The cast holds because showContextMenu adds the host item only for User2 targets
                // that are enabled and are not team entries.
                val contact = contactObject as User2
                // A bot becomes host only after the confirmation in showAddConfirm; any other user
                // becomes host at once.
                if (contact.isBot) {
                    showAddConfirm(contact)
                } else {
                    viewModel.meetInputData.host = contact
                    val participants = viewModel.meetInputData.participants
                    if (participants != null) {
                        // Matched by userId, so the new host is added to participants only if
                        // missing. A null participants list skips the add but still sets the host.
                        val exist = participants.any { it.userId2 == contact.userId }
                        if (!exist) {
                            participants.add(ContactInfo.fromUser(contact))
                        }
                    }

                    adapter.notifyDataSetChanged()

                    showMessage()
                }
            }

            // Team entries open the team profile. The else branch casts to User2; the profile
            // item is only added for User2 targets.
            showProfile -> if (contactObject is BoardUser && contactObject.isBoardMemberType) {
                val intent = TeamProfileDetailsActivity.newTeamIntent(
                    activity,
                    contactObject.userGroup,
                    false
                )
                startActivity(intent)
                // This early return gives the same result as the final return true.
                return true
            } else {
                val contact = contactObject as User2
                // An empty userId skips opening the profile, so the menu simply closes.
                if (contact.userId.isNotEmpty()) {
                    startActivity(
                        ProfileDetailsActivity.createChatMeetEditIntent(
                            requireContext(),
                            contact,
                            true,
                            true
                        )
                    )
                }
            }

            launchEdit -> showRemoveConfirm(contactInfo)
        }
        return true
    }

    /**
     * A short snackbar on rootView announcing the host change, shared by the bot and non-bot host
     * paths.
     */
    fun showMessage() {
        SnackbarUtils.showSnackbarFromResId(
            rootView,
            StringRes.host_changed,
            Snackbar.LENGTH_SHORT
        )
    }

    /**
     * Any target that is not a User2 is named as a guest. Removing a user always queries
     * slots again. Removing a guest does so only when at most one participant remains.
     */
    private fun showRemoveConfirm(item: ContactInfo<*>) {
        var name = getString(StringRes.Guest)
        var isGuest = true
        val target = item.target
        if (target is User2) {
            name = ActorNames.getDisplayNameOfEntity(target)
            isGuest = false
        }

        // The list changes only on the positive button; cancel closes without touching the
        // participants.
        AlertDialogBuilder(requireContext())
            .setMessage(getString(StringRes.remove_participant_message, name))
            .setPositiveButton(StringRes.remove_confirm) { dialog, which ->
                viewModel.meetInputData.participants?.remove(item)
                adapter.notifyDataSetChanged()

                updateParticipantCount()

                val userCount = viewModel.meetInputData.buildParticipants().size
                // Example: removing a guest with two participants left leaves 1, so slots are
                // queried again. Removing a guest from three leaves 2, and no query runs.
                if (!isGuest || userCount <= 1) {
                    viewModel.queryMeetRequestTimeSlots()
                }
            }
            .setNegativeButton(StringRes.remove_cancel, null)
            .show()
    }

    /**
     * Not cancelable, so the dialog closes only through its two buttons, and only confirm makes
     * the bot the host.
     */
    fun showAddConfirm(contact: User2) {
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.change_host_title)
            .setCancelable(false)
            .setMessage(StringRes.change_host_message)
            .setNegativeButton(getString(StringRes.change_host_cancel)) { dialog, which -> dialog.dismiss() }
            .setPositiveButton(
                getString(StringRes.change_host_confirm),
            ) { dialog, which -> onAddConfirmed(contact, dialog) }
            .show()
    }

    /**
     * Follows the same steps as the direct host path, then also recomputes Next. Next is on only
     * when slots exist and more than one participant remains, and updateNextEnabled still keeps it
     * off without a host.
     */
    private fun onAddConfirmed(contact: User2, dialog: DialogInterface) {
        viewModel.meetInputData.host = contact
        val participants = viewModel.meetInputData.participants
        if (participants != null) {
            var exist = false
            for (contactInfo in participants) {
                if (contactInfo.userId2 == contact.userId) {
                    exist = true
                    break
                }
            }
            if (!exist) {
                participants.add(ContactInfo.fromUser(contact))
            }
        }

        adapter.notifyDataSetChanged()

        val participantCount = viewModel.meetInputData.buildParticipants().size
        val timeSlots = viewModel.timeSlots
        // Example: 3 slots and 2 participants enable Next. Null or empty slots, or a single
        // participant, disable it.
        updateNextEnabled(!(timeSlots == null || timeSlots.isEmpty()) && participantCount > 1)
        showMessage()

        dialog.dismiss()
    }

    override fun onClick(v: View?) {
        // The non-null assertion throws on a null view. The flags are checked private, then
        // password, then waiting room. The default of 1, unlocked, also covers a null session.
        if (v!!.id == ViewIds.layout_security) {
            val bundle = Bundle()
            val session = viewModel.meetInputData.session
            var securityType = 1
            if (session != null) {
                if (session.isPrivate == true) {
                    securityType = 4
                } else if (session.isPasswordProtected == true) {
                    securityType = 3
                } else if (session.enableWaitingRoom == true) {
                    securityType = 2
                }
            }
            bundle.putInt("arg_security_type", securityType)
            bundle.putBoolean(
                "has_popped_up_waiting_room_recommended",
                false
            )
            bundle.putBoolean("is_recurrent_meeting", false)
            UiUtils.launchStackActivity(
                requireContext(),
                securityLauncher,
                MXStackActivity::class.java,
                SecurityFragment::class.java.name,
                bundle
            )
        }
    }

    /**
     * menu.clear removes items added by super or by earlier passes, so only one Next item exists.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()

        val itemNext = menu.add(
            2023,
            316,
            0,
            StringRes.Next,
        )
        // MenuItem.contentDescription can only be set from API 26 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            itemNext.contentDescription = getString(StringRes.next_description)
        }
        itemNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // The custom action view handles the tap itself, so this item never reaches
        // onOptionsItemSelected.
        itemNext.setActionView(
            ActionTextView(requireContext()).apply {
                text = getString(StringRes.Next)
                setOnClickListener(View.OnClickListener { v -> goToPreview() })
            })
        nextMenuItem = itemNext

        val count = viewModel.meetInputData.buildParticipants().size

        // Without phone numbers, missing or empty slots keep Next off. Otherwise Next needs more
        // than one participant. Example: phone numbers present, no slots and 2 participants turn
        // Next on.
        if (!viewModel.containsPhoneNumbers) {
            val timeSlots = viewModel.timeSlots
            if (timeSlots == null || timeSlots.isEmpty()) {
                updateNextEnabled(false)
                return
            }
        }
        updateNextEnabled(count > 1)
    }

    /**
     * rootView is not declared in this class. It is assigned here and used later by goToPreview
     * and the snackbars.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
            LayoutRes.fragment_meet_scheduler, container, false
        )
        return rootView
    }

    /**
     * Reads viewModel straight away, so Factory.create must have set it first. After re-creation,
     * a preview fragment already on the back stack gets this view model again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)

        val fragment = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        if (fragment is ActionPreviewFragment) {
            fragment.viewModel = viewModel
        }

        // Prepares meetInputData before any of the reads below.
        viewModel.initMeetInputData()

        // Mirrors the query state onto the banner and Next. Only SUCCESS and NONEEDQUERY enable
        // Next, and NONEEDQUERY hides the banner just as HIDE does. Any other state is ignored.
        viewModel.queryStatus.observe(viewLifecycleOwner) { queryState ->
            when (queryState) {
                QueryState.QUERYING -> {
                    updateNextEnabled(false)
                    showCheckResult(401)
                }

                QueryState.SUCCESS -> {
                    updateNextEnabled(true)
                    // The total adds up the slots of every time slot group. Example: groups of 3
                    // and 5 slots show 8. Null timeSlots show 0.
                    var matchCount = 0
                    val timeSlots = viewModel.timeSlots
                    if (timeSlots != null) {
                        for (timeSlot in timeSlots) {
                            matchCount += timeSlot.slots.size
                        }
                    }
                    showCheckResult(402, matchCount)
                }

                QueryState.FAILED -> {
                    updateNextEnabled(false)
                    showCheckResult(403)
                }

                QueryState.HIDE -> {
                    updateNextEnabled(false)
                    showCheckResult(404)
                }

                QueryState.NONEEDQUERY -> {
                    updateNextEnabled(true)
                    showCheckResult(404)
                }

                else -> {}
            }
        }

        resultIcon =
            view.findViewById<ImageView>(ViewIds.iv_result)
        resultText =
            view.findViewById<TextView>(ViewIds.tv_result)
        resultLayout =
            view.findViewById(ViewIds.layout_check_result)
        progressIndicator =
            view.findViewById(ViewIds.progressBar_action)

        participantCountText =
            view.findViewById<TextView>(ViewIds.tv_participant_count)
        val tvSessionUserLimitText =
            view.findViewById<TextView>(ViewIds.tv_participant_limit)
        // Uses the same cap rule as updateParticipantCount: a limit of 0 gives 10, otherwise the
        // smaller of the limit and 10.
        val sessionUserLimitCount = if (UserCapUtil.getSessionUsersMax()
                .toInt() != 0
        ) min(
            UserCapUtil.getSessionUsersMax()
                .toInt(), 10
        ) else 10
        tvSessionUserLimitText.text = getString(StringRes.participant_limit, sessionUserLimitCount)

        durationText =
            view.findViewById<TextView>(ViewIds.tv_duration)
        scheduleWindowText =
            view.findViewById<TextView>(ViewIds.tv_days)
        scheduleWindowText.text = getString(
            StringRes.schedule_window_days,
            viewModel.meetInputData.scheduleWindow
        )

        view.findViewById<View>(ViewIds.layout_duration).setOnClickListener {
            showDurationPicker()
        }

        view.findViewById<View>(ViewIds.layout_schedule_window).setOnClickListener {
            showWindowDialog()
        }

        securityLayout =
            view.findViewById(ViewIds.layout_security)
        securityLayout.setOnClickListener(this)
        securityText =
            view.findViewById<TextView>(ViewIds.tv_security_type)

        hostVideoSwitch =
            view.findViewById<MaterialSwitch>(ViewIds.switch_host_video_on)
        recordSwitch =
            view.findViewById<MaterialSwitch>(ViewIds.switch_auto_record)
        participantVideoSwitch =
            view.findViewById<MaterialSwitch>(ViewIds.switch_participant_video_on)
        hostMuteSwitch =
            view.findViewById<MaterialSwitch>(ViewIds.switch_host_mute_participant_on)

        // The on-behalf row is shown only when the view model allows requesting on behalf.
        view.findViewById<View>(ViewIds.layout_on_behalf).visibility =
            if (viewModel.canRequestMeetOnBehalf()) View.VISIBLE else View.GONE

        val p2pMeetLayout = view.findViewById<View>(ViewIds.layout_p2p_meet)
        CoreManager.getInstance()
            .binderManager
            .refreshUserBoard()
        // Always hidden, whatever refreshUserBoard does.
        p2pMeetLayout.visibility = View.GONE

        val waitingLayout = view.findViewById<View>(ViewIds.layout_waiting_room)
        CoreManager.getInstance()
            .binderManager
            .refreshUserBoard()
        waitingLayout.visibility = View.GONE

        inviteText =
            view.findViewById<TextView>(ViewIds.tv_invite)
        // The current participants and the session-limit flag go to InviteActivity, and the picked
        // contacts come back through inviteLauncher.
        inviteText.setOnClickListener(View.OnClickListener { v: View? ->
            val intent = InviteActivity.buildIntent(
                activity,
                viewModel.meetInputData.buildParticipants(),
                true,
                CoreManager.getInstance().userManager.syncManager.isSessionLimitEnabled,
                24
            )
            intent.putExtra("session_users_limitation_enabled", true)
            intent.putExtra("arg_contains_myself", true)
            // The value sent under contact_type depends on the admin setting in the current
            // profile settings.
            intent.putExtra(
                "contact_type",
                if (MyProfileInteractorImpl.getInstance()
                        .getSettings().isAdmin
                ) 2 else 3
            )
            inviteLauncher.launch(intent)
        })

        participantRecycler =
            view.findViewById<RecyclerView>(ViewIds.recyclerview_participant)
        participantRecycler.layoutManager =
            FixedLinearLayoutManager(requireContext())
        adapter = ParticipantAdapter()
        participantRecycler.adapter = adapter

        // Each new slot count refreshes both the count text and every row.
        viewModel.timeSlotCount.observe(viewLifecycleOwner) {
            updateParticipantCount()
            adapter.notifyDataSetChanged()
        }

        // The banner starts in the querying state until queryStatus reports otherwise.
        showCheckResult(401)
        updateParticipantCount()
        updateSecurityText()
        updateDurationText()
        updateScheduleWindow()

        // Order matters here. autoRecording is cleared when on-behalf requests are not allowed,
        // then forced on when a meet role can be requested, so the role rule wins. Both video
        // flags are reset to off each time the view is created.
        val session = viewModel.meetInputData.session
        if (session != null) {
            if (!viewModel.canRequestMeetOnBehalf()) {
                session.autoRecording = false
            }

            CoreManager.getInstance()
                .binderManager
                .refreshUserBoard()
            session.hostVideoOn = false
            session.participantVideoOn = false
            if (viewModel.canRequestMeetRole()) {
                session.autoRecording = true
            }
            recordSwitch.isChecked = session.autoRecording == true
            // With a meet role, recording is forced on and its switch is locked.
            recordSwitch.isEnabled = !viewModel.canRequestMeetRole()

            hostVideoSwitch.isChecked = session.hostVideoOn == true
            participantVideoSwitch.isChecked = session.participantVideoOn == true
            hostMuteSwitch.isChecked = session.muteUponEntry == true
        }

        // The listeners are attached after isChecked is set, so the initial values are not written
        // back. With a null session the switches still toggle but store nothing.
        recordSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.session?.autoRecording = isChecked
        }

        hostVideoSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.session?.hostVideoOn = isChecked
        }

        participantVideoSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.session?.participantVideoOn = isChecked
        }

        hostMuteSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.meetInputData.session?.muteUponEntry = isChecked
        }
    }

    /**
     * Holds no list. The count and every row come from buildParticipants each time, so any change
     * to meetInputData shows after notifyDataSetChanged.
     */
    inner class ParticipantAdapter : RecyclerView.Adapter<ParticipantViewHolder>() {
        override fun getItemCount(): Int {
            return viewModel.meetInputData.buildParticipants().size
        }

        override fun onBindViewHolder(holder: ParticipantViewHolder, position: Int) {
            // Assignee ids are rebuilt on each bind. A null assignee list gives an empty one, so
            // no row is labelled assignee.
            val assignees = viewModel.meetInputData.assigneeList
            val assigneeIds = assignees?.map { it.userId }?.toMutableList() ?: mutableListOf()
            val contactInfo = viewModel.meetInputData.buildParticipants()[position]
            val target = contactInfo.target

            var needLongClick = false
            var isMemberEnabled = true

            // Shared views are reset first because recycled holders keep the visibility of earlier
            // rows.
            holder.subtitle().visibility = View.VISIBLE
            holder.myselfLabel().visibility = View.GONE
            holder.teamIcon().visibility = View.GONE
            holder.externalIndicator().visibility = View.GONE

            // Checked before the User2 branch; this target is shown through the User2
            // cover and its userId.
            if (target is WorkflowRole) {
                CoverViews.showMemberCover(holder.avatar(), target as User2)
                // The subtitle is picked in priority order: host and assignee, then host, then
                // assignee, then the role label. Role rows never get a long press, since
                // needLongClick stays false.
                if (target.userId == viewModel.meetInputData.host?.userId && assigneeIds.contains(
                        target.userId
                    )
                ) {
                    holder.subtitle().text = String.format(
                        "%s | %s",
                        getString(StringRes.host_label),
                        getString(StringRes.assignee_label)
                    )
                } else if (target.userId == viewModel.meetInputData.host?.userId) {
                    holder.subtitle().text = getString(StringRes.host_label)
                } else if (assigneeIds.contains(target.userId)) {
                    holder.subtitle().text = getString(StringRes.assignee_label)
                } else {
                    holder.subtitle().text = getString(StringRes.role_label)
                }
                holder.title().text = target.roleLabel
                isMemberEnabled = false
            } else if (target is User2) {
                holder.myselfLabel().visibility = if (target.isMyself2) View.VISIBLE else View.GONE
                holder.title().text = ActorNames.getDisplayNameOfEntity(target)
                // The indicator is visible exactly when MepUiUtil.isExternalRestricted returns
                // true for this target.
                val isExternalUser = !MepUiUtil.isExternalRestricted(target)
                holder.externalIndicator().visibility = if (!isExternalUser) View.VISIBLE else View.GONE

                val noExternal = FeatureFlags.isMeetRestrictionEnabled()
                val noGuest = FeatureFlags.isGuestRestricted()
                // A team entry gets the item cover, a team icon that opens its member list, and an
                // indicator based on the restriction of its userGroup rather than the user.
                if (target is BoardUser && target.isBoardMemberType) {
                    CoverViews.showItemCover(holder.avatar(), target)
                    holder.teamIcon().visibility = View.VISIBLE
                    holder.externalIndicator().visibility = if (MepUiUtil.isRestrictedItem(target.userGroup)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    holder.teamIcon().setOnClickListener { view: View ->
                        this.openMemberList(
                            target,
                            view
                        )
                    }
                } else {
                    // The third argument is true only when the meet restriction flag is on, guests
                    // are not restricted, and the target is not a guest.
                    CoverViews.showMemberAvatarOrSelf(
                        holder.avatar(),
                        target,
                        noExternal && !noGuest && !target.isGuest
                    )
                }

                // Long press outcome: host rows get none; assignees get a menu without remove; all
                // other users get one that includes remove, because isMemberEnabled is false.
                if (target.userId == viewModel.meetInputData.host?.userId && assigneeIds.contains(
                        target.userId
                    )
                ) {
                    holder.subtitle().text = String.format(
                        "%s | %s",
                        getString(StringRes.host_label),
                        getString(StringRes.assignee_label)
                    )
                    isMemberEnabled = false
                } else if (target.userId == viewModel.meetInputData.host?.userId) {
                    holder.subtitle().text = getString(StringRes.host_label)
                    isMemberEnabled = false
                } else if (assigneeIds.contains(target.userId)) {
                    holder.subtitle().text = getString(StringRes.assignee_label)
                    needLongClick = true
                } else {
                    holder.subtitle().text = MepUiUtil.getFullDisplayName(target)
                    needLongClick = true
                    isMemberEnabled = false
                }

                // A disabled user overrides the subtitle chosen above and is dimmed to half alpha.
                // Alpha is reset otherwise because holders are reused.
                if (target.isDisabled) {
                    holder.subtitle().setText(StringRes.deactivated_label)
                    holder.content().alpha = 0.5f
                } else {
                    holder.content().alpha = 1f
                }
            } else {
                if (target is GoogleContact) {
                    CoverViews.showUri(holder.avatar(), null)
                    holder.subtitle().text = target.email
                    holder.title().text = getString(StringRes.Guest)
                } else if (target is LocalContact) {
                    CoverViews.showUri(holder.avatar(), null)
                    holder.subtitle().text = PhoneNumberFormatter.formatContactPhone(contactInfo)
                    holder.title().text = getString(StringRes.Guest)
                }
                // Guest rows always get a long press whose menu offers only remove.
                needLongClick = true
                isMemberEnabled = false
            }

            // Clearing the listener matters for recycled holders that had one from an earlier row.
            if (needLongClick) {
                bindLongClick(holder.rootLayout(), position, isMemberEnabled)
            } else {
                holder.rootLayout().setOnLongClickListener(null)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            type: Int
        ): SchedulerFragment.ParticipantViewHolder {
            return ParticipantViewHolder(
                LayoutInflater
                    .from(requireContext())
                    .inflate(
                        LayoutRes.item_participant,
                        parent,
                        false
                    )
            )
        }

        /**
         * The ids 1, 2 and 3 are local menu ids passed through showContextMenu to
         * onContextItemClick. The target and contactInfo are captured at bind time for this
         * position.
         */
        private fun bindLongClick(view: View, position: Int, isMemberEnabled: Boolean) {
            val contactInfo = viewModel.meetInputData.buildParticipants()[position]
            val target = contactInfo.target
            val addHost = 1
            val showProfile = 2
            val launchEdit = 3
            view.setOnLongClickListener { v: View ->
                showContextMenu(
                    view,
                    target,
                    addHost,
                    showProfile,
                    isMemberEnabled,
                    launchEdit,
                    contactInfo
                ); true
            }
        }

        /**
         * Reached only from the team icon of a BoardUser row, so the cast holds.
         */
        private fun openMemberList(target: Any?, v: View) {
            startActivity(
                TeamMemberListActivity.newIntent(
                    requireContext(),
                    (target as BoardUser).userGroup
                )
            )
        }

        /**
         * Set as host needs an enabled User2 that is not a team entry. View profile needs any
         * User2. Remove needs isMemberEnabled false. An empty menu is not shown; a disabled
         * assignee, for example, gets only view profile.
         */
        private fun showContextMenu(
            v: View,
            contactObject: Any?,
            addHost: Int,
            showProfile: Int,
            isMemberEnabled: Boolean,
            launchEdit: Int,
            contactInfo: ContactInfo<*>
        ): Boolean {
            val popupMenu = PopupMenu(requireContext(), v)
            if (contactObject is User2) {
                if (!contactObject.isDisabled && (contactObject !is BoardUser || !contactObject.isBoardMemberType)) {
                    popupMenu.menu
                        .add(Menu.NONE, addHost, 1, StringRes.set_as_host)
                }
                popupMenu.menu
                    .add(Menu.NONE, showProfile, 1, StringRes.view_profile)
            }
            if (!isMemberEnabled) {
                popupMenu.menu
                    .add(Menu.NONE, launchEdit, 1, StringRes.remove_participant)
            }
            if (popupMenu.menu.size() > 0) {
                popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
                    onContextItemClick(
                        addHost,
                        contactObject,
                        showProfile,
                        launchEdit,
                        contactInfo,
                        menuItem
                    )
                }
                popupMenu.show()
            }
            return true
        }
    }

    /**
     * Looks up each row view once. itemRoot and contentView are the same item view, so dimming
     * content() dims the whole row.
     */
    inner class ParticipantViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        private val rootLayoutView: View
        private val titleView: TextView
        private val subtitleView: TextView
        private val externalIndicatorView: ImageView
        private val avatarView: MXCoverView
        private val myselfLabelView: TextView
        private val iconView: ImageView
        private val itemRoot: View
        private val contentView: View

        init {
            this.itemRoot = itemView
            this.contentView = itemView
            this.rootLayoutView = this.itemRoot.findViewById(ViewIds.layout_root)
            this.titleView =
                this.contentView.findViewById<TextView>(ViewIds.tv_title)
            this.subtitleView =
                this.itemRoot.findViewById<TextView>(ViewIds.tv_subtitle)
            this.externalIndicatorView =
                this.itemRoot.findViewById<ImageView>(ViewIds.external_indicator)
            this.avatarView =
                this.itemRoot.findViewById<MXCoverView>(ViewIds.user_avatar)
            this.myselfLabelView =
                this.itemRoot.findViewById<TextView>(ViewIds.tv_myself)
            this.iconView = this.itemRoot.findViewById<ImageView>(ViewIds.iv_team_members)
        }

        fun avatar(): MXCoverView {
            return this.avatarView
        }

        fun externalIndicator(): ImageView {
            return this.externalIndicatorView
        }

        fun myselfLabel(): TextView {
            return this.myselfLabelView
        }

        fun rootLayout(): View {
            return this.rootLayoutView
        }

        fun subtitle(): TextView {
            return this.subtitleView
        }

        fun teamIcon(): ImageView {
            return this.iconView
        }

        fun title(): TextView {
            return this.titleView
        }

        fun content(): View {
            return this.contentView
        }
    }

    /**
     * Watches the schedule window field. Empty text disables the confirm button, and any other
     * value is clamped to 1..90 before the button is enabled. Example: typing 120 becomes 90, and
     * 0 becomes 1.
     */
    private class DurationTextWatcher(
        private val text: TextInputEditText,
        private val dialogProvider: () -> AlertDialog?
    ) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            if (editable == null || editable.isEmpty()) {
                // dialogProvider returns null until show returns, so edits made before then leave
                // the button alone.
                dialogProvider()?.getButton(DialogInterface.BUTTON_POSITIVE)?.setEnabled(false)
            } else {
                val duration = editable.toString().toInt()
                if (duration > 90) {
                    // setText re-enters this watcher once with the clamped value, which then
                    // passes through unchanged. The cursor is then moved to the end of the new
                    // text.
                    text.setText(90.toString())
                    text.setSelection(text.text.toString().length)
                } else if (duration <= 0) {
                    text.setText(1.toString())
                    text.setSelection(text.text.toString().length)
                }
                dialogProvider()?.getButton(DialogInterface.BUTTON_POSITIVE)?.setEnabled(true)
            }
        }
    }

    companion object Factory {
        val TAG = SchedulerFragment::class.java.simpleName

        /**
         * Sets viewModel directly on the new instance; onViewCreated depends on that having
         * happened.
         */
        fun create(viewModel: MeetRequestViewModel): SchedulerFragment {
            val fragment = SchedulerFragment()
            fragment.viewModel = viewModel
            return fragment
        }
    }
}
