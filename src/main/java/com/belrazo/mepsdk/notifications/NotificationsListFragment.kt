/*
 * Shows the user's notifications as a list in an MVP setup. The fragment creates
 * NotificationsPresenter2, binds it to lifecycleScope and attaches itself as the view, and the
 * presenter then pushes lists into a NotificationAdapter. Taps in the adapter come back through
 * the Listener methods, which either hand off to the presenter or open a screen directly. A
 * guide-message flag kept in PreferenceUtil, and copied into the saved state, decides whether one
 * adapter row is left out of the visible count. That count sets the empty view and the clear-all
 * button.
 */
package com.belrazo.mepsdk.notifications

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import app.feed.CoreManager
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.MepClient
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.MvpFragment
import core.ResourceUtil

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.BoardItem
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserNotification
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.helpers.MeetUtils
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.util2.PreferenceUtil
import com.belrazo.util.Log

import dialog.AlertDialogBuilder

/**
 * Acts as both the presenter's view and the adapter's listener, so dialogs and navigation for the
 * two sources are handled in one place.
 */
class NotificationsListFragment : MvpFragment<NotificationsPresenter>(), NotificationsView,
    NotificationAdapter.Listener {
    lateinit var toolbar: Toolbar
    /**
     * Exists only after the options menu is inflated, so list callbacks that arrive earlier update
     * it through safe calls.
     */
    private var actionButton: Button? = null
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: NotificationAdapter
    private lateinit var emptyView: ConstraintLayout
    /**
     * When true, onDestroyView skips presenter.onViewDestroyed.
     */
    private var statusChanged = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the saved guide flag is written back to preferences before anything reads
        // it, defaulting to true when the key is missing.
        if (savedInstanceState != null) {
            PreferenceUtil.putPreference(
                context,
                NotificationAdapter.Constants.guideMessageKey,
                savedInstanceState.getBoolean(NotificationAdapter.Constants.guideMessageKey, true)
            )
            statusChanged = savedInstanceState.getBoolean("is_status_changed", false)
        }
        setHasOptionsMenu(true)
        // The presenter must exist here, because onViewCreated binds its scope and attaches the
        // view.
        presenter = NotificationsPresenter2()
        presenter.initialize(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val flag = PreferenceUtil.getPreference(
            context,
            NotificationAdapter.Constants.guideMessageKey, true
        ) as Boolean
        outState.putBoolean(NotificationAdapter.Constants.guideMessageKey, flag)
        // This is stored as true every time, so any fragment restored from saved state ends up
        // with statusChanged set.
        outState.putBoolean("is_status_changed", true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.menu_notifications, menu)
        // The menu item must define an action view; otherwise this dereference throws.
        val actionView = menu.findItem(ViewIds.menu_action).actionView!!
        actionButton = actionView.findViewById(ViewIds.action_button)
        actionButton?.text = getText(StringRes.clear_all)
        actionButton?.setOnClickListener { showClearAllDialog() }
        // For example, with the guide flag true and one adapter row, the count is 0 and the button
        // starts disabled.
        val count = visibleCount
        actionButton?.isEnabled = count > 0
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the whole host activity instead of going back within it.
        return if (item.itemId == android.R.id.home) {
            activity?.finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_notifications_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(ViewIds.toolbar)
        setupToolbar()

        emptyView = view.findViewById(ViewIds.action_item_empty)
        recyclerView = view.findViewById(ViewIds.notifications_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = NotificationAdapter(context)
        // The listener is set before the adapter is attached, so rows can report taps from their
        // first bind.
        adapter.mListener = this
        recyclerView.adapter = adapter

        // The scope is bound before attachView, so any work the presenter launches on attach is
        // tied to this fragment's lifecycle.
        presenter.bindScope(lifecycleScope)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        // Both casts require the host to be an AppCompatActivity whose support action bar exists
        // after setSupportActionBar.
        if (activity != null) {
            (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            (activity as AppCompatActivity?)!!.supportActionBar!!.setDisplayHomeAsUpEnabled(
                true
            )
        }
    }

    override fun openTodo(todo: Task, userNotification: UserNotification) {
        presenter.handleEntityAction(todo, userNotification)
    }

    override fun openBinder(userNotification: UserNotification) {
        // A null entity tells handleEntityAction that the notification concerns the binder itself.
        presenter.handleEntityAction(null, userNotification)
    }

    override fun openMeeting(boardItem: BoardItem?) {
        Navigator.navigateToFlowWithKeyboard(context, boardItem, false)
    }

    override fun openNotification(userNotification: UserNotification) {
        // The presenter decides what to do and may call back into showDeleteConfirmation.
        presenter.showDeleteConfirmation(userNotification)
    }

    override fun openTransaction(
        transaction: BinderTransaction,
        userNotification: UserNotification
    ) {
        presenter.handleEntityAction(transaction, userNotification)
    }

    override fun openSignatureFile(
        signature: SignatureFile,
        userNotification: UserNotification
    ) {
        presenter.handleEntityAction(signature, userNotification)
    }

    override fun openTeam(teamId: String, userNotification: UserNotification) {
        // The lookup may wait for the server. A null team leaves only the unavailable dialog,
        // whose button deletes the notification.
        lifecycleScope.launch {
            val team = presenter.getTeamForNotification(userNotification)
            if (team != null) {
                // This runs after the suspend call returns; lifecycleScope cancels the coroutine
                // once the fragment is destroyed, so no activity starts after that.
                startActivity(
                    TeamProfileDetailsActivity.newTeamIntent(activity, team, true)
                )
            } else {
                showDeleteDialog(userNotification)
            }
        }
    }

    override fun openRelation(
        relation: UserRelation,
        userNotification: UserNotification
    ) {
        val relationId = relation.userId
        // Only relations the presenter already knows are queried; an unknown one goes straight to
        // the unavailable dialog without contacting the server.
        val existingRelation = presenter.findRelation(relationId)
        if (existingRelation == null) {
            showDeleteDialog(userNotification)
            return
        }
        // The progress indicator stays up until one of the two callbacks dismisses it after
        // navigating.
        ProgressHelper.showSimple(requireContext())
        CoreManager.getInstance().sessionManager
            .queryMyRelationConversation(
                relation.userId,
                7,
                object : Callback<UserBinder?> {
                    // A conversation that exists opens as a chat on its board id; with none, the
                    // profile screen opens instead.
                    override fun onSuccess(userBinder: UserBinder?) {
                        if (userBinder != null) {
                            MepClient.openChat(userBinder.boardId, 0, null)
                        } else {
                            startActivity(
                                ProfileDetailsActivity.createIntent(activity, relation)
                            )
                        }
                        ProgressHelper.dismiss2()
                    }

                    // On failure the error is logged and the profile screen opens, so the user
                    // still lands somewhere.
                    override fun onError(errorCode: Int, message: String) {
                        Log.e(
                            "NotificationsListFragment",
                            "queryMyRelationConversation: errorCode=$errorCode, message=$message"
                        )
                        startActivity(
                            ProfileDetailsActivity.createIntent(activity, relation)
                        )
                        ProgressHelper.dismiss2()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.cleanup()
        // If the list was showing content when the fragment was destroyed, the guide flag is
        // turned off, so the guide row is not counted on later visits.
        if (emptyView.visibility != View.VISIBLE) {
            PreferenceUtil.putPreference(
                context,
                NotificationAdapter.Constants.guideMessageKey,
                false
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // It runs only when the fragment was not restored from saved state.
        if (!statusChanged) presenter.onViewDestroyed()
    }

    private fun showClearAllDialog() {
        // Without a context the chain stops and no dialog appears; confirming calls clearAll
        // directly.
        context?.let { AlertDialogBuilder(it) }
            ?.setTitle(StringRes.clear_all_title)
                ?.setMessage(StringRes.clear_all_message)?.setNegativeButton(StringRes.cancel, null)
               ?.setPositiveButton(StringRes.clear_all) { dialog: DialogInterface?, which: Int ->
                    presenter.clearAll()
             }?.show()
    }

    /**
     * isSingle picks the single-item wording; proceeding clears everything.
     */
    override fun showClearConfirmDialog(isSingle: Boolean) {
        showConfirmationDialog(
            { dialog, which -> presenter.clearAll() }, isSingle
        )
    }

    override fun showEntityDialog(
        entity: EntityBase?,
        userNotification: UserNotification,
        isSingle: Boolean
    ) {
        showConfirmationDialog(
            { dialog, which ->
                presenter.handleEntityAction(
                    entity,
                    userNotification
                )
            }, isSingle
        )
    }

    override fun showRemoveDialog(userNotification: UserNotification, isSingle: Boolean) {
        showConfirmationDialog(
            { dialog, which -> presenter.deleteNotification(userNotification) },
            isSingle
        )
    }

    /**
     * This shared builder pairs a dismiss button, which only closes the dialog, with a proceed
     * button that runs the given listener.
     */
    private fun showConfirmationDialog(listener: DialogInterface.OnClickListener, isSingle: Boolean) {
        val title =
            if (isSingle) ResourceUtil.getStringById(StringRes.confirm_title_single) else ResourceUtil.getStringById(
                StringRes.confirm_title
            )
        val message =
            if (isSingle) ResourceUtil.getStringById(StringRes.confirm_message_single) else ResourceUtil.getStringById(
                StringRes.confirm_message
            )
        // The dialog needs an attached fragment, because a null context makes the dereference
        // below throw.
        val dialogBuilder = context?.let { AlertDialogBuilder(it) }
        dialogBuilder!!.setTitle(title)
            .setMessage(message).setNegativeButton(StringRes.dismiss, null)
            .setPositiveButton(StringRes.proceed, listener)
        dialogBuilder.show()
    }

    override fun showDeleteConfirmation(userNotification: UserNotification) {
        showDeleteDialog(userNotification)
    }

    private fun showDeleteDialog(userNotification: UserNotification) {
        // The dialog cannot be cancelled, and its only button deletes the notification, so leaving
        // it always removes the item.
        context?.let { AlertDialogBuilder(it) }
            ?.setTitle(StringRes.item_unavailable_title)
                ?.setMessage(StringRes.item_unavailable_message)
                ?.setCancelable(false)
                ?.setNegativeButton(
                    StringRes.dismiss,
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                        presenter.deleteNotification(
                            userNotification
                        )
                    })?.show()
    }

    override fun dismissNotification(userNotification: UserNotification) {
        presenter.deleteNotification(userNotification)
    }

    override fun onNotificationsLoaded(
        userNotifications: List<UserNotification>,
        workspaces: List<UserBinder>
    ) {
        // Loads append rows, while updates replace the whole adapter contents; both then recompute
        // the empty state.
        adapter.addNotifications(userNotifications, workspaces)
        updateEmptyState()
    }

    override fun onNotificationsUpdated(
        userNotifications: List<UserNotification>,
        workspaces: List<UserBinder>
    ) {
        adapter.setNotifications(userNotifications, workspaces)
        updateEmptyState()
    }

    override fun joinMeeting(meet: UserBinder) {
        MeetUtils.openMeetHandler(requireContext(), meet)
    }

    override fun onNotificationsCleared(userNotifications: List<UserNotification>) {
        adapter.resortNotifications()
    }

    override fun onNotificationsAdded(userNotifications: List<UserNotification>) {
        adapter.removeNotifications(userNotifications)
        updateEmptyState()
    }

    // The guide message item, while shown, is not counted as a notification.
    private val visibleCount: Int
        get() = if (PreferenceUtil.getPreference(
                context,
                NotificationAdapter.Constants.guideMessageKey, true
            ) as Boolean
        ) adapter.notifications.size - 1 else adapter.notifications.size

    /**
     * For example, with the guide flag true and three adapter rows, the count is 2, so the list
     * shows and clear-all is enabled.
     */
    private fun updateEmptyState() {
        if (visibleCount <= 0) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            actionButton?.isEnabled = false
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
            actionButton?.isEnabled = true
        }
    }

    companion object
}
