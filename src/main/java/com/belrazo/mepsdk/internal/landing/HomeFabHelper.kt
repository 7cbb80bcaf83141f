/*
 * Drives a home-screen floating action button and the speed-dial menu of action rows that it opens
 * over a dimmed background. The constructor finds the menu rows in the root view and wires each
 * row to a launcher such as invite, new conversation, flow conversation, start meeting or schedule
 * meeting; setHomeFab then wires the main button itself. A tap on the main button reads six
 * permission flags from ClientInternal and the acl manager. If exactly one flag is true, that
 * action runs at once; otherwise the menu opens or closes. saveTabStates stores a snapshot of the
 * flags, and hasTabChanged and isFabMenuAvailable read that snapshot.
 */
package com.belrazo.mepsdk.internal.landing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.schedule.BinderActionController
import com.belrazo.util.Log
import app.feed.AclManager
import app.feed.CoreManager
import app.livechat.MEPClientDelegate
import app.resources.ClientInternal
import app.resources.ColorIds
import app.resources.MepClient
import app.res.ResourceIdsMain
import app.resources.ViewIds
import app.ui3.LogReportHelper
import binder.members.MemberInviter
import theme.ThemeColors

class HomeFabHelper(private val activity: Activity, rootView: View?) {
    /**
     * True only between the open branch of performHomeFab and the next hideFabMenu call; a second
     * tap on the main button uses it to close the menu.
     */
    private var fabMenuOpen: Boolean = false
    @JvmField
    var lastInviteInternal: Boolean = false
    @JvmField
    var lastInviteClient: Boolean = false
    @JvmField
    var lastNewConversation: Boolean = false
    @JvmField
    var lastStartMeet: Boolean = false
    @JvmField
    var lastScheduleMeet: Boolean = false
    @JvmField
    var lastCalendarEnabled: Boolean = false

    /**
     * Every view field is lateinit. A null rootView leaves them all unassigned, and homeFab is
     * assigned only in setHomeFab. Opening or hiding the menu before both are set throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var homeFab: FloatingActionButton
    private lateinit var newFlowConversationFab: ConstraintLayout
    private lateinit var newFlowConversationTitle: AppCompatTextView
    private lateinit var newConversationFab: ConstraintLayout
    private lateinit var inviteClientFab: ConstraintLayout
    private lateinit var inviteInternalFab: ConstraintLayout
    private lateinit var startMeetingFab: ConstraintLayout
    private lateinit var scheduleMeetingFab: ConstraintLayout
    private lateinit var bgView: View
    /**
     * Optional observer that is told when the menu opens or closes; it stays null until
     * setFabListener is called.
     */
    private var fabListener: FabListener? = null

    /**
     * Captured once at construction; performHomeFab, saveTabStates and startMeetingNow all query
     * this instance.
     */
    private val aclManager: AclManager = CoreManager.getInstance().aclManager

