/*
 * Shows the bots that belong to one binder in a list, and lets the user add bots or remove them.
 * The fragment reads the binder id, gets an activity-scoped WorkspaceBotsViewModel and watches its
 * two LiveData streams. botsState switches the ConcatAdapter between a header-plus-rows adapter
 * and an empty-state adapter, and removeState drives the spinner and the retry dialog. Lists are
 * rebuilt when BinderInteractor2 listener callbacks call refreshBots, which reads the binder's
 * members again. Removal runs from the row menu to a confirm dialog to viewModel.removeBot, and
 * add and remove results come back as EventBus ActionResult codes that show snackbars while the
 * view exists.
 */
package com.belrazo.mepsdk.bots

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.snackbar.Snackbar
import app.ui.BaseFragment2
import app.chatmodel.AsyncResult
import app.feed.CoreManager
import app.feed.model.ActionResult
import app.resources.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import theme.ThemeColors

/**
 * A simple [Fragment] subclass.
 */
class WorkspaceBotsFragment : BaseFragment2() {
    /**
     * Set once in onCreate from "key_binder_id", or left empty when that argument is missing or
     * empty. The same id is the workspace id given to the view model and the id that every
     * permission check builds a BinderEntity from.
     */
    private var binderId: String = ""
    private lateinit var recyclerView: RecyclerView
    /**
     * Once a COMPLETED bots state has arrived, this holds exactly one of botsAdapter or
     * emptyAdapter. Before that it has no children, so only the progress indicator is visible.
     */
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var botsAdapter: BotsAdapter
    private lateinit var emptyAdapter: EmptyAdapter
    private lateinit var progressIndicator: CircularProgressIndicator

    /**
     * Scoped to the host activity, not the fragment, so the same instance and its interactor
     * listener outlive a recreated fragment view.
     */
    private lateinit var viewModel: WorkspaceBotsViewModel

    companion object {
    }

    /**
     * Any one failing check hides the add action. Even when every check passes, adding is offered
     * only if fetchBots returns at least one bot.
     */
    private fun canAddBot(): Boolean {
        // Each check returns early, so later checks such as building the BinderEntity and calling
        // fetchBots only run while the earlier ones pass.
        if (MyProfileInteractorImpl.getInstance().settings.isBotsDisabled()) {
            return false
        }
        if (!CoreManager.getInstance().binderManager.canEditMembers()) {
            return false
        }
        val binderEntity = BinderEntity(binderId)
        if (binderEntity.isLocked()) {
            return false
        }
        if (BinderUtil.needsReview(binderEntity)) {
            return false
        }
        if (isBotRemovable(binderEntity)) {
            return false
        }
        if (BinderUtil.isChannelActive(binderEntity)) return false
        // fetchBots(null) is called on every check, and each header and empty holder calls
        // canAddBot when it is created.
        return CoreManager.getInstance().userManager.fetchBots(null).isNotEmpty()
    }

    /**
     * Shares the profile setting, member-edit permission, review and isBotRemovable checks with
     * canAddBot, but skips the lock, active-channel and available-bots checks. The row menu can
     * therefore show while the add button is hidden, for example in a locked binder.
     */
    private fun canEditBots(): Boolean {
        if (MyProfileInteractorImpl.getInstance().settings.isBotsDisabled()) {
            return false
        }
        if (!CoreManager.getInstance().binderManager.canEditMembers()) {
            return false
        }
        if (BinderUtil.needsReview(BinderEntity(binderId))) {
            return false
        }
        if (isBotRemovable(BinderEntity(binderId))) {
            return false
        }
        return true
    }

    private fun openAddBotScreen() {
        // Copies the fragment's own arguments, so the add screen receives the same "key_binder_id"
        // together with the ids already in the list.
        val bundleArgs = Bundle(arguments)
        val botUserIds = ArrayList<String>()
        for (bot in botsAdapter.bots) {
            botUserIds.add(bot.userId)
        }
        // Built from botsAdapter.bots, which is cleared while the empty state shows, so the
        // empty-state add button sends an empty list.
        bundleArgs.putStringArrayList("extra_arg_bot_user_ids", ArrayList(botUserIds))
        UiUtils.startFragmentActivity(
            activity,
            MXStackActivity::class.java,
            AddBotsFragment::class.java,
            bundleArgs
        )
    }

