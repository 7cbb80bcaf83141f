/*
 * Shows a paged, searchable list of DocuSign templates, backed by a DSTemplateListViewModel scoped
 * to the host activity. onViewCreated sets up the RecyclerView, observes templateListResult to
 * switch between the progress spinner, the empty text and the list, and requests the first page;
 * when scrolling stops at the bottom, it requests the next page with the current list size as the
 * offset. The search menu item toggles searchActive, and a main-thread Handler debounces typing
 * before calling updateTemplateList. Unfiltered results are cached in items, so collapsing the
 * search restores them without a request. Tapping a row asks the view model to load that template,
 * and documentInfoResult then opens the preview screen with a Bundle.
 */
package com.talmelor.service.docusign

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
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.docusign.DSTemplateListViewModel
import com.belrazo.mepsdk.model.ProfileInfoResponse
import com.belrazo.mepsdk.model.TemplateListResponse
import com.belrazo.util.Log
import app.chatmodel.AsyncResult
import app.chatmodel.AsyncResult.RequestState
import app.resources.R
import app.ui.BaseFragment2

class DocuSignTemplateListFragment : BaseFragment2() {
    /**
     * Cache of the last unfiltered results; it is only rewritten by a completed result that
     * arrives while searchActive is false, so search results never replace it.
     */
    private val items = ArrayList<TemplateListResponse.Template>()
    /**
     * Set to true just before a next-page request, so that REQUESTING shows the footer spinner
     * instead of the full-screen progress; updateTemplateList sets it back to false.
     */
    private var loadingMore = false
    /**
     * True between expanding and collapsing the search item; it picks the empty-state text and
     * decides whether completed results are cached.
     */
    private var searchActive = false
    // Runs the search for the current query once the typing delay has passed
    private val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        updateTemplateList(
            searchView.query.toString()
        )
        // Returning true marks the message as handled; every message sent to this handler means
        // the same thing, so msg is not read.
        true
    }
    private lateinit var viewModel: DSTemplateListViewModel
    private lateinit var templatesAdapter: TemplatesAdapter
    private lateinit var emptyView: TextView
    private lateinit var progressIndicator: CircularProgressIndicator
    private lateinit var rvTemplate: RecyclerView
    /**
     * Assigned in onCreateMenu, and read later by the debounced handler and the scroll listener,
     * so both depend on the menu having been created first.
     */
    private lateinit var searchView: SearchView

    /**
     * Chooses one of three states: searching with an empty query blanks the screen, searching with
     * text fetches matches, and not searching shows the cached items or the no_templates text.
     */
    private fun updateTemplateList(query: String) {
        loadingMore = false
        if (searchActive && query.isEmpty()) {
            if (emptyView.visibility == View.VISIBLE) {
                emptyView.visibility = View.GONE
            }
            // Passing null clears the differ's list, so the screen stays blank until the user
            // types.
            templatesAdapter.differ.submitList(null)
            rvTemplate.visibility = View.GONE
        } else if (searchActive) {
            // Offset 0 starts paging again from the first match for the new keyword.
            viewModel.retrieveTemplateList(0, keyword = query)
        } else {
            if (items.isEmpty()) {
                emptyView.visibility = View.VISIBLE
                emptyView.text = getString(R.string.no_templates)
                rvTemplate.visibility = View.GONE
            } else {
                emptyView.visibility = View.GONE
                rvTemplate.visibility = View.VISIBLE
            }
            // Shows the cached unfiltered list directly, without going to the view model.
            templatesAdapter.differ.submitList(items)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the fragment as the lifecycle owner ties the provider to it, so the menu goes
        // away with this fragment.
        activity?.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_docusign_template_list, menu)
                val item = menu.findItem(R.id.miSearch)
                searchView = item.actionView as SearchView
                searchView.isFocusableInTouchMode = true
                // Together with the next line, this keeps the field expanded and editable as soon
                // as the menu appears.
                searchView.isIconified = false
                searchView.setIconifiedByDefault(false)
                searchView.queryHint = getString(R.string.text_search)
                (searchView.findViewById<View>(R.id.search_mag_icon) as ImageView).apply {
                    visibility = View.GONE
                    setImageDrawable(null)
                }
                // Removes the default background of the input plate.
                searchView.findViewById<View>(androidx.appcompat.R.id.search_plate).background = null
                item.setOnActionExpandListener(SearchExpandListener(this@DocuSignTemplateListFragment))
                searchView.setOnQueryTextListener(SearchQueryListener(this@DocuSignTemplateListFragment))
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }
        }, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_docusign_template_list, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending debounced search, so the handler cannot run updateTemplateList after
        // the fragment is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the instance and its LiveData outlive this fragment's view.
        viewModel = requireActivity().run {
            ViewModelProvider(this)[DSTemplateListViewModel::class.java]
        }
        emptyView = view.findViewById(R.id.empty)
        rvTemplate = view.findViewById(R.id.rv_templates)
        val context = requireContext()
        val layoutManager = LinearLayoutManager(context)
        rvTemplate.setLayoutManager(layoutManager)
        templatesAdapter = TemplatesAdapter()
        rvTemplate.setAdapter(templatesAdapter)
        progressIndicator = view.findViewById(R.id.progress)
        viewModel.templateListResult.observe(
            viewLifecycleOwner
        ) { result: AsyncResult<List<TemplateListResponse.Template>> ->
            when (result.state) {
                // A paging request only shows the footer row; a first or search request hides the
                // list and the empty text behind the central spinner.
                RequestState.REQUESTING -> if (loadingMore) {
                    templatesAdapter.setLoading(true)
                    progressIndicator.visibility = View.GONE
                } else {
                    progressIndicator.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    rvTemplate.visibility = View.GONE
                }

                RequestState.COMPLETED -> {
                    templatesAdapter.setLoading(false)
                    progressIndicator.visibility = View.GONE
                    // An empty result shows no_search_results while searching and no_templates
                    // otherwise.
                    if (result.data.isEmpty()) {
                        if (searchActive) {
                            emptyView.visibility = View.VISIBLE
                            emptyView.text = getString(R.string.no_search_results)
                            rvTemplate.visibility = View.GONE
                        } else {
                            emptyView.visibility = View.VISIBLE
                            emptyView.text = getString(R.string.no_templates)
                            rvTemplate.visibility = View.GONE
                        }
                    } else {
                        emptyView.visibility = View.GONE
                        rvTemplate.visibility = View.VISIBLE
                    }
                    templatesAdapter.differ.submitList(result.data)
                    // Only unfiltered results are cached, which is what lets collapsing the search
                    // restore them.
                    if (!searchActive) {
                        items.clear()
                        items.addAll(result.data)
                    }
                }

                else -> {
                    Log.d("DocuSignTemplateList", "onViewCreated: handle ${result.state}")
                    progressIndicator.visibility = View.GONE
                    if (result.state == RequestState.FAILED) {
                        // This failure code gets a dialog asking the user to connect a DocuSign
                        // account; any other failure shows the generic error.
                        if (result.code == 110001) {
                            AndroidUtils.showCustomDialog(
                                requireContext(),
                                getString(R.string.not_connected_docusign_account),
                                getString(R.string.connect_docusign_account_hint),
                                getString(R.string.got_it),
                                null, null, null, true
                            )
                        } else {
                            AndroidUtils.showErrorMessage(requireContext())
                        }
                    }
                }
            }
        }
        viewModel.documentInfoResult.observe(
            viewLifecycleOwner
        ) { result: AsyncResult<ProfileInfoResponse> ->
            when (result.state) {
                // This result follows viewModel.loadTemplate, which is triggered by tapping a row.
                RequestState.REQUESTING -> super@DocuSignTemplateListFragment.showLoading()
                RequestState.COMPLETED -> {
                    super@DocuSignTemplateListFragment.hideLoading()
                    val bundle = Bundle()
                    // Passes this fragment's arguments on to the preview, together with the
                    // selected template under "ds_template".
                    bundle.putAll(arguments)
                    bundle.putParcelable("ds_template", viewModel.currentTemplate)
                    val profile = result.data
                    // The documents list goes to the preview; signers and carbon copies are merged
                    // only to check that at least one recipient exists.
                    val history =
                        profile?.details?.documents ?: emptyList()
                    val ownerDocuments = ArrayList<Any>()
                    val documents =
                        profile?.details?.recipients
                    if (documents != null) {
                        val uploadedDocuments = documents.signers
                        if (uploadedDocuments != null) {
                            ownerDocuments.addAll(uploadedDocuments)
                        }
                        val templateDocuments = documents.carbonCopies
                        if (templateDocuments != null) {
                            ownerDocuments.addAll(templateDocuments)
                        }
                    }
                    // The preview opens only when there is at least one document and at least one
                    // recipient; otherwise the generic error is shown and nothing is started.
                    if (history.isEmpty() || ownerDocuments.isEmpty()) {
                        AndroidUtils.showErrorMessage(requireContext())
                        return@observe
                    }
                    if (history.isNotEmpty()) {
                        bundle.putParcelableArrayList(
                            "doc_list",
                            history as ArrayList<out Parcelable>
                        )
                    }
                    // Opens DSTemplatePreviewFragment inside MXStackActivity with the assembled
                    // bundle.
                    UiUtils.startFragmentActivity(
                        activity, MXStackActivity::class.java, DSTemplatePreviewFragment::class.java, bundle
                    )
                }

                RequestState.FAILED ->
                    AndroidUtils.showErrorMessage(requireContext())

                else ->
                    Log.d("DocuSignTemplateList", "onViewCreated: handle ${result.state}")
            }
        }
        rvTemplate.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Checked only when scrolling comes to rest, so a fling triggers at most one
                // check.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val lastVisibleItemPosition = if (recyclerView.layoutManager is LinearLayoutManager) {
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    } else -1
                    // Example: with 20 rows, the last visible position is 19, which equals
                    // itemCount - 1, so the next page is requested at offset 20. The REQUESTING
                    // guard stops a second request while one is in flight.
                    if (lastVisibleItemPosition == recyclerView.layoutManager!!.itemCount - 1 &&
                        viewModel.templateListResult.value?.state != RequestState.REQUESTING
                    ) {
                        loadingMore = true
                        if (searchActive) {
                            // Search results are never stored in items, so the differ's current
                            // list size is the offset for search paging.
                            viewModel.retrieveTemplateList(
                                templatesAdapter.differ.currentList.size, keyword = searchView.query.toString()
                            )
                        } else {
                            // Unfiltered paging continues from the cached count.
                            viewModel.retrieveTemplateList(items.size)
                        }
                    }
                }
            }
        })
        // Loads the first unfiltered page using the view model's default arguments.
        viewModel.retrieveTemplateList()
    }

    /**
     * Keeps an explicit fragment reference, so it can reach the fragment's private state.
     */
    private class SearchExpandListener(private val fragment: DocuSignTemplateListFragment) :
        MenuItem.OnActionExpandListener {
        override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
            // Cancels any pending search; with searchActive now true, the empty query blanks the
            // list until the user types.
            fragment.searchActive = true
            fragment.handler.removeCallbacksAndMessages(null)
            fragment.updateTemplateList("")
            return true
        }

        override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
            fragment.handler.removeCallbacksAndMessages(null)
            fragment.searchActive = false
            // Copies the cached unfiltered results back into the view model's templates list
            // before showing them again.
            fragment.viewModel.templates.clear()
            fragment.viewModel.templates.addAll(fragment.items)
            fragment.updateTemplateList("")
            return true
        }
    }

    private class SearchQueryListener(private val fragment: DocuSignTemplateListFragment) :
        SearchView.OnQueryTextListener {
        /**
         * Debounce: each change cancels the pending message and schedules a new one 1000 ms later.
         * If "a", "ab" and "abc" are typed within a second, only the last message runs, and it
         * searches once for "abc". Clearing the text skips the delay and blanks the list.
         */
        override fun onQueryTextChange(s: String): Boolean {
            fragment.handler.removeCallbacksAndMessages(null)
            if (s.isEmpty()) {
                fragment.updateTemplateList("")
            } else {
                fragment.handler.sendEmptyMessageDelayed(0, 1000)
            }
            // Returning false leaves the SearchView's default handling in place.
            return false
        }

        override fun onQueryTextSubmit(s: String): Boolean {
            fragment.handler.removeCallbacksAndMessages(null)
            // Submitting also waits the same second instead of searching immediately.
            fragment.handler.sendEmptyMessageDelayed(0, 1000)
            return false
        }
    }

    inner class TemplatesAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        /**
         * Items count as the same when they are equal, and their contents count as the same when
         * their ids match.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<TemplateListResponse.Template>() {
            override fun areItemsTheSame(
                oldItem: TemplateListResponse.Template,
                newItem: TemplateListResponse.Template
            ): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(
                oldItem: TemplateListResponse.Template,
                newItem: TemplateListResponse.Template
            ): Boolean {
                return oldItem.id == newItem.id
            }
        }
        /**
         * Computes list diffs off the main thread and dispatches the resulting updates to this
         * adapter.
         */
        val differ = AsyncListDiffer(this, diffCallback)
        private var loading = false

        override fun getItemCount(): Int {
            // While loading, one extra footer row follows the data; for example, 20 templates give
            // 21 rows.
            return if (loading) differ.currentList.size + 1 else differ.currentList.size
        }

        override fun getItemViewType(position: Int): Int {
            // The footer is always the single position just past the last template.
            return if (loading && position == differ.currentList.size) {
                footerViewType
            } else super.getItemViewType(position)
        }

        fun setLoading(loading: Boolean) {
            this.loading = loading
            // The whole list is refreshed, because the footer row appears or disappears outside
            // the differ.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            if (loading && position == differ.currentList.size) {
                // The footer has no template to bind.
                return
            }
            val template = differ.currentList[position]
            holder.bind(template)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val view = if (viewType == footerViewType) {
                LayoutInflater.from(requireContext()).inflate(R.layout.list_item_footer, parent, false)
            } else {
                LayoutInflater.from(requireContext()).inflate(R.layout.list_item_docusign_template, parent, false)
            }
            return TemplateViewHolder(view)
        }
        /**
         * Differs from the default type 0 returned by super.getItemViewType, which all template
         * rows use.
         */
        private val footerViewType = 1
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because footer holders use this class too, and findViewById returns null when
         * the footer layout lacks these ids.
         */
        private val titleView: TextView? = itemView.findViewById(R.id.tv_template_name)
        private val iconView: ImageView? = itemView.findViewById(R.id.imv_icon)

        init {
            // The template is read from the tag set in bind; footer rows never get a tag, so taps
            // on them do nothing.
            itemView.setOnClickListener {
                val template =
                    itemView.tag as? TemplateListResponse.Template
                if (template != null) {
                    viewModel.loadTemplate(template)
                }
            }
        }

        fun bind(template: TemplateListResponse.Template) {
            // Storing the template on the view lets the click listener find the row's current
            // template after the holder is recycled.
            itemView.tag = template
            titleView?.text = template.name
            iconView?.setImageResource(R.drawable.ic_file_document_24)
        }
    }

    companion object {
        /**
         * Creates the fragment without arguments; any arguments set later are forwarded to the
         * preview.
         */
        fun newInstance(): Fragment {
            return DocuSignTemplateListFragment()
        }
    }
}