    init {
        if (rootView != null) {
            // The background covers the screen behind the open menu at 0.98 alpha, and a tap on it
            // closes the menu.
            bgView = rootView.findViewById(ViewIds.fab_menu_bg)
            bgView.setBackgroundColor(ThemeColors.getColor(bgView, ColorIds.fab_menu_background))
            bgView.alpha = 0.98f
            bgView.setOnClickListener { this@HomeFabHelper.onBackgroundClick(it) }
            // Each menu row has two click targets, the whole row layout and the small button
            // inside it, and both are routed to the same action so that a tap anywhere on the row
            // behaves the same.
            scheduleMeetingFab = rootView.findViewById(ViewIds.layout_schedule_meeting)
            scheduleMeetingFab.setOnClickListener { this@HomeFabHelper.onScheduleLayoutClick(it) }
            rootView.findViewById<FloatingActionButton>(ViewIds.fab_schedule_meeting)
                .setOnClickListener { this@HomeFabHelper.onScheduleButtonClick(it) }
            startMeetingFab = rootView.findViewById(ViewIds.layout_start_meeting)
            startMeetingFab.setOnClickListener { this@HomeFabHelper.onStartMeetingLayoutClick(it) }
            rootView.findViewById<FloatingActionButton>(ViewIds.fab_start_meeting)
                .setOnClickListener { this@HomeFabHelper.onStartMeetingButtonClick(it) }
            inviteInternalFab = rootView.findViewById(ViewIds.layout_invite_internal)
            inviteInternalFab.setOnClickListener { this@HomeFabHelper.onInviteInternalLayoutClick(it) }
            rootView.findViewById<FloatingActionButton>(ViewIds.fab_invite_internal)
                .setOnClickListener { this@HomeFabHelper.onInviteInternalButtonClick(it) }
            inviteClientFab = rootView.findViewById(ViewIds.layout_invite_client)
            inviteClientFab.setOnClickListener { this@HomeFabHelper.onInviteClientLayoutClick(it) }
            rootView.findViewById<FloatingActionButton>(ViewIds.fab_invite_client)
                .setOnClickListener { this@HomeFabHelper.onInviteClientButtonClick(it) }
            newConversationFab = rootView.findViewById(ViewIds.layout_new_conversation)
            newConversationFab.setOnClickListener { this@HomeFabHelper.onNewConversationLayoutClick(it) }
            rootView.findViewById<FloatingActionButton>(ViewIds.fab_new_conversation)
                .setOnClickListener { this@HomeFabHelper.onNewConversationButtonClick(it) }
            newFlowConversationFab = rootView.findViewById(ViewIds.layout_new_flow_conversation)
            // The title view is looked up and kept, but nothing else in this class reads it.
            newFlowConversationTitle = rootView.findViewById(ViewIds.new_flow_conversation_title)
            newFlowConversationFab.setOnClickListener {
                this@HomeFabHelper.onNewFlowConversationLayoutClick(
                    it
                )
            }
            rootView.findViewById<FloatingActionButton>(ViewIds.fab_new_flow_conversation)
                .setOnClickListener { this@HomeFabHelper.onNewFlowConversationButtonClick(it) }
        }
    }

    /**
     * Each row handler starts its action first and then collapses the menu. The flow and plain
     * conversation handlers pass the row layout, not the tapped view, to ClientInternal.
     */
    private fun onNewFlowConversationLayoutClick(v: View?) {
        ClientInternal.createFlowConversation(activity, newFlowConversationFab)
        hideFabMenu()
    }

    private fun onNewFlowConversationButtonClick(v: View?) {
        ClientInternal.createFlowConversation(activity, newFlowConversationFab)
        hideFabMenu()
    }

    /**
     * The menu always schedules with a start time of 0, and scheduleMeeting passes that value on
     * to the navigator unchanged.
     */
    private fun onScheduleButtonClick(v: View?) {
        scheduleMeeting(0)
        hideFabMenu()
    }

    private fun onStartMeetingLayoutClick(v: View?) {
        startMeetingNow()
        hideFabMenu()
    }

    private fun onStartMeetingButtonClick(v: View?) {
        startMeetingNow()
        hideFabMenu()
    }

    private fun onInviteInternalLayoutClick(v: View?) {
        ClientInternal.inviteInternal(activity, true)
        hideFabMenu()
    }

    private fun onInviteInternalButtonClick(v: View?) {
        ClientInternal.inviteInternal(activity, true)
        hideFabMenu()
    }

    private fun onInviteClientLayoutClick(v: View?) {
        ClientInternal.inviteClient(
            activity,
            true,
            true
        )
        hideFabMenu()
    }

    private fun onInviteClientButtonClick(v: View?) {
        ClientInternal.inviteClient(
            activity,
            true,
            true
        )
        hideFabMenu()
    }

    private fun onNewConversationLayoutClick(v: View?) {
        ClientInternal.createNewConversation(activity, newConversationFab)
        hideFabMenu()
    }

    /**
     * Registered on the main button by setHomeFab.
     */
    private fun onHomeFabClick(v: View) {
        performHomeFab(v)
    }

