/*
 * Shows a list of bots that the user can pick and invite into a binder, with progress, retry
 * dialogs and an invite button in the toolbar. The fragment gets an activity-scoped
 * AddBotsViewModel, watches its two LiveData streams and starts the bot load at the end of
 * onViewCreated. The ViewModel fills botsLiveData from a BotsRepository subscription and keeps it
 * current through the repository's add and delete callbacks. The inner BotsAdapter owns the user's
 * selection, which the toolbar button sends to inviteBots together with the binder id from the
 * arguments. When the invite succeeds, an ActionResult is posted on EventBus and the activity
 * finishes.
 */
package com.belrazo.mepsdk.bots

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.chatmodel.AsyncResult
import app.feed.CoreManager
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.model.entity.ResourceRecord
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import java.util.Locale

internal class AddBotsFragment : BaseFragment2() {
    private lateinit var botsAdapter: BotsAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progress: CircularProgressIndicator

    /**
     * Taken from the activity's ViewModelStore, so the bot list and any invite in flight outlive a
     * rebuilt fragment view.
     */
    private var viewModel: AddBotsViewModel? = null
    /**
     * Set from onCreateMenu; it stays null until the menu is inflated, so the button calls below
     * are null-safe.
     */
    private var menuItem: MenuItem? = null
    private var inviteButton: Button? = null
    /**
     * Stays empty if no ARG_BINDER_ID argument is given, and inviteBots then returns without
     * sending anything.
     */
    private var binderId: String? = ""

    /**
     * Expects the menu item to hold an action view that contains the button, which is why it must
     * run after the menu is inflated and again whenever the action view is swapped.
     */
    private fun setupInviteButton() {
        inviteButton =
            menuItem?.actionView!!.findViewById<Button>(ViewIds.actionButton).apply {
                setText(StringRes.actionButtonText)
                setOnClickListener { view -> onInviteClick(view) }
            }
        updateInviteButton()
    }

    private fun onNavigationClick(view: View) {
        activity?.finish()
    }

    /**
     * Sends the adapter's live selection list, so the invite uses whatever is checked when the
     * button is tapped.
     */
    private fun onInviteClick(view: View) {
        viewModel?.inviteBots(botsAdapter.selectedBots, binderId)
    }

    /**
     * Hides the button while there are no bots and enables it only once at least one bot is
     * selected.
     */
    fun updateInviteButton() {
        inviteButton?.visibility = if (botsAdapter.bots.isEmpty()) View.GONE else View.VISIBLE
        inviteButton?.isEnabled = botsAdapter.selectedBots.isNotEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(AddBotsViewModel::class.java)
        // The fallback "" applies only to a missing key; if arguments itself is null, binderId
        // becomes null.
        binderId = arguments?.getString(ARG_BINDER_ID, "")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragmentAddBots, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, which keeps the subscription tied to the
        // view's lifetime rather than the fragment's.
        EventBus.getDefault().unregister(this)
    }

