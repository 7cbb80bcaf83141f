/*
 * Shows the client groups a user can belong to, lets the user change which are selected, and saves
 * the choice through EditGroupAssignmentViewModel. On view creation it sets up the list, its touch
 * listener and a selection tracker, puts a Save action in the toolbar, and then hands the user
 * from the fragment arguments to the view model before starting the load. When loading completes,
 * the adapter receives the groups, the allowed ids and the current team ids, and those ids are
 * also selected in the tracker. Each selection change compares the selection with the view model's
 * teamIds to enable or disable Save. Save pushes the selected teams; a completed update finishes
 * the activity and a failed one offers a retry dialog.
 */
package com.belrazo.mepsdk.clientgroup

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import com.belrazo.mepsdk.profile.EditGroupAssignmentViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.util.Log

import org.parceler.Parcels

import app.chatmodel.AsyncResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView

import clientgroups.GroupSelectionTrackers
import clientgroups.GroupTouchListener
import clientgroups.GroupsAdapter

import androidx.recyclerview.selection.SelectionTracker

class ClientGroupFragment : BaseFragment2() {
    private lateinit var viewModel: EditGroupAssignmentViewModel
    private lateinit var clientGroupsRecyclerView: RecyclerView
    private lateinit var clientGroupAdapter: GroupsAdapter
    private lateinit var clientGroupTouchListener: GroupTouchListener
    private lateinit var saveMenu: MenuItem

    /**
     * Returns null when the arguments have no "UserObjectVO" key; otherwise it unwraps the
     * Parceler-wrapped value and converts it. API 33 and above use the typed getParcelable
     * overload because the untyped one is deprecated there.
     */
    private fun getUserObjectArgument(): User2? {
        if (arguments?.containsKey("UserObjectVO") == true) {
            val userObjectVOObj: Parcelable?
            userObjectVOObj = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments?.getParcelable("UserObjectVO", Parcelable::class.java)
            } else {
                arguments?.getParcelable<Parcelable>("UserObjectVO")
            }
            val userObjectVO: UserObjectVO = Parcels.unwrap(userObjectVOObj)
            return userObjectVO.toUserObject()
        }