    // Long press on the home button sends the logs on the next loop turn
    private fun onHomeFabLongClick(v: View?): Boolean {
        // The handler is bound to the looper of the calling thread, which is the UI thread for a
        // long-click callback, so sendLogs runs after the current touch event is done.
        val handler = Handler(Looper.myLooper()!!)
        handler.post(Runnable {
            runDeferredLongPressAction()
        })
        // Returning true consumes the long press, so no ordinary click is fired for it.
        return true
    }

    // With exactly one available action it runs directly, otherwise the menu is toggled
    private fun performHomeFab(v: View) {
        // The keyboard is hidden before anything else so that it does not cover a launched screen
        // or the menu.
        UiUtils.hideActivityKeyboard(activity)
        // The call each flag comes from is used as it stands. For example, needsProfileSetup
        // decides whether internal invite is shown.
        val canInviteInternal = ClientInternal.needsProfileSetup()
        val canInviteClient = ClientInternal.canShowOfficeStatus()
        val canNewConversation = ClientInternal.isMeetAvailable()
        val canStartFlowConversation = ClientInternal.canRecordMeet()
        val canStartMeet = aclManager.canPublish()
        val canScheduleMeet = aclManager.canCreateMeet()
        Log.d("HomeFabHelper", "performFabHome: canStartFlowConversation={}", canStartFlowConversation)
        // Each branch requires its own flag true and the other five false. With only canStartMeet
        // true, startMeetingNow runs and no menu appears. With canStartMeet and canScheduleMeet
        // both true, no branch matches and the menu toggles.
        if (canInviteInternal && !canInviteClient &&
            !canNewConversation && !canStartMeet &&
            !canScheduleMeet && !canStartFlowConversation
        ) {
            ClientInternal.inviteInternal(activity, true)
        } else if (canInviteClient && !canInviteInternal &&
            !canNewConversation && !canStartMeet &&
            !canScheduleMeet && !canStartFlowConversation
        ) {
            ClientInternal.inviteClient(activity, true, true)
        } else if (canNewConversation && !canInviteClient &&
            !canInviteInternal && !canStartMeet &&
            !canScheduleMeet && !canStartFlowConversation
        ) {
            ClientInternal.createNewConversation(activity, v)
        } else if (canStartMeet && !canInviteInternal &&
            !canInviteClient && !canNewConversation &&
            !canScheduleMeet && !canStartFlowConversation
        ) {
            startMeetingNow()
        } else if (canScheduleMeet && !canInviteInternal &&
            !canInviteClient && !canNewConversation &&
            !canStartMeet && !canStartFlowConversation
        ) {
            scheduleMeeting(0)
        } else if (canStartFlowConversation && !canInviteInternal &&
            !canInviteClient && !canStartMeet &&
            !canScheduleMeet && !canNewConversation
        ) {
            ClientInternal.createFlowConversation(activity, v)
        } else if (fabMenuOpen) {
            hideFabMenu()
        } else {
            // The listener is told before any view changes, which mirrors the order in
            // hideFabMenu.
            fabListener?.onFabMenuOpened()
            fabMenuOpen = true
            homeFab.setImageResource(ResourceIdsMain.ic_home_fab_open)
            bgView.visibility = View.VISIBLE
            // Visibility is set again on every open because the flags may have changed since the
            // last open. Rows whose flag is false are GONE, not INVISIBLE, so they take no space
            // in the layout.
            if (canStartFlowConversation) {
                newFlowConversationFab.visibility = View.VISIBLE
            } else {
                newFlowConversationFab.visibility = View.GONE
            }
            if (canNewConversation) {
                newConversationFab.visibility = View.VISIBLE
            } else {
                newConversationFab.visibility = View.GONE
            }
            if (canInviteClient) {
                inviteClientFab.visibility = View.VISIBLE
            } else {
                inviteClientFab.visibility = View.GONE
            }
            if (canInviteInternal) {
                inviteInternalFab.visibility = View.VISIBLE
            } else {
                inviteInternalFab.visibility = View.GONE
            }
            if (canStartMeet) {
                startMeetingFab.visibility = View.VISIBLE
            } else {
                startMeetingFab.visibility = View.GONE
            }
            if (canScheduleMeet) {
                scheduleMeetingFab.visibility = View.VISIBLE
            } else {
                scheduleMeetingFab.visibility = View.GONE
            }
        }
    }