    /**
     * An [ActionResult] was published.
     *
     * @param event The published event.
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        // Any other ActionResult code is ignored here.
        if (event.code == 243) {
            activity?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar).apply {
            title = getString(StringRes.toolbarTitle)
        }
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
        }
        toolbar.setNavigationIcon(ResourceIdsMain.navigationIcon)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        // Passing viewLifecycleOwner removes this provider when the view is destroyed, so menu
        // callbacks cannot reach stale views.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(MenuRes.addBotsMenu, menu)
                menuItem = menu.findItem(ViewIds.actionMenuItem)
                setupInviteButton()
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }
        }, viewLifecycleOwner)

        progress = view.findViewById(ViewIds.progressbar_bots_list)
        recyclerView = view.findViewById(ViewIds.recyclerview_bots_list)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@AddBotsFragment.context)
            botsAdapter = BotsAdapter()
            adapter = botsAdapter
        }

        // COMPLETED copies the list into the adapter and then refreshes the button, because the
        // count and the selection may both have changed.
        viewModel?.botsLiveData?.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    progress.visibility = View.VISIBLE
                    botsAdapter.bots
                }

                AsyncResult.RequestState.COMPLETED -> {
                    progress.visibility = View.GONE
                    botsAdapter.replaceBots(result.data)
                    updateInviteButton()
                }

                AsyncResult.RequestState.FAILED -> {
                    progress.visibility = View.GONE
                    // Choosing yes in the dialog retries the whole load with the same excluded
                    // user ids; the code check only decides a flag passed to the dialog.
                    AndroidUtils.showYesNoDialog(
                        requireContext(),
                        result.code == 3000,
                        { _, _ -> viewModel?.loadBots(arguments?.getStringArrayList(ARG_BOT_USER_IDS)) },
                        null
                    )
                }
                else -> {}
            }
        }
        viewModel!!.inviteResult.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                // Freezes row clicks and puts a progress view in place of the button while the
                // request runs.
                AsyncResult.RequestState.REQUESTING -> {
                    botsAdapter.inviting = true
                    menuItem?.setActionView(LayoutRes.progressActionView)
                }

                AsyncResult.RequestState.COMPLETED -> {
                    // Tells other EventBus subscribers that the invite went through before the
                    // screen closes.
                    EventBus.getDefault().post(ActionResult(241))
                    activity?.finish()
                }

                AsyncResult.RequestState.FAILED -> {
                    // Restoring the default action view inflates a new button, so
                    // setupInviteButton must bind it again; the old reference no longer points at
                    // a visible view.
                    menuItem?.setActionView(LayoutRes.defaultActionView)
                    if (menuItem != null) {
                        setupInviteButton()
                    }
                    botsAdapter.inviting = false
                    AndroidUtils.showYesNoDialog(
                        requireContext(),
                        result.code == 3000,
                        { _, _ -> viewModel?.inviteBots(botsAdapter.selectedBots, binderId) },
                        null
                    )
                }
                else -> {}
            }
        }
        // Runs after both observers are attached, so the REQUESTING state set by loadBots is seen
        // and the spinner shows.
        viewModel?.loadBots(arguments?.getStringArrayList(ARG_BOT_USER_IDS))
    }

    /**
     * Inner class so that row clicks can call the fragment's updateInviteButton directly.
     */
    private inner class BotsAdapter : RecyclerView.Adapter<BotsAdapter.BotViewHolder>() {
        val bots = mutableListOf<ResourceRecord>()
        val selectedBots = mutableListOf<ResourceRecord>()
        /**
         * The setter rebinds every row, which attaches or removes the row click listeners to match
         * the new value.
         */
        var inviting: Boolean = false
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * An empty list still reports one item: the placeholder row with view type 0, which
         * onBindViewHolder leaves unbound.
         */
        override fun getItemCount(): Int {
            return if (bots.isEmpty()) 1 else bots.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (bots.isEmpty()) 0 else 1
        }

        fun replaceBots(data: List<ResourceRecord>) {
            // Runs before the list is replaced and keeps only the selections still present in the
            // new data, by equals; with old selection {A, B} and new data [B, C], only B stays
            // selected.
            selectedBots.retainAll(data)
            bots.clear()
            bots.addAll(data)
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: BotViewHolder, position: Int) {
            if (bots.isEmpty()) {
                return
            }
            val bot = bots[position]
            holder.bind(bot)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BotViewHolder {
            val itemView = if (viewType == 0) {
                LayoutInflater.from(parent.context).inflate(LayoutRes.emptyItem, parent, false)
            } else {
                LayoutInflater.from(parent.context).inflate(LayoutRes.botItem, parent, false)
            }
            return BotViewHolder(itemView)
        }

        inner class BotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val avatar: MXCoverView? = itemView.findViewById(ViewIds.avatar)
            private val nameText: AppCompatTextView? = itemView.findViewById(ViewIds.textName)
            private val checkBox: MaterialCheckBox? = itemView.findViewById(ViewIds.checkbox)

            /**
             * Each row shows its checkbox and hides its item button, for both layouts; the
             * null-safe calls allow for the empty layout lacking these views.
             */
            init {
                checkBox?.visibility = View.VISIBLE
                itemView.findViewById<MaterialButton>(ViewIds.itemButton)?.visibility = View.GONE
            }

            fun bind(botUser: ResourceRecord) {
                avatar?.let { CoverViews.showMemberAvatar(it, botUser) }
                nameText?.text = ActorNames.getDisplayNameOfEntity(botUser)
                checkBox?.apply {
                    // The checkbox only mirrors selectedBots; it is not clickable, so a tap on the
                    // row is what toggles the selection.
                    isChecked = selectedBots.contains(botUser)
                    isClickable = false
                }
                // While an invite is running the listener is cleared, so the selection cannot
                // change under the request.
                if (!inviting) {
                    itemView.setOnClickListener {
                        if (selectedBots.contains(botUser)) {
                            selectedBots.remove(botUser)
                        } else {
                            selectedBots.add(botUser)
                        }
                        // Rebinding all rows updates the checkbox, and updateInviteButton enables
                        // or disables the button for the new selection count.
                        notifyDataSetChanged()
                        updateInviteButton()
                    }
                } else {
                    itemView.setOnClickListener(null)
                }
            }
        }
    }

    class AddBotsViewModel : ViewModel() {
        val botsLiveData = MutableLiveData<AsyncResult<List<ResourceRecord>>>()
        val inviteResult = MutableLiveData<AsyncResult<Void>>()