        return null
    }

    private fun pushSelectedTeams() {
        // Called from the Save click and again from the retry dialog after a failed update, so a
        // retry sends the selection as it is at that moment.
        viewModel.updateClientGroups(clientGroupAdapter.getSelectedTeams() as MutableList<UserTeam>)
    }

    /**
     * Toggles the custom action view rather than the MenuItem, because Save clicks are handled by
     * that view's own listener; if the action view is not an ActionTextView, nothing changes.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        (saveMenu.actionView as? ActionTextView)?.isEnabled = enabled
    }

    // lifecycle methods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_client_groups, container, false)
    }

    override fun onDestroy() {
        // Detaches the listener that onViewCreated attached to the list.
        clientGroupsRecyclerView.removeOnItemTouchListener(clientGroupTouchListener)

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to this fragment, so the loaded groups and team ids survive
        // while the fragment does.
        viewModel = ViewModelProvider(this)[EditGroupAssignmentViewModel::class.java]

        clientGroupsRecyclerView = view.findViewById(ViewIds.recycler_client_groups)
        clientGroupsRecyclerView.setLayoutManager(LinearLayoutManager(requireContext()))

        clientGroupTouchListener = GroupTouchListener(requireContext(), clientGroupsRecyclerView)
        clientGroupsRecyclerView.addOnItemTouchListener(clientGroupTouchListener)

        clientGroupAdapter = GroupsAdapter(requireContext())
        clientGroupsRecyclerView.adapter = clientGroupAdapter

        // The tracker must be assigned before an observer is added to it; its keys are group id
        // strings.
        clientGroupAdapter.tracker = GroupSelectionTrackers.createTracker(clientGroupsRecyclerView)
        clientGroupAdapter.tracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
            override fun onItemStateChanged(key: String, selected: Boolean) {
                super.onItemStateChanged(key, selected)

                val currentTeams = clientGroupAdapter.getSelectedTeams().map { it.groupId }
                var enabled = false // we shouldn't enable unless we make a change

                // For example, with teamIds [a, b]: a selection of [a, c] leaves [c] after the
                // first subtraction, so Save is enabled; [a] leaves nothing there but [b] in the
                // second, so Save is enabled; [b, a] leaves both empty, so Save stays disabled and
                // order does not matter.
                if (currentTeams.minus(viewModel.teamIds.toSet()).isNotEmpty()) {
                    // we've added groups
                    enabled = true
                } else if (viewModel.teamIds.minus(currentTeams.toSet()).isNotEmpty()) {
                    // we've removed groups
                    enabled = true
                }

                setSaveEnabled(enabled)
            }
        })

        val toolbar: MaterialToolbar = view.findViewById(ViewIds.toolbar)
        val activity = requireActivity()

        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        toolbar.setNavigationOnClickListener { requireActivity().finish() }

        // Registered against viewLifecycleOwner, so the provider is removed when the view is
        // destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, inflater: MenuInflater) {
                inflater.inflate(MenuRes.menu_save, menu)

                // Kept in a field so that setSaveEnabled can reach the action view later.
                saveMenu = menu.findItem(ViewIds.menu_item_save)
                val context = context

                if (context != null) {
                    val menuItem = saveMenu
                    val actionTextView = ActionTextView(context)

                    actionTextView.text = getString(StringRes.Save)

                    actionTextView.setOnClickListener {
                        pushSelectedTeams()
                    }

                    menuItem.actionView = actionTextView
                    // Save starts disabled until the selection differs from the loaded team ids.
                    setSaveEnabled(false)
                }
            }

            // Consumes every menu selection; the actual save runs from the action view's click
            // listener.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return true
            }
        }, viewLifecycleOwner)

        viewModel.loadState.observe(viewLifecycleOwner) { state ->
            when (state.state) {
                AsyncResult.RequestState.REQUESTING -> { super.showProgress() }

                AsyncResult.RequestState.COMPLETED -> {
                    clientGroupAdapter.setTeams(viewModel.groups)
                    clientGroupAdapter.setAllowedIds(viewModel.clientGroupIds)
                    clientGroupAdapter.setSelectedIds(viewModel.teamIds)

                    // Refreshes every row after the adapter has received its new groups, allowed
                    // ids and selection.
                    clientGroupAdapter.notifyItemRangeChanged(0, viewModel.groups.size)

                    // Each select call fires the observer. With teamIds [a, b], selecting a alone
                    // briefly enables Save because b is missing, and selecting b disables it
                    // again, so Save ends up disabled.
                    for (item in viewModel.teamIds) {
                        clientGroupAdapter.tracker.select(item)
                    }

                    super.hideProgress()
                }

                AsyncResult.RequestState.FAILED -> {
                    super.hideProgress()
                    // A failed load only hides progress and shows an alert with no callback.
                    AndroidUtils.showCallbackAlert(requireContext(), null)
                }

                else -> {
                    // Any other load state is only logged.
                    Log.d("LOG_TAG", "onViewCreated: handle ${state.state}")
                }
            }
        }

        viewModel.updateState.observe(viewLifecycleOwner) { state ->
            when (state.state) {
                AsyncResult.RequestState.REQUESTING -> { super.showProgress() }

                AsyncResult.RequestState.COMPLETED -> {
                    super.hideProgress()
                    // A successful update closes the hosting activity.
                    requireActivity().finish()
                }

                AsyncResult.RequestState.FAILED -> {
                    super.hideProgress()
                    // A positive answer retries by pushing the current selection again.
                    AndroidUtils.showYesNoDialog(requireContext(), true, { _, _ ->
                        pushSelectedTeams()
                    }, null)
                }

                else -> {
                    Log.d("LOG_TAG", "onViewCreated: handle ${state.state}")
                }
            }
        }

        // The user is assigned before loadClientGroups is called and is null when the argument is
        // absent.
        viewModel.currentUser = getUserObjectArgument()
        viewModel.loadClientGroups()
    }
}