    private fun runDeferredLongPressAction() {
        LogReportHelper.sendLogs(activity)
    }

    private fun onBackgroundClick(v: View?) {
        hideFabMenu()
    }

    /**
     * Hides every row whether or not it was shown, and notifies the listener each time, even when
     * the menu was already closed.
     */
    private fun hideFabMenu() {
        fabListener?.onFabMenuClosed()
        fabMenuOpen = false
        bgView.visibility = View.GONE
        homeFab.setImageResource(ResourceIdsMain.ic_home_fab_closed)
        scheduleMeetingFab.visibility = View.GONE
        startMeetingFab.visibility = View.GONE
        inviteInternalFab.visibility = View.GONE
        inviteClientFab.visibility = View.GONE
        newConversationFab.visibility = View.GONE
        newFlowConversationFab.visibility = View.GONE
    }

    private fun onScheduleLayoutClick(v: View?) {
        scheduleMeeting(0)
        hideFabMenu()
    }

    private fun onNewConversationButtonClick(v: View?) {
        ClientInternal.createNewConversation(activity, newConversationFab)
        hideFabMenu()
    }

    /**
     * Compares the live flags with the snapshot from saveTabStates, one flag at a time in a fixed
     * order, and returns true at the first mismatch. For example, if lastStartMeet is false and
     * canPublish now returns true, it returns true at the fourth check and never queries
     * canCreateMeet or isSecure.
     */
    fun hasTabChanged(): Boolean {
        val canInviteInternal = ClientInternal.needsProfileSetup()
        Log.d(
            "HomeFabHelper",
            "isTabChanged: invite internal, old={}, new={}",
            canInviteInternal,
            lastInviteInternal
        )
        if (lastInviteInternal != canInviteInternal) {
            return true
        }
        val canInviteClient = ClientInternal.canShowOfficeStatus()
        Log.d(
            "HomeFabHelper",
            "isTabChanged: invite client, old={}, new={}",
            canInviteClient,
            lastInviteClient
        )
        if (lastInviteClient != canInviteClient) {
            return true
        }
        val canNewConversation = ClientInternal.isMeetAvailable()
        Log.d(
            "HomeFabHelper",
            "isTabChanged: new conversation, old={}, new={}",
            canNewConversation,
            lastNewConversation
        )
        if (lastNewConversation != canNewConversation) {
            return true
        }
        val canStartMeet = CoreManager.getInstance().aclManager.canPublish()
        Log.d(
            "HomeFabHelper",
            "isTabChanged: start meet, old={}, new={}",
            canStartMeet,
            lastStartMeet
        )
        if (lastStartMeet != canStartMeet) {
            return true
        }
        val canScheduleMeet = CoreManager.getInstance().aclManager.canCreateMeet()
        Log.d(
            "HomeFabHelper",
            "isTabChanged: schedule meet, old={}, new={}",
            canScheduleMeet,
            lastScheduleMeet
        )
        if (lastScheduleMeet != canScheduleMeet) {
            return true
        }
        // This sixth flag, isSecure, is part of the change check but plays no part in
        // performHomeFab.
        val calendarEnabled = aclManager.isSecure
        Log.d(
            "HomeFabHelper",
            "isTabChanged: calendar enabled, old={}, new={}",
            calendarEnabled,
            lastCalendarEnabled
        )
        return if (lastCalendarEnabled != calendarEnabled) {
            true
        } else {
            false
        }
    }