        private val interactor = BinderInteractor2()
        /**
         * This same list instance is published in every COMPLETED result; the adapter copies it in
         * replaceBots instead of keeping a reference to it.
         */
        private val bots = mutableListOf<ResourceRecord>()
        /**
         * Bound to the current group's id; the listener keeps bots in step with later changes
         * after the first load.
         */
        private val botListManager = BotsRepository(
            CoreManager.getInstance().userManager.currentGroup.groupId,
            object : BotsListener {
                override fun onBotsAdded(addBots: List<ResourceRecord>) {
                    bots.addAll(addBots)
                    // New bots are appended and the whole list is sorted again, so additions land
                    // in name order and do not pile up at the end.
                    if (bots.size > 1) {
                        bots.sortWith(AddedBotsComparator())
                    }
                    botsLiveData.value = AsyncResult(bots, AsyncResult.RequestState.COMPLETED)
                }

                // The list is not changed here; the same list is published again so rows rebind
                // with any updated bot data.
                override fun onBotsUpdated(updateBots: List<ResourceRecord>) {
                    botsLiveData.value = AsyncResult(bots, AsyncResult.RequestState.COMPLETED)
                }


                override fun onBotsDeleted(deleteBots: List<ResourceRecord>) {
                    bots.removeAll(deleteBots)
                    botsLiveData.value = AsyncResult(bots, AsyncResult.RequestState.COMPLETED)
                }
            })

        /**
         * Publishes REQUESTING first, then replaces bots with the subscription result, minus any
         * bot whose userId is in userIds.
         */
        fun loadBots(userIds: List<String>?) {
            botsLiveData.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
            botListManager.subscribeBots(object : Callback<List<ResourceRecord>> {
                override fun onError3(errorCode: Int, msg: String) {
                    botsLiveData.value = AsyncResult(AsyncResult.RequestState.FAILED, errorCode)
                }


                override fun onSuccess(data: List<ResourceRecord>?) {
                    bots.clear()
                    if (!userIds.isNullOrEmpty()) {
                        // For example, with userIds ["u1"] and data of bots u1, u2 and u3, only u2
                        // and u3 are kept; a null or empty userIds keeps all the data.
                        data?.filterNot { userIds.contains(it.userId) }?.let { bots.addAll(it) }
                    } else {
                        data?.let { bots.addAll(it) }
                    }
                    // A list of zero or one bot is already in order, so sorting is skipped.
                    if (bots.size > 1) {
                        bots.sortWith(LoadedBotsComparator())
                    }
                    botsLiveData.value = AsyncResult(bots, AsyncResult.RequestState.COMPLETED)
                }
            })
        }

        /**
         * Publishes REQUESTING only after the id check passes, so an empty id never sets the
         * fragment's progress state.
         */
        fun inviteBots(invitedBots: List<ResourceRecord>, workspaceId: String?) {
            if (TextUtils.isEmpty(workspaceId)) {
                Log.d("AddBotsFragment", "workspaceId is empty")
                return
            }
            inviteResult.value = AsyncResult(AsyncResult.RequestState.REQUESTING)

            // Before the invite, the interactor's binder listener is cleared and loadAccount is
            // called on it with workspaceId.
            interactor.addBinderListener(null)
            interactor.loadAccount(workspaceId!!, null)

            // Only the user ids of the selected bots are sent, in selection order.
            val botUserIds = ArrayList<String>(invitedBots.size)
            for (bot in invitedBots) {
                botUserIds.add(bot.userId)
            }
            val vo = InviteesVO().apply {
                setUserIds(botUserIds)
            }
            interactor.resendInvite(
                vo,
                200,
                null,
                false,
                true,
                object : Callback<Void> {
                    override fun onError3(errorCode: Int, msg: String) {
                        inviteResult.value = AsyncResult(AsyncResult.RequestState.FAILED, errorCode)
                    }

                    override fun onSuccess(data: Void?) {
                        inviteResult.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
                    }
                })
        }

        /**
         * Runs when the activity's ViewModelStore is cleared and releases the interactor and the
         * repository subscription.
         */
        override fun onCleared() {
            super.onCleared()
            interactor.cleanup()
            botListManager.reset()
        }

        /**
         * Orders bots by display name, lowercased with Locale.ROOT, so "alpha" comes before "Beta"
         * even though uppercase letters sort first by code point.
         */
        private class AddedBotsComparator : Comparator<ResourceRecord> {
            override fun compare(o1: ResourceRecord, o2: ResourceRecord): Int {
                val name1 = ActorNames.getDisplayNameOfEntity(o1).lowercase(Locale.ROOT)
                val name2 = ActorNames.getDisplayNameOfEntity(o2).lowercase(Locale.ROOT)
                return compareValues(name1, name2)
            }
        }

        /**
         * Uses the same case-insensitive display-name order as AddedBotsComparator and is applied
         * after the initial load.
         */
        private class LoadedBotsComparator : Comparator<ResourceRecord> {
            override fun compare(o1: ResourceRecord, o2: ResourceRecord): Int {
                val name1 = ActorNames.getDisplayNameOfEntity(o1).lowercase(Locale.ROOT)
                val name2 = ActorNames.getDisplayNameOfEntity(o2).lowercase(Locale.ROOT)
                return compareValues(name1, name2)
            }
        }
    }

    /**
     * Argument keys read in onCreate and onViewCreated; callers must use them when building the
     * fragment's arguments.
     */
    companion object {
        const val ARG_BINDER_ID = "key_binder_id"
        const val ARG_BOT_USER_IDS = "extra_arg_bot_user_ids"
    }
}
