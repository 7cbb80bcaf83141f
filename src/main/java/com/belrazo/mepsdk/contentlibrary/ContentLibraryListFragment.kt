/*
 * Shows a list of content-library entries (files, signature files, transactions, to-dos and binder
 * entities), lets the user search them, and opens each one or turns it into a new action. onCreate
 * reads the fragment arguments into flags and `actionType`, creates the presenter and passes those
 * settings to it. onViewCreated binds the views and the adapter, then attaches this fragment as
 * the presenter's view. The presenter then calls back into setItems, appendItems, the progress and
 * error methods, and the open* methods. In search mode, keystrokes are debounced through a
 * main-looper handler before a page is requested, and scrolling to the end asks for the next page.
 * Item clicks go to the presenter, which answers with openFile, openTransaction or openTodo.
 */
package com.belrazo.mepsdk.contentlibrary

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.alerts.AlertDialogFragment
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.util.Log
import app.feed.CoreManager
import dialog.AlertDialogBuilder
import form.FormType
import integration.JumioApi
import java.util.ArrayList
import java.util.Locale
import app.ui.BaseFragment3
import org.parceler.Parcels
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.MenuRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import widget.SearchViewIds
import theme.ThemeColors

/**
 * Serves both as the presenter's view and as the adapter's action listener. When `actionType` is 0
 * it is a plain library browser. Any other value turns it into a template picker that adds a step
 * to the workflow step passed in the arguments. It is open, so subclasses can replace
 * initPresenter, applyTitle and filterByKeyword.
 */