    /**
     * Takes a fresh snapshot of the same six values that hasTabChanged compares. Calling it right
     * after a true result from hasTabChanged makes the next check return false until a value
     * changes again.
     */
    fun saveTabStates() {
        Log.d("HomeFabHelper", "reInit: ")
        lastInviteInternal = ClientInternal.needsProfileSetup()
        lastInviteClient = ClientInternal.canShowOfficeStatus()
        lastNewConversation = ClientInternal.isMeetAvailable()
        lastStartMeet = aclManager.canPublish()
        lastScheduleMeet = aclManager.canCreateMeet()
        lastCalendarEnabled = aclManager.isSecure
    }

    /**
     * Reads the saved snapshot, not the live ACL, so it returns false until saveTabStates has run.
     * It ignores the flow-conversation and calendar flags, and always returns false for a
     * live-chat customer.
     */
    fun isFabMenuAvailable(): Boolean {
        val isLiveChatCustomer = ClientInternal.isCustomerLiveChat()
        return if (isLiveChatCustomer) {
            false
        } else {
            lastInviteInternal || lastInviteClient || lastNewConversation || lastStartMeet || lastScheduleMeet
        }
    }

    /**
     * Picks one path in order of priority: the chat action listener if the delegate has one, then
     * the user binder listener, and only when both are null the built-in meeting launcher.
     */
    fun startMeetingNow() {
        Log.d("HomeFabHelper", "clickMeetNow: ")
        // The cast throws ClassCastException unless the registered client delegate is an
        // MEPClientDelegate. The same holds in scheduleMeeting.
        val callback = (MepClient.getClientDelegate() as MEPClientDelegate).chatActionListener
        // The early return makes sure the delegate listener and the built-in launcher never both
        // run.
        if (callback != null) {
            Log.i("HomeFabHelper", "clickMeetNow: send callback")
            callback.onUserRemoved(null, null)
            return
        }
        val listener = (MepClient.getClientDelegate() as MEPClientDelegate).userBinderListener
        if (listener != null) {
            Log.i("HomeFabHelper", "clickMeetNow: didTapMeetNow")
            listener.onUserAdded(null, null)
        } else {
            val canChangeRole = aclManager.canChangeRole()
            // The built-in path enables SMS invites, disables email invites, takes canEdit from
            // canRecordMeet, and passes no binder.
            val invites = MemberInviter.InviteOptions()
            invites.smsEnabled = true
            invites.emailEnabled = false
            invites.canEdit = aclManager.canRecordMeet()
            invites.binder = null
            BinderActionController.launch(activity, invites, null)
        }
    }

    /**
     * The delegate's chat selected listener, if set, takes the place of the built-in scheduler,
     * and in that case scheduledStartTime is used only in the log line.
     */
    fun scheduleMeeting(scheduledStartTime: Long) {
        Log.d("HomeFabHelper", "clickSchedule: scheduledStartTime={}", scheduledStartTime)
        val callback = (MepClient.getClientDelegate() as MEPClientDelegate).chatSelectedListener
        if (callback != null) {
            Log.i("HomeFabHelper", "clickSchedule: didTapScheduleMeet")
            callback.onAction(null, null)
        } else {
            Navigator.navigateToMeetSchedulerAtTime(activity, scheduledStartTime)
        }
    }

    /**
     * Stores the button for the icon swaps done by performHomeFab and hideFabMenu. It must be
     * called before the button is used, because the tap and long-press handlers are attached only
     * here.
     */
    fun setHomeFab(homeFab: FloatingActionButton) {
        Log.d("HomeFabHelper", "setFabFeatures")
        this.homeFab = homeFab
        homeFab.setOnClickListener { view -> this@HomeFabHelper.onHomeFabClick(view) }
        homeFab.setOnLongClickListener { v -> this@HomeFabHelper.onHomeFabLongClick(v) }
    }

    fun setFabListener(fabListener: FabListener) {
        this.fabListener = fabListener
    }

    /**
     * Notified with onFabMenuOpened when the menu opens and with onFabMenuClosed on every
     * hideFabMenu call.
     */
    interface FabListener {
        fun onFabMenuOpened()
        fun onFabMenuClosed()
    }
}