    private fun onNavigateUp(view: View) {
        if (activity != null) {
            activity?.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binderIdArg = arguments?.getString("key_binder_id")
        binderId = if (binderIdArg.isNullOrEmpty()) {
            ""
        } else {
            binderIdArg
        }
        // ViewModelProvider only calls the factory when the activity has no stored instance yet. A
        // reused view model therefore still holds the activity passed at first creation until
        // attachActivity replaces it below.
        viewModel = ViewModelProvider(
            requireActivity(),
            BotsViewModelFactory(
                binderId,
                activity
            )
        )[WorkspaceBotsViewModel::class.java]
        viewModel.attachActivity(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_workspace_bots, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so events are only received while a view
        // exists. Registering twice without this unregister would make EventBus throw.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(result: ActionResult) {
        // 242 is the code removeBot posts after a successful removal. 241 is handled the same way
        // with the added message, and any other code, including the 243 posted by finishAndNotify,
        // is ignored.
        when (result.code) {
            242 -> {
                view?.let { SnackbarUtils.showSnackbarFromResId(it, R.string.bot_removed, Snackbar.LENGTH_SHORT) }
            }
            241 -> {
                view?.let { SnackbarUtils.showSnackbarFromResId(it, R.string.bot_added, Snackbar.LENGTH_SHORT) }
            }
            else -> {}
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)

        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeButtonEnabled(true)
            }
        }

        toolbar.setNavigationOnClickListener { onNavigateUp(it) }

        progressIndicator = view.findViewById(R.id.progressbar_bots_list)
        recyclerView = view.findViewById(R.id.recyclerview_bots_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        botsAdapter = BotsAdapter()
        emptyAdapter = EmptyAdapter()
        concatAdapter = ConcatAdapter()
        recyclerView.adapter = concatAdapter

        // REQUESTING only shows the spinner, and COMPLETED hides it and picks which adapter is
        // attached. Any other state leaves the list unchanged.
        viewModel.botsState.observe(viewLifecycleOwner) {
            when (it.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    progressIndicator.visibility = View.VISIBLE
                }
                AsyncResult.RequestState.COMPLETED -> {
                    progressIndicator.visibility = View.GONE
                    val bots = it.data
                    if (!bots.isNullOrEmpty()) {
                        // Removing before adding keeps the two adapters from being attached
                        // together. removeAdapter on an adapter that is not attached simply does
                        // nothing.
                        concatAdapter.removeAdapter(emptyAdapter)
                        botsAdapter.replaceBots(bots)
                        concatAdapter.addAdapter(botsAdapter)
                    } else {
                        // Clearing the rows first means a later open of the add screen sends no
                        // stale bot ids.
                        botsAdapter.replaceBots(arrayListOf())
                        concatAdapter.removeAdapter(botsAdapter)
                        concatAdapter.addAdapter(emptyAdapter)
                    }
                }
                else -> {}
            }
        }

        viewModel.removeState.observe(viewLifecycleOwner) {
            when (it.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    progressIndicator.visibility = View.VISIBLE
                }
                AsyncResult.RequestState.FAILED -> {
                    progressIndicator.visibility = View.GONE
                    // On failure the state carries the BoardUser that was being removed. Answering
                    // yes calls removeBot again for that user, and the flag passed to the dialog
                    // is true only for error code 3000.
                    AndroidUtils.showYesNoDialog(
                        requireContext(),
                        it.code == 3000,
                        { _, _ -> viewModel.removeBot(it.data!!) },
                        null
                    )
                }
                else -> {}
            }
        }