@Suppress("DEPRECATION")
open class ContentLibraryListFragment : BaseFragment3<ContentLibraryListener>(), ContentLibraryView,
    ContentAdapter.ContentActionListener {
    /**
     * Read from "binder_id" and stays null if that key is absent. Intents get "" in that case, and
     * openFile passes it on as the destination binder.
     */
    private var binderId: String? = null
    private var folder: Folder? = null
    /**
     * Defaults to true when arguments are missing, but onCreate also ANDs it with the binder
     * manager's e-sign setting when a manager exists.
     */
    private var enableEsign = true
    private var enableTodo = false
    private var enableFile = true

    // whether transactions can be created from template
    private var supportTransaction = false
    /**
     * Read with getInt, so a missing "arg_action_type" gives 0, which means browsing mode. The
     * setter is private, so only onCreate assigns it.
     */
    var actionType = 0
        private set
    /**
     * Only compared with "Jumio", and only when `actionType` is 73; any other subtype makes type
     * 73 behave like an unlisted type.
     */
    var actionSubtype: String? = null
        private set

    /**
     * These views are assigned in onViewCreated. The toolbar is assigned only when a host activity
     * exists, so touching any of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var toolbar: MaterialToolbar
    lateinit var progressBar: View
    lateinit var recyclerView: RecyclerView
    lateinit var emptyView: TextView
    lateinit var newActionButton: MaterialButton
    lateinit var adapter: ContentAdapter
    /**
     * Set from "arg_is_content_gallery". In gallery mode the search menu is hidden, no gallery
     * placeholder is added, and errors clear the list instead of showing an alert.
     */
    private var isGallery = false
    /**
     * Must be set before the options menu is built; when true, onCreateOptionsMenu inflates
     * nothing.
     */
    var hideSearch = false
    /**
     * True between search expand and collapse. It gates text filtering and scroll paging, and it
     * changes which id is copied into click targets in onFileSelected, onTransactionSelected and
     * onWorkflowSelected.
     */
    protected var searchMode = false
    /**
     * Snapshot of the adapter's EntityBase entries taken when search expands. appendItems filters
     * it again by each keyword and shows the matches as a separate section above the search
     * results.
     */
    val savedItems: MutableList<EntityBase> = ArrayList()
    /**
     * Debounce target for search. The message arrives on the main thread 800 ms after the last
     * scheduled keystroke. It reads `keyword` at delivery time, clears the list, hides the empty
     * view and button, and requests the first result page.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_FILTER_BY_KEYWORD) {
                adapter.items.clear()
                adapter.notifyDataSetChanged()
                emptyView.visibility = View.GONE
                newActionButton.visibility = View.GONE
                presenter.showMessage(keyword, false)
            }
        }
    }

    /**
     * Trimmed search text. While it is empty, `contains("")` is true, so matchesKeyword accepts
     * every entity whose checked field is non-null.
     */
    protected var keyword = ""
    /**
     * Paging flag for search. Expanding search and each new query reset it to true; an empty
     * appended page or collapsing search sets it to false, which stops scroll-triggered loads.
     */
    var hasMore = true
    /**
     * Lets a caller stop setItems from adding the gallery entry, via setShowGroupPlaceholderFlag.
     */
    private var showGroupPlaceholder = true

    /**
     * Called when the fragment is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every flag keeps its field default, `actionType` stays 0 and `folder`
        // stays null.
        val arguments = getArguments()
        if (arguments != null) {
            binderId = arguments.getString("binder_id")
            enableEsign = arguments.getBoolean("arg_enable_esign_in_content_library", true)
            enableFile = arguments.getBoolean("arg_enable_file_in_content_library", true)
            // The folder arrives wrapped by Parceler. From TIRAMISU on, the typed getParcelable
            // overload is used; older releases use the deprecated untyped one. The value is
            // unwrapped and converted to a Folder.
            if (arguments.containsKey("BinderFolderVO")) {
                val parcelable: Parcelable? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        arguments.getParcelable(
                            "BinderFolderVO",
                            Parcelable::class.java
                        )
                    } else {
                        arguments.getParcelable<Parcelable>("BinderFolderVO")
                    }
                val binderFolderVO = Parcels.unwrap<BinderFolderVO>(parcelable)
                folder = binderFolderVO.toBinderFolder()
            }
            supportTransaction = arguments.getBoolean("arg_is_support_transaction", false)
            enableTodo = arguments.getBoolean("arg_enable_todo_in_content_library", false)
            actionType = arguments.getInt("arg_action_type")
            actionSubtype = arguments.getString("arg_action_subtype")
            isGallery = arguments.getBoolean("arg_is_content_gallery", false)
        }
        // E-sign stays on only if the argument and the binder manager both allow it; with no
        // manager, the argument alone decides.
        if (CoreManager.getInstance().binderManager != null) {
            enableEsign = enableEsign && CoreManager.getInstance().binderManager.isEsignEnabled
        }
        // The presenter must exist before the configuration calls below, which all go to it.
        initPresenter()
        // Browsing mode forwards the four flags to the presenter unchanged. Otherwise progress is
        // shown first and the action type is mapped to a page value, for example 30 → 16, 31 →
        // 128, and 74 → 256 plus onLoadingChanged(true). Type 73 maps to 512 only with subtype
        // "Jumio", and unlisted types only show progress.
        if (actionType == 0) {
            presenter.onSearchVisibilityChanged(enableEsign)
            presenter.onSelectableChanged(enableFile)
            presenter.onEmptyStateChanged(supportTransaction)
            presenter.onLoadingChanged(enableTodo)
        } else {
            presenter.onProgressChanged(true)
            when (actionType) {
                20 -> presenter.onPageChanged(32)
                50 -> presenter.onPageChanged(2)
                60 -> presenter.onPageChanged(64)
                30 -> presenter.onPageChanged(16)
                31 -> presenter.onPageChanged(128)
                40 -> presenter.onPageChanged(4)
                41 -> presenter.onPageChanged(8)
                73 -> if (actionSubtype == "Jumio") {
                    presenter.onPageChanged(512)
                }
                74 -> {
                    presenter.onPageChanged(256)
                    presenter.onLoadingChanged(true)
                }
            }
        }
        // In gallery mode the presenter's title input is the organization's shared content library
        // group id.
        if (isGallery) {
            val groupId = CoreManager.getInstance().orgManager.group.sharedContentLibraryGroupId
            presenter.onTitleChanged(groupId)
        }
    }

    /**
     * Initialize the {ContentLibraryPresenter2}.
     */
    open fun initPresenter() {
        // Subclasses can override this to supply another presenter. Every later `presenter` call
        // depends on the assignment made here, which happens before the configuration calls in
        // onCreate.
        presenter = ContentLibraryPresenter2()
        (presenter as ContentLibraryPresenter2).initialize(null)
    }

    open fun applyTitle() {
        // Called from onViewCreated after the toolbar title is set. Only browsing mode swaps the
        // navigation icon for a close icon with a matching content description.
        if (actionType == 0) {
            toolbar.setNavigationIcon(ResourceIdsMain.ic_navigation_close)
            toolbar.setNavigationContentDescription(StringRes.navigation_close)
        }
    }

    /**
     * Inflate the option menu which contains search view.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // No search menu appears when search is hidden or in gallery mode, so searchMode can never
        // become true there.
        if (!hideSearch) {
            if (!isGallery) {
                inflater.inflate(MenuRes.menu_search, menu)
                val itemSearch = menu.findItem(ViewIds.action_search)
                val searchView = itemSearch.actionView as SearchView
                // The search field is shown already expanded, with the voice button hidden and the
                // plate background removed, so it sits flush in the toolbar.
                searchView.isIconified = false
                searchView.setIconifiedByDefault(false)
                val voiceIcon = searchView.findViewById<ImageView>(ViewIds.search_voice_btn)
                voiceIcon.visibility = View.GONE
                voiceIcon.setImageDrawable(null)
                searchView.queryHint = getString(StringRes.search_hint)
                val searchPlate = searchView.findViewById<View>(SearchViewIds.search_plate)
                searchPlate?.background = null
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submitting is consumed and does nothing, because filtering already runs on
                    // each text change.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Text changes before the menu item is expanded are ignored, because only
                        // the expand listener sets searchMode.
                        if (searchMode) {
                            hasMore = true
                            filterByKeyword(newText.trim())
                        }
                        return true
                    }
                })
                itemSearch.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    // The list is hidden during search until results arrive. The current entries
                    // are copied into savedItems before the list is cleared by the first debounced
                    // query.
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        recyclerView.visibility = View.GONE
                        searchMode = true
                        hasMore = true
                        emptyView.setText(StringRes.no_search_results)
                        savedItems.clear()
                        // Keeps only EntityBase entries from the adapter's items in the snapshot.
                        savedItems.addAll(adapter.items.filterIsInstance<EntityBase>())
                        return true
                    }

                    // Leaving search shows the list again, stops paging and asks the presenter to
                    // reload the full list, which then arrives through setItems.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        recyclerView.visibility = View.VISIBLE
                        searchMode = false
                        hasMore = false
                        emptyView.setText(StringRes.empty_content_library)
                        presenter.refreshList()
                        return true
                    }
                })
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result from the ContentLibraryFragment opened by onNoteSelected. On RESULT_OK a dialog
        // is always shown. The object removed from the list is the one from the "BinderObjectVO"
        // extra, and with no extras nothing is removed.
        if (requestCode == REQUEST_CODE_OPEN_GALLERY_ITEM_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                var unwrapped: Any? = null
                if (data != null) {
                    val bundle = data.extras
                    if (bundle != null) {
                        val parcelable =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                bundle.getParcelable(
                                    "BinderObjectVO",
                                    Parcelable::class.java
                                )
                            } else {
                                bundle.getParcelable<Parcelable>("BinderObjectVO")
                            }
                        unwrapped = Parcels.unwrap<Any>(parcelable)
                    }
                }
                val binderObjectVO = unwrapped as BinderObjectVO?
                showBinderObjectDialog(binderObjectVO?.toBinderObject())
            }
        }
    }

    /**
     * Each call cancels any pending debounce message, so typing "a", "ab", "abc" quickly sends one
     * request for "abc". An empty keyword clears and hides everything at once without querying the
     * presenter.
     */
    open fun filterByKeyword(keyword: String) {
        this.keyword = keyword
        handler.removeMessages(MSG_FILTER_BY_KEYWORD)
        if (this.keyword.isEmpty()) {
            adapter.items.clear()
            adapter.notifyDataSetChanged()
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
            newActionButton.visibility = View.GONE
        } else {
            handler.sendEmptyMessageDelayed(MSG_FILTER_BY_KEYWORD, 800)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_content_library_list, container, false)
    }

    /**
     * The order matters here. Views and the adapter are set up first, and attachView comes last so
     * that presenter callbacks find every lateinit view ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires an AppCompatActivity host. A null host skips toolbar setup entirely,
        // leaving toolbar uninitialized.
        val activity: AppCompatActivity? = getActivity() as AppCompatActivity?
        if (activity != null) {
            toolbar = view.findViewById(ViewIds.toolbar)
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                // The options menu, and therefore search, is requested only when the activity
                // actually has a support action bar.
                setHasOptionsMenu(true)
            }
            // The toolbar's navigation button finishes the whole host activity rather than popping
            // a back stack.
            toolbar.setNavigationOnClickListener {
                getActivity()?.finish()
            }
            // Picker modes show a select-template title, and gallery browsing shows a gallery
            // title. Plain browsing keeps whatever title the layout or activity sets.
            if (actionType != 0) {
                toolbar.title = getString(StringRes.select_template)
            } else {
                if (isGallery) {
                    toolbar.title = getString(StringRes.content_gallery)
                }
            }
            applyTitle()
        }

        progressBar = view.findViewById(ViewIds.progressbar)
        emptyView = view.findViewById(ViewIds.tv_empty)
        newActionButton = view.findViewById(ViewIds.btn_new_action)
        // The empty-state button and the adapter's new-action row both lead to
        // onNewActionRequested.
        newActionButton.setOnClickListener { onNewActionRequested() }

        recyclerView = view.findViewById(ViewIds.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        // The adapter reports clicks back to this fragment through the ContentActionListener
        // methods.
        adapter = ContentAdapter(getActivity(), this)
        // Types 30, 31, 40, 41, 60 and 74, and 73 with subtype "Jumio", turn on selection mode and
        // label the button. Selection mode makes setItems append the new-action row. Types 20 and
        // 50 stay out of selection mode.
        when (actionType) {
            30 -> {
                newActionButton.setText(StringRes.new_milestone)
                adapter.isSelectionMode = true
            }
            31 -> {
                newActionButton.setText(StringRes.new_milestone_at_file)
                adapter.isSelectionMode = true
            }
            40 -> {
                newActionButton.setText(StringRes.new_job_step)
                adapter.isSelectionMode = true
            }
            41 -> {
                newActionButton.setText(StringRes.new_job)
                adapter.isSelectionMode = true
            }
            60 -> {
                newActionButton.setText(StringRes.new_action_label)
                adapter.isSelectionMode = true
            }
            73 -> {
                if (actionSubtype == "Jumio") {
                    newActionButton.setText(StringRes.new_jumio_action)
                    adapter.isSelectionMode = true
                }
            }
            74 -> {
                newActionButton.setText(StringRes.new_action_label)
                adapter.isSelectionMode = true
            }
        }
        recyclerView.setAdapter(adapter)
        // Only onChanged is handled, so list updates must go through notifyDataSetChanged, as
        // every method here does. A list holding nothing but the new-action row counts as empty.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                if (adapter.items.any { it != adapter.newActionPlaceholder }) {
                    emptyView.visibility = View.GONE
                    newActionButton.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    when (actionType) {
                        // The button appears on an empty list exactly for the action types that
                        // turned on selection mode in onViewCreated.
                        30, 31, 40, 41, 60, 74 -> newActionButton.visibility =
                            View.VISIBLE
                        73 -> {
                            if (actionSubtype == "Jumio") {
                                newActionButton.visibility = View.VISIBLE
                            } else newActionButton.visibility =
                                View.GONE
                        }
                        else -> newActionButton.visibility = View.GONE
                    }
                }
            }
        })
        // Paging in search. When scrolling stops with the last item visible, the next page is
        // requested with true. For example, with 20 items the request fires once position 19 is
        // visible.
        this.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) { //scrolling idle
                    if (searchMode && hasMore) {
                        val lastItem = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: -1
                        if (lastItem == recyclerView.layoutManager!!.itemCount - 1) { // last item
                            presenter.showMessage(keyword, true)
                        }
                    }
                }
            }
        })
        // From here on the presenter may call view methods, which rely on the views and adapter
        // set above.
        presenter.attachView(this)
    }

    /**
     * Reads "step_position" and defaults to 100 when it is absent. requireArguments throws if the
     * fragment has no arguments at all.
     */
    private val workflowStepPosition: Int
        /**
         * @return workflow step position inside the related workflow
         */
        get() {
            return if (requireArguments().containsKey("step_position")) {
                requireArguments().getInt("step_position", 100)
            } else 100
        }
    /**
     * Rebuilt from the arguments on every read, so each access yields a fresh WorkflowStep.
     * Callers skip their action when the result is null.
     */
    private val workflowStep: WorkflowStep?
        /**
         * @return related workflow step for the new to-do.
         */
        get() {
            val arguments = getArguments()
            val parcelable: Parcelable? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arguments?.getParcelable<Parcelable>("WorkflowStepVO", Parcelable::class.java)
                } else {
                    arguments?.getParcelable<Parcelable>("WorkflowStepVO")
                }
            val workflowStepVO = Parcels.unwrap<WorkflowStepVO>(parcelable)
            return workflowStepVO?.toWorkflowStep()
        }

    /////////////////////////////////////////////////////////
    // ContentLibraryView Impl
    /////////////////////////////////////////////////////////
    override fun showProgress() {
        // The list is hidden while loading. hideProgress shows it again, and the adapter observer
        // then decides between the list and the empty view on the next change.
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    /**
     * Handles one search page. A first page (search=false) clears the list, and a later page that
     * comes back empty stops paging. For keyword "tax", saved ["Taxes"] and page ["tax form",
     * "invoice"], the result is folder placeholder, "Taxes", file placeholder, "tax form".
     */
    override fun appendItems(items: List<EntityBase>, search: Boolean) {
        if (!search) {
            adapter.items.clear()
        } else {
            if (items.isEmpty()) hasMore = false
        }
        val retItems: MutableList<EntityBase> =
            ArrayList<EntityBase>()
        for (item in items) {
            // Results are filtered again locally, so entries the presenter returns that do not
            // contain the keyword are dropped.
            if (!matchesKeyword(item)) continue
            retItems.add(item)
        }
        val savedItemRet: MutableList<EntityBase> =
            ArrayList<EntityBase>()
        // Only BinderEntity snapshots are matched, and only by display title, case-insensitively.
        for (item in savedItems) {
            if (item is BinderEntity) {
                val filename: String = BinderUtil.getDisplayTitle(item)
                if (filename.lowercase(Locale.ROOT).contains(
                        keyword.lowercase(Locale.ROOT)
                    )
                ) {
                    savedItemRet.add(item)
                }
            }
        }
        // The saved section is added only while no folder placeholder is present, so later pages
        // do not repeat it.
        if (savedItemRet.isNotEmpty() && !adapter.items.contains(adapter.folderPlaceholder)) {
            adapter.items.add(adapter.folderPlaceholder)
            adapter.items.addAll(savedItemRet)
        }
        if (retItems.isNotEmpty()) {
            // A single file placeholder heads all search results across pages, and each page's
            // matches are appended below it.
            if (!adapter.items.contains(adapter.filePlaceholder)) adapter.items.add(
                adapter.filePlaceholder
            )
            adapter.items.addAll(retItems)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Checks whether the searchable texts of the entity contain the current keyword.
     */
    protected fun matchesKeyword(entity: EntityBase): Boolean {
        if (entity is SignatureFile) {
            if (entity.name.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
            if (entity.displayName.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
            if (entity.description.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
            if (entity.templateName.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
            if (entity.templateDescription.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
        } else if (entity is Document2) {
            return entity.name.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))
        } else if (entity is BinderTransaction) {
            if (entity.title.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
            if (entity.subTitle.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
            if (entity.templateName.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
            if (entity.templateDescription.lowercase(Locale.ROOT).contains(keyword.lowercase(Locale.ROOT))) {
                return true
            }
        } else if (entity is Task) {
            if (entity.name?.lowercase(Locale.ROOT)?.contains(keyword.lowercase(Locale.ROOT)) == true) {
                return true
            }
            if (entity.note?.lowercase(Locale.ROOT)?.contains(keyword.lowercase(Locale.ROOT)) == true) {
                return true
            }
            if (entity.templateName?.lowercase(Locale.ROOT)?.contains(keyword.lowercase(Locale.ROOT)) == true) {
                return true
            }
            if (entity.templateDescription?.lowercase(Locale.ROOT)?.contains(keyword.lowercase(Locale.ROOT)) == true) {
                return true
            }
        } else if (entity is BinderEntity) {
            return BinderUtil.getDisplayTitle(entity).lowercase(Locale.ROOT)
                .contains(keyword.lowercase(Locale.ROOT))
        }
        return false
    }

    /**
     * Replaces the whole list with a full load. The gallery entry is added only when allowed,
     * outside gallery mode, and when a shared group id exists. Selection mode appends the
     * new-action row. sortItems runs before notifying, so the adapter decides where those rows end
     * up.
     */
    override fun setItems(items: List<EntityBase>) {
        adapter.items.clear()
        adapter.items.addAll(items)
        if (showGroupPlaceholder && !isGallery) {
            val groupId = CoreManager.getInstance().orgManager.group
                .sharedContentLibraryGroupId
            if (groupId.isNotEmpty() && !adapter.items.contains(adapter.galleryPlaceholder)) {
                adapter.items.add(adapter.galleryPlaceholder)
            }
        }
        if (adapter.isSelectionMode && !adapter.items.contains(adapter.newActionPlaceholder)) {
            adapter.items.add(adapter.newActionPlaceholder)
        }
        adapter.sortItems()
        adapter.notifyDataSetChanged()
    }

    /**
     * Shows a message-only alert whose OK button is handled by this fragment. openFile shows it
     * for deleted files.
     */
    fun showDeleteFileDialog() {
        val builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.file_deleted))
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.ok), this)
        showDialog(builder.build(), "delete_file_alert_dlg")
    }

    /**
     * Display template deleted dialog
     */
    private fun showTemplateDeleteDialog() {
        // Reuses the file dialog's tag, with the template-deleted message. openTransaction and
        // openTodo show it for deleted templates.
        Log.d(TAG, "showTemplateDeleteDialog: ")
        val builder = AlertDialogFragment.Builder(activity)
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.template_deleted))
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.ok), this)
        showDialog(builder.build(), "delete_file_alert_dlg")
    }

    /**
     * Hides progress first, then shows the alert. The dismiss listener runs for OK, back and
     * outside taps alike, and removes the given object from the list; a null object leaves the
     * list unchanged.
     */
    private fun showBinderObjectDialog(binderObject: BinderEntity?) {
        hideProgress()
        val builder = AlertDialogBuilder(requireActivity())
        builder.setTitle(StringRes.alert_title)
            .setMessage(StringRes.alert_message)
        builder.setPositiveButton(StringRes.ok) { dialog: DialogInterface?, which: Int -> }
            .setCancelable(true)
            .setOnDismissListener { dialog: DialogInterface? ->
                if (binderObject != null) {
                    adapter.removeItems(listOf(binderObject))
                    adapter.notifyDataSetChanged()
                }
            }
        builder.show()
    }

    /**
     * Does nothing if the fragment is already detached.
     */
    override fun close() {
        val activity = getActivity()
        if (activity != null) {
            activity.finish()
        }
    }

    /**
     * Opens this same fragment class in a new stack activity with the current arguments plus the
     * gallery flag. The new instance hides search, skips the gallery row and shows the gallery
     * title.
     */
    override fun onGalleryOpened() {
        val arguments = Bundle()
        arguments.putAll(getArguments())
        arguments.putBoolean("arg_is_content_gallery", true)
        UiUtils.startStackActivityWithArg(
            activity,
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            arguments,
            ContentLibraryListFragment::class.java.name
        )
    }

    /**
     * Opens the item in ContentLibraryFragment for a result, passing on the current mode flags.
     * The tag includes the object id. The result is handled in onActivityResult under the same
     * request code.
     */
    override fun onNoteSelected(binderObject: BinderEntity) {
        val entityName: String = BinderUtil.getDisplayTitle(binderObject)
        val arguments = Bundle()
        arguments.putAll(getArguments())
        val vo = BinderObjectVO()
        vo.copyFrom(binderObject)
        arguments.putParcelable("BinderObjectVO", Parcels.wrap(vo))
        arguments.putBoolean("KEY_SIGN_FILE", enableEsign)
        arguments.putBoolean("key_is_search", searchMode)
        arguments.putBoolean("arg_is_support_transaction", supportTransaction)
        arguments.putBoolean("arg_enable_file_in_content_library", enableFile)
        arguments.putBoolean("arg_is_content_gallery", isGallery)
        arguments.putString("title", entityName)
        UiUtils.startFragmentForResult(
            requireActivity(),
            this,
            REQUEST_CODE_OPEN_GALLERY_ITEM_REQUEST_CODE,
            MXStackActivity::class.java,
            ContentLibraryFragment::class.java.name,
            arguments,
            "ContentLibraryFileListFragment-" + binderObject.objectId
        )
    }

    /**
     * Gallery mode fails quietly with an empty list; other modes show an alert with a retry
     * button.
     */
    override fun showError(code: Int, message: String?) {
        if (isGallery) {
            hideProgress()
            adapter.items.clear()
            adapter.notifyDataSetChanged()
        } else {
            showAlert(code, message)
        }
    }

    /**
     * Code 3000 picks the error title and message; any other code uses the generic alert. Retry
     * repeats the current search when searchMode is true and otherwise reloads the full list.
     */
    override fun showAlert(code: Int, message: String?) {
        hideProgress()
        val builder = AlertDialogBuilder(requireActivity())
        if (code == 3000) {
            builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message)
        } else {
            builder.setTitle(StringRes.alert_title).setMessage(StringRes.alert_message)
        }
        builder.setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.retry) { dialog: DialogInterface?, which: Int ->
                if (searchMode) {
                    filterByKeyword(keyword)
                } else {
                    presenter.refreshList()
                }
            }.show()
    }

    /**
     * Builds a minimal target carrying only the object id and id, and keeps the SignatureFile type
     * so that openFile chooses the signing view. Search entries take the object id from
     * getObjectRef(); list entries use their own.
     */
    override fun onFileSelected(file: Document2) {
        if (file is SignatureFile) {
            val target: Document2 = SignatureFile()
            if (searchMode) {
                target.objectId = file.getObjectRef().objectId
            } else {
                target.objectId = file.getObjectId()
            }
            target.setId(file.getId())
            presenter.onFileClick(target)
        } else {
            val fileVO = BinderFolderVO()
            if (folder != null) {
                fileVO.copyFrom(folder!!)
            }
            val target: Document2 = Document2()
            if (searchMode) {
                target.objectId = file.getObjectRef().objectId
            } else {
                target.objectId = file.getObjectId()
            }
            target.setId(file.getId())
            presenter.onFileClick(target)
        }
    }

    /**
     * Deleted files only show the deleted dialog. Signature files open in the signing view with
     * binderId under two keys. Other files open in the page viewer, view-only and without position
     * comments.
     */
    override fun openFile(file: Document2) {
        if (file.isDeleted()) {
            showDeleteFileDialog()
        } else {
            if (file is SignatureFile) {
                val arguments = Bundle()
                arguments.putAll(getArguments())
                arguments.putString(
                    "work_flow_binder_id_for_skip_sequential_order",
                    binderId
                )
                arguments.putString(
                    "extra_args_content_library_dst_binder_id",
                    binderId
                )
                Navigator.navigateToSignAtFileForViewing(
                    context, BinderEntity(file.getObjectId()),
                    file,
                    false,
                    false, arguments
                )
            } else {
                val fileVO = BinderFolderVO()
                if (folder != null) {
                    fileVO.copyFrom(folder!!)
                }
                val arguments = Bundle()
                arguments.putBoolean("extra_can_do_position_comments", false)
                // view only
                arguments.putBoolean("extra_is_view_only", true)
                Navigator.navigateToPageViewInFolderWithArgs(
                    context,
                    BinderEntity(file.getObjectId()),
                    file,
                    false,
                    binderId,
                    fileVO,
                    arguments
                )
            }
        }
    }

    /**
     * Creates a new step action for the current action type.
     */
    override fun onNewActionRequested() {
        when (actionType) {
            30 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.newTransaction(requireContext(), step, 30, workflowStepPosition)
                }
            }
            31 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.newTransaction(requireContext(), step, 40, workflowStepPosition)
                }
            }
            40 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.newTransaction(requireContext(), step, 10, workflowStepPosition)
                }
            }
            41 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.newTransaction(requireContext(), step, 20, workflowStepPosition)
                }
            }
            60 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.newTodo(requireContext(), step, workflowStepPosition)
                }
            }
            73 -> {
                if (actionSubtype == "Jumio") {
                    val step = workflowStep
                    if (step != null) {
                        BinderActionUtil.newTransaction(
                            requireContext(),
                            step,
                            78,
                            workflowStepPosition,
                            JumioApi::class.java
                        )
                    }
                }
            }
            74 -> {
                val step = workflowStep
                if (step != null) {
                    BinderActionUtil.newTransaction(requireContext(), step, 79, workflowStepPosition)
                }
            }
        }
    }

    /**
     * Passes the presenter a copy holding only ids. In search mode the entry's binderId is used as
     * the object id.
     */
    override fun onTransactionSelected(transaction: BinderTransaction) {
        Log.d(TAG, "onTransactionItemClick: mIsSearchMode=$searchMode")
        val tmpTransaction = BinderTransaction()
        tmpTransaction.objectId =
            if (searchMode) transaction.binderId else transaction.objectId
        tmpTransaction.id = transaction.id
        presenter.onTransactionClick(tmpTransaction)
    }

    // open the {@link BinderTransaction} (Form, Sign etc)
    override fun openTransaction(transaction: BinderTransaction) {
        // Both modes call this for type 50 templates. Browsing passes no step but still passes
        // workflowStepPosition, which defaults to 100.
        fun openFormPreview(template: BinderTransaction, step: WorkflowStep? = null) {
            Log.d(TAG, "openTransaction: opening form preview...")
            startActivity(
                FormActivity.createIntent(
                    requireContext(),
                    FormType.TEMPLATE_PREVIEW,
                    binderId ?: "",
                    template,
                    step,
                    stepPosition = workflowStepPosition
                )
            )
        }

        // Deleted templates only show the dialog. For other templates, picker mode builds a step
        // from the template and browsing mode opens a new action from it.
        if (transaction.isDeleted) {
            showTemplateDeleteDialog()
        } else {
            if (actionType != 0) {
                Log.d(TAG, "openTransaction: add step")
                if (transaction.type == 50) {
                    // preview form
                    openFormPreview(
                        transaction,
                        workflowStep
                    )
                } else createTransactionFromTemplate(transaction)
            } else {
                Log.d(TAG, "openTransaction: new action")
                if (transaction.type == 50) {
                    // preview form
                    openFormPreview(transaction)
                } else {
                    Log.d(TAG, "openTransaction: add from template")
                    startActivity(
                        NewActionActivity.transactionIntent(
                            requireContext(),
                            binderId ?: "",
                            transaction
                        )
                    )
                }
            }
        }
    }

    /**
     * Auto call when user clicks to a to-do item in a list
     *
     * @param todo - The selected to-do item
     */
    override fun onWorkflowSelected(todo: Task) {
        // Works like onTransactionSelected. In search mode the to-do's binderId becomes the object
        // id passed to the presenter.
        Log.d(TAG, "onTodoItemClick: mIsSearchMode=$searchMode")
        val tmpTodo = Task()
        tmpTodo.objectId =
            if (searchMode) todo.binderId else todo.objectId
        tmpTodo.id = todo.id
        presenter.onTodoClick(tmpTodo)
    }

    /**
     * Deleted to-do templates show the dialog, picker mode turns the template into a step, and
     * browsing opens a new to-do from it.
     */
    override fun openTodo(todo: Task) {
        Log.d(TAG, "openTodo: binderTodo=$todo")
        if (todo.isDeleted) {
            Log.d(TAG, "openTodo: template is deleted!")
            showTemplateDeleteDialog()
        } else if (actionType != 0) {
            Log.d(TAG, "openTodo: add step")
            createTodoFromTemplate(todo)
        } else {
            Log.d(TAG, "openTodo: add from template")
            startActivity(
                NewActionActivity.todoIntent(
                    requireContext(),
                    binderId ?: "",
                    todo
                )
            )
        }
    }

    /**
     * Create a new todo based on the existed template.
     *
     * @param template - The selected todo template item
     */
    private fun createTodoFromTemplate(template: Task) {
        // The workflow step's objectId is passed as the first id argument. With no step in the
        // arguments, nothing opens.
        Log.d(TAG, "createTodoFromTemplate: ")
        val step = workflowStep
        if (step != null) {
            Log.d(TAG, "createTodoFromTemplate: step=$step")
            startActivity(
                NewActionActivity.todoTemplateIntent(
                    requireContext(),
                    step.objectId,
                    step,
                    template,
                    workflowStepPosition
                )
            )
        }
    }

    /**
     * Create a new action based on the existed template.
     *
     * @param template - The selected template item
     */
    private fun createTransactionFromTemplate(template: BinderTransaction) {
        // The template's own type is passed along with the step and its position. With no step in
        // the arguments, nothing opens.
        Log.d(TAG, "createTransactionFromTemplate: template=$template")
        val step = workflowStep
        if (step != null) {
            Log.d(TAG, "createTransaction: step=$step")
            startActivity(
                NewActionActivity.transactionTemplateIntent(
                    requireContext(),
                    step.objectId,
                    template.type,
                    step,
                    template,
                    workflowStepPosition
                )
            )
        }
    }

    companion object {
        /**
         * MSG_FILTER_BY_KEYWORD identifies the debounce message, so removeMessages cancels only
         * pending searches. The request code must match between onNoteSelected and
         * onActivityResult.
         */
        private const val TAG = "ContentLibraryList"
        private const val MSG_FILTER_BY_KEYWORD = 2000
        private const val REQUEST_CODE_OPEN_GALLERY_ITEM_REQUEST_CODE = 1001
    }

    override fun returnBinderObject(binderObject: BinderEntity) {
    }

    /**
     * Affects only the next setItems call; entries already shown are unchanged.
     */
    fun setShowGroupPlaceholderFlag(showPlaceholder: Boolean) {
        showGroupPlaceholder = showPlaceholder
    }

    /**
     * Fills the new-action row's icon and title, and also relabels newActionButton so that both
     * show the same text for each action type. Null views are skipped. Jumio removes the tinted
     * background and uses FIT_CENTER, while unlisted types get only the background and CENTER
     * scale.
     */
    override fun bindNewActionView(iconView: ImageView?, titleView: TextView?) {
        iconView?.setBackgroundColor(ThemeColors.resolveColor(iconView, ColorIds.icon_background))
        iconView?.setScaleType(ImageView.ScaleType.CENTER)
        when (actionType) {
            30 -> {
                iconView?.setImageResource(ResourceIdsMain.ic_new_milestone)
                titleView?.setText(StringRes.new_milestone)
                newActionButton.setText(StringRes.new_milestone)
            }
            31 -> {
                iconView?.setImageResource(ResourceIdsMain.ic_new_milestone_at_file)
                titleView?.setText(StringRes.new_milestone_at_file)
                newActionButton.setText(StringRes.new_milestone_at_file)
            }
            40 -> {
                iconView?.setImageResource(ResourceIdsMain.ic_new_job_step)
                titleView?.setText(StringRes.new_job_step)
                newActionButton.setText(StringRes.new_job_step)
            }
            41 -> {
                iconView?.setImageResource(ResourceIdsMain.ic_new_job)
                titleView?.setText(StringRes.new_job)
                newActionButton.setText(StringRes.new_job)
            }
            60 -> {
                iconView?.setImageResource(ResourceIdsMain.ic_new_action)
                titleView?.setText(StringRes.new_action_label)
                newActionButton.setText(StringRes.new_action_label)
            }
            73 -> {
                if (actionSubtype == "Jumio") {
                    iconView?.setBackground(null)
                    iconView?.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    iconView?.setImageResource(ResourceIdsMain.ic_jumio)
                    titleView?.setText(StringRes.new_jumio_action)
                    newActionButton.setText(StringRes.new_jumio_action)
                }
            }
            74 -> {
                iconView?.setImageResource(ResourceIdsMain.ic_new_action)
                titleView?.setText(StringRes.new_action_label)
                newActionButton.setText(StringRes.new_action_label)
            }
        }
    }
}