        // Only marks the list as REQUESTING and asks the interactor to load the binder. The
        // COMPLETED list arrives later, when a listener callback calls refreshBots.
        viewModel.fetchBots()
    }

    /**
     * Keeps the binder's bot list and the state of the latest removal, and reacts to updates from
     * one BinderInteractor2. The activity reference is only used to finish the screen when the
     * listener decides the user must leave.
     */
    class WorkspaceBotsViewModel(private val workspaceId: String, private var activity: Activity?) :
        ViewModel() {
        fun attachActivity(current: Activity?) {
            activity = current
        }
        /**
         * In this class, botsState is set to COMPLETED only by switchBotsState, and that runs only
         * through refreshBots.
         */
        val botsState: MutableLiveData<AsyncResult<List<BoardUser>>> = MutableLiveData()
        /**
         * Never set to COMPLETED. A successful removal instead shows up as a new botsState, which
         * also hides the spinner.
         */
        val removeState: MutableLiveData<AsyncResult<BoardUser>> = MutableLiveData()
        val interactor = BinderInteractor2()

        init {
            // Registered once per view model instance. Most callbacks only log. Item updates,
            // deletions and offline changes rebuild the list, and onConnected closes the screen.
            interactor.addBinderListener(object : BinderInteractor.BinderListener {
                override fun onItemsLoaded(items: List<BoardUser>?) {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderMembersUpdated"
                    )
                }

                override fun onBinderOpened() {
                    Log.d("WorkspaceBotsFragment", "onBinderUpdated")
                }

                override fun onBinderClosed() {
                    Log.d("WorkspaceBotsFragment", "onBinderRSVPUpdated")
                }

                override fun onSyncStarted() {
                    Log.d("WorkspaceBotsFragment", "onBinderUpToDate")
                }

                override fun onSyncFinished() {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderThumbnailUpdated"
                    )
                }

                override fun onOfflineChanged(off_line: Boolean) {
                    // Asks for a new sync and at once rebuilds the list from the binder's current
                    // members, so the list does not wait for the sync to finish.
                    interactor.syncBinder(null)
                    refreshBots()
                }

                override fun onItemsUpdated(items: MutableList<BoardUser>?) {
                    // The current user no longer being a member closes the screen
                    items?.find { it.isMyself }?.apply {
                        finishAndNotify()
                    } ?: refreshBots()
                }

                override fun onConnected() {
                    // Finishes whichever activity was last attached and posts code 243. The
                    // fragment's own subscriber ignores that code.
                    finishAndNotify()
                }

                override fun onRequestFailed(errCode: Int, errMsgId: String?) {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderLoadFailed"
                    )
                }

                override fun onItemProgress(boardUser: BoardUser, typingInterval: Long) {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderMemberTyping"
                    )
                }

                override fun onRefresh() {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderSessionsUpdated"
                    )
                }

                override fun onRequestWarning(errCode: Int, errMsgId: String?) {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderLoadError"
                    )
                }

                override fun onStatusChanged(subStatus: Int) {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBaseObjectContentEdited"
                    )
                }

                override fun onItemChanged(itemUpdate: BinderInteractor.ItemUpdate?) {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onUserEnterBinder"
                    )
                }

                override fun onRequestCanceled(errCode: Int, errMsgId: String?) {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderUpToDateFailed"
                    )
                }

                override fun onItemsDeleted(items: MutableList<BoardUser>?) {
                    refreshBots()
                }

                override fun onCompleted2() {
                    Log.d(
                        "WorkspaceBotsFragment",
                        "onBinderRoutingStatusUpdated"
                    )
                }
            })
        }

        /**
         * activity may be null when none was ever attached. In that case only the event is posted.
         */
        private fun finishAndNotify() {
            activity?.finish()
            EventBus.getDefault().post(ActionResult(243))
        }

        private fun collectBots() {
            val workspace = BinderEntity(workspaceId)
            // Reads the members again from a new BinderEntity on each call and keeps only those
            // flagged isBot, so the list always matches the binder's state at that moment.
            switchBotsState(workspace.getFilteredMembers(false).filter { it.isBot })
        }

        private fun refreshBots() {
            collectBots()
        }

        fun removeBot(boardUser: BoardUser) {
            // The REQUESTING state shows the spinner through the fragment's observer until either
            // the error state or the refreshed bot list arrives.
            removeState.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
            interactor.removeMember(boardUser, object : Callback<Void> {
                override fun onError(errCode: Int, errMsgId: String?) {
                    removeState.value =
                        AsyncResult(boardUser, AsyncResult.RequestState.FAILED, errCode, null)
                }

                override fun onSuccess(item: Void?) {
                    refreshBots()
                    // Posted after refreshBots, so the snackbar for code 242 comes after the list
                    // has been replaced.
                    EventBus.getDefault().post(ActionResult(242))
                }
            })
        }

        fun fetchBots() {
            botsState.value = AsyncResult(AsyncResult.RequestState.REQUESTING)
            interactor.loadAccount(workspaceId, null)
        }

        /**
         * Sorts a copy and wraps it as a mutable list. An empty input still produces COMPLETED,
         * which the fragment turns into the empty state.
         */
        private fun switchBotsState(bots: List<BoardUser>) {
            botsState.value = AsyncResult(
                bots.sortedWith(DisplayNameComparator()).toMutableList(),
                AsyncResult.RequestState.COMPLETED
            )
        }

        override fun onCleared() {
            super.onCleared()
            // Removes the listener the init block added, so the interactor stops calling into this
            // cleared instance.
            interactor.clearListeners()
        }

        /**
         * Compares display names after lowercasing, so "Zed" sorts after "adam". Plain String
         * comparison would put capital letters first.
         */
        class DisplayNameComparator : Comparator<BoardUser> {
            override fun compare(bo1: BoardUser, bo2: BoardUser): Int {
                val o1 = ActorNames.getDisplayName(bo1).lowercase()
                val o2 = ActorNames.getDisplayName(bo2).lowercase()
                return compareValues(o1, o2)
            }
        }
    }

    /**
     * Shows a header at position 0, followed by one row per bot. It is only attached to the
     * ConcatAdapter while the list is non-empty.
     */
    private inner class BotsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val bots = ArrayList<BoardUser>()

        override fun getItemCount(): Int {
            // The extra item is the header. With 3 bots the count is 4, and positions 1 to 3 show
            // bots[0] to bots[2].
            return bots.size + 1
        }

        fun replaceBots(bs: List<BoardUser>) {
            bots.clear()
            bots.addAll(bs)
            // Replaces the whole contents and redraws every row, including the header count.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is BotViewHolder) {
                // Shifted by one to skip the header, so position 1 binds bots[0].
                holder.bind(bots[position - 1])
            } else if (holder is HeaderViewHolder) {
                holder.bindCount(bots.size)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_bots_header, parent, false)
                return HeaderViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_bot, parent, false)
                return BotViewHolder(view)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0 else 1
        }

        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val countText: AppCompatTextView = itemView.findViewById(R.id.tv_bots_number)
            private val addButton: MaterialButton = itemView.findViewById(R.id.btn_add_btn)

            init {
                // Decided once per created holder. Rebinding with a new count keeps the visibility
                // chosen when the holder was made.
                addButton.visibility = if (canAddBot()) View.VISIBLE else View.GONE
            }

            fun bindCount(count: Int) {
                countText.text = this@WorkspaceBotsFragment.resources.getQuantityString(
                    R.plurals.bots_count,
                    count,
                    count
                )
                // The click listener is set on every bind even when the button is hidden.
                addButton.setOnClickListener { openAddBotScreen() }
            }
        }

        inner class BotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val avatar: MXCoverView = itemView.findViewById(R.id.avatar_bots_list)
            private val nameText: AppCompatTextView = itemView.findViewById(R.id.tv_bot_name)
            private val deactivatedText: AppCompatTextView = itemView.findViewById(R.id.tv_bot_deactivated)
            private val removeButton: MaterialButton = itemView.findViewById(R.id.btn_bot_more)

            init {
                removeButton.visibility = View.VISIBLE
                // canEditBots decides whether the row menu button shows. Like the header, this is
                // evaluated once per holder and not on each bind.
                removeButton.visibility = if (canEditBots()) View.VISIBLE else View.GONE
                itemView.findViewById<MaterialCheckBox>(R.id.checkbox_bot).visibility = View.GONE
            }

            fun bind(boardUser: BoardUser) {
                CoverViews.showMemberAvatarOrSelf(avatar, boardUser, false)
                nameText.text = ActorNames.getDisplayName(boardUser)
                // Deactivated bots are dimmed to half opacity on the avatar, name and deactivated
                // label, and only they show the label.
                avatar.alpha = if (boardUser.isDeactivated) 0.5f else 1.0f
                nameText.alpha = if (boardUser.isDeactivated) 0.5f else 1.0f
                deactivatedText.visibility = if (boardUser.isDeactivated) View.VISIBLE else View.GONE
                deactivatedText.alpha = if (boardUser.isDeactivated) 0.5f else 1.0f
                removeButton.setOnClickListener { showBotMenu(removeButton, boardUser) }
            }

            private fun showBotMenu(view: View, boardUser: BoardUser) {
                val popupMenu = PopupMenu(requireContext(), view)
                popupMenu.menuInflater.inflate(R.menu.menu_bot_actions, popupMenu.menu)
                val menuItem = popupMenu.menu.findItem(R.id.menu_remove_bot)
                val escape = SpannableString(menuItem.title)
                escape.setSpan(
                    ForegroundColorSpan(
                        ThemeColors.resolveColor(
                            requireContext(),
                            R.attr.colorDanger,
                            R.attr.colorDanger
                        )
                    ), 0, escape.length, 0
                )
                menuItem.title = escape
                // The listener does not look at which item was clicked, so any item in the menu
                // opens the remove confirmation for this bot.
                popupMenu.setOnMenuItemClickListener {
                    confirmRemoveBot(boardUser)
                    return@setOnMenuItemClickListener true
                }
                popupMenu.show()
            }
        }
    }

    /**
     * The positive button label is tinted with the theme's colorDanger. Confirming hands the bot
     * to the view model, and cancelling does nothing.
     */
    private fun confirmRemoveBot(boardUser: BoardUser) {
        val removeTitle = SpannableString(getString(R.string.remove))
        val color = ThemeColors.resolveColor(requireContext(), R.attr.colorDanger, 0)
        val colorSpan = ForegroundColorSpan(color)
        removeTitle.setSpan(colorSpan, 0, removeTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        AlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.remove_bot_confirm_message, ActorNames.getDisplayName(boardUser)))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(removeTitle) { dialog, which -> onRemoveConfirmed(boardUser, dialog, which) }
            .show()
    }

    private fun onRemoveConfirmed(boardUser: BoardUser, p1: DialogInterface, p2: Int) {
        viewModel.removeBot(boardUser)
    }

    /**
     * Holds a single empty-state item. It is attached only when the COMPLETED list is empty or
     * null, and it shares openAddBotScreen with the header.
     */
    private inner class EmptyAdapter : RecyclerView.Adapter<EmptyAdapter.EmptyViewHolder>() {

        override fun onBindViewHolder(holder: EmptyViewHolder, position: Int) {
            holder.addButton.setOnClickListener { openAddBotScreen() }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_bots_empty, parent, false)
            return EmptyViewHolder(view)
        }

        override fun getItemCount(): Int {
            return 1
        }

        inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val addButton: MaterialButton = itemView.findViewById(R.id.btn_bots_empty_add)
            private val subtitleText: AppCompatTextView = itemView.findViewById(R.id.tv_bots_empty_subtitle)

            init {
                // canAddBot is called separately for the button and the subtitle. Both are shown
                // or hidden together while its result does not change between the calls.
                addButton.visibility = if (canAddBot()) View.VISIBLE else View.GONE
                subtitleText.visibility = if (canAddBot()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun isBotRemovable(binderEntity: BinderEntity): Boolean {
        // Returns true only when the current user is not the owner, the owner-only bots setting is
        // on, and the binder is a conversation or has a related member. Both permission checks
        // treat true as a reason to hide their action.
        return !binderEntity.owner.isMyself && MyProfileInteractorImpl.getInstance().settings.isBotsOwnerOnly() && (binderEntity.isConversation() || BinderUtil.hasRelatedMember(binderEntity.userBoard))
    }

    class BotsViewModelFactory(private val workspaceId: String, private val activity: Activity?) :
        ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a WorkspaceBotsViewModel. The unchecked cast holds
         * because this fragment only asks the provider for that class.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return WorkspaceBotsViewModel(workspaceId, activity) as T
        }
    }
}
