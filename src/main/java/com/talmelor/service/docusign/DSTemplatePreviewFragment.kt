/*
 * Previews a DocuSign template's documents: a horizontal strip of cards with single selection, a
 * PDF viewer for the selected card and a Sign action in the toolbar. Documents and template come
 * from the fragment arguments. Selecting a card reaches openDocument through the SelectionTracker
 * observer; the view model fetches the file and the documentFileResult observer hands it to the
 * PDF view. Sign asks the view model for an envelope, and envelopeResult shows progress, restores
 * the button, or starts NewEnvelopeActivity and finishes the host activity. Views, adapter and
 * tracker exist only after onViewCreated has run.
 */
package com.talmelor.service.docusign

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chatmodel.AsyncResult
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.docusign.DSTemplateListViewModel
import com.belrazo.mepsdk.model.ProfileInfoResponse
import com.belrazo.mepsdk.model.TemplateListResponse
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import java.io.File

class DSTemplatePreviewFragment : BaseFragment2() {

    /**
     * Number of documents passed in "doc_list". It is set in onViewCreated only when the list is
     * non-empty, and it is the total shown by the page indicator and the test for showing the
     * scrim.
     */
    private var totalDocCount: Int = 0

    /**
     * Toolbar Sign item, null until the menu provider has created the menu. Its action view is
     * swapped between the button layout and the progress layout.
     */
    private var signMenuItem: MenuItem? = null
    /**
     * Read from the arguments on every access rather than cached.
     */
    private val template: TemplateListResponse.Template?
        get() {
            return arguments?.getParcelable("ds_template")
        }
    /**
     * Rebuilt from the arguments on every access: the Parcelable under "WorkflowStepVO" is
     * unwrapped with Parceler into a WorkflowStepVO and then converted.
     */
    private val workflowStep: WorkflowStep?
        get() {
            val parcelable: Parcelable? = arguments?.let {
                // The class-typed getParcelable overload is used from API 33, the untyped one on
                // older releases.
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable("WorkflowStepVO", Parcelable::class.java)
                } else {
                    it.getParcelable<Parcelable>("WorkflowStepVO")
                }
            }
            val workflowStepVO: WorkflowStepVO? = Parcels.unwrap(parcelable)
            return workflowStepVO?.toWorkflowStep()
        }

    private lateinit var viewModel: DSTemplateListViewModel
    private lateinit var pdfView: PDFView
    private lateinit var sheetBehavior: BottomSheetBehavior<View>
    private lateinit var docListView: RecyclerView
    private lateinit var docsAdapter: DocsAdapter
    private lateinit var tvName: TextView
    private lateinit var tvPages: TextView
    private lateinit var scrimView: View

    /**
     * Copy of template taken in onViewCreated. updatePageText, openDocument and onSignClick do
     * nothing while it is null.
     */
    private var template2: TemplateListResponse.Template? = null

    /**
     * Tracks the selected document by its id string; the predicate set in onViewCreated allows one
     * selected key at a time.
     */
    private lateinit var selectionTracker: SelectionTracker<String>

    // Opens the document whose key has just been selected.
    private val selectionObserver = object : SelectionTracker.SelectionObserver<String>() {
        // Only selections act. Under single selection, choosing another card also deselects the
        // previous key, and that event is ignored. The key is matched against the adapter's
        // current list, so a key with no matching document opens nothing.
        override fun onItemStateChanged(key: String, selected: Boolean) {
            if (selected) {
                docsAdapter.differ.currentList.find {
                    it.id == key
                }?.let { doc ->
                    openDocument(doc)
                }
            }
        }
    }

    private val sheetCallback = SheetCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole lifetime, not just its view, and unregistered in
        // onDestroy, so onSubscribeEvent can run while no view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(LayoutRes.fragment_ds_template_preview, container, false).also {
        super.rootView = it
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The callback was added to a behavior owned by the view hierarchy, so it is removed when
        // that hierarchy goes away; the next onViewCreated attaches it again.
        sheetBehavior.removeBottomSheetCallback(sheetCallback)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Stores the selected key so that onViewCreated can restore it instead of reselecting the
        // first document.
        selectionTracker.onSaveInstanceState(savedInstanceState)
        super.onSaveInstanceState(savedInstanceState)
    }

    @Subscribe
    fun onSubscribeEvent(actionResult: ActionResult) {
        // An ActionResult with code 234 closes the host activity; every other code is ignored.
        if (actionResult.code == 234) {
            activity?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        // Destination binder id from the arguments: an empty string when the key is missing, null
        // when there are no arguments. It is passed on as the keyword of the template intent
        // below.
        viewModel.keyword = arguments?.getString("dest_binder_id", "")
        // Loading state of the selected document's file. A request shows progress and success
        // shows the PDF, though a null file shows nothing. Failure shows a simple dialog, and
        // other states are only logged.
        viewModel.documentFileResult.observe(viewLifecycleOwner) { asyncResult ->
            when (asyncResult.state) {
                AsyncResult.RequestState.REQUESTING -> super.showProgress()
                AsyncResult.RequestState.COMPLETED -> {
                    super.hideProgress()
                    asyncResult.data?.let {
                        showDocument(it)
                    }
                }
                AsyncResult.RequestState.FAILED -> {
                    super.hideProgress()
                    AndroidUtils.showSimpleDialog(requireContext())
                }
                else -> {
                    Log.d(TAG, "onViewCreated: handle ${asyncResult.state}")
                }
            }
        }
        viewModel.envelopeResult.observe(viewLifecycleOwner) { asyncResult ->
            when (asyncResult.state) {
                // While the envelope is being created, the progress layout replaces the Sign
                // button, so the button cannot be tapped again until a result arrives.
                AsyncResult.RequestState.REQUESTING -> signMenuItem?.setActionView(LayoutRes.layout_menu_action_progress)
                AsyncResult.RequestState.COMPLETED -> asyncResult.data.let { data ->
                    workflowStep.let { stepObj ->
                        if (stepObj == null) {
                            val intent = NewEnvelopeActivity.createTemplateIntent(
                                requireContext(),
                                data.envelopeId ?: "",
                                data.envelopeSource?.id ?: "",
                                viewModel.keyword,
                                viewModel.envelopeItems,
                                template?.name,
                                template?.templateId
                            )

                            startActivity(intent)
                            activity?.finish()
                        } else {
                            val intent = NewEnvelopeActivity.createNewStepIntent(
                                requireContext(),
                                stepObj.objectId,
                                70,
                                stepObj,
                                getStepPosition(),
                                data.envelopeId ?: "",
                                data.envelopeSource?.id ?: "",
                                viewModel.envelopeItems,
                                template?.name,
                                template?.templateId
                            )

                            startActivity(intent)
                            activity?.finish()
                        }
                    }
                }
                else -> {
                    // Any state other than REQUESTING or COMPLETED puts the Sign button back; only
                    // FAILED also shows the error dialog.
                    setupSignButton()
                    if (asyncResult.state == AsyncResult.RequestState.FAILED) {
                        AndroidUtils.showSimpleDialog(requireContext())
                    }
                }
            }
        }

        val appBarLayout = view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsing_toolbar)
        val toolbar: Toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        (requireActivity() as? AppCompatActivity)?.let { activity ->
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { view ->
            onNavigationClick(view)
        }

        scrimView = view.findViewById<View>(ViewIds.scrim)
        // The behavior comes from the scrim view's layout params, so the scrim must be a direct
        // child of a CoordinatorLayout with a BottomSheetBehavior set, or this call throws.
        sheetBehavior = BottomSheetBehavior.from(scrimView)
        sheetBehavior.addBottomSheetCallback(sheetCallback)

        pdfView = view.findViewById<PDFView>(ViewIds.pdf_view)
        docListView = view.findViewById(ViewIds.docList)
        tvName = view.findViewById(ViewIds.tv_name)
        tvPages = view.findViewById(ViewIds.tv_pages)

        docListView.layoutManager = LinearLayoutManager(
            requireContext(), RecyclerView.HORIZONTAL, false
        )
        docsAdapter = DocsAdapter()
        docListView.adapter = docsAdapter

        // Selection keys are document ids. DocKeyProvider maps them to positions and
        // DocDetailsLookup maps touches to them, and string storage lets onSaveInstanceState save
        // the key.
        selectionTracker = SelectionTracker.Builder(
            "doc-id-selection",
            docListView,
            DocKeyProvider(docsAdapter),
            DocDetailsLookup(docListView),
            StorageStrategy.createStringStorage(),
        ).withSelectionPredicate(
            SelectionPredicates.createSelectSingleAnything()
        ).build()
        selectionTracker.addObserver(selectionObserver)

        // The provider is tied to viewLifecycleOwner, so the menu goes away with the view. Sign
        // taps go to the action view's own listener from setupSignButton, so this returns false
        // for every item.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(MenuRes.menu_ds_template_preview, menu)
                signMenuItem = menu.findItem(ViewIds.menu_sign)
                setupSignButton()
            }
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }
        }, viewLifecycleOwner)

        template2 = template
        appBarLayout.setTitle(template2?.name ?: "")

        val docList = arguments?.getParcelableArrayList<ProfileInfoResponse.DocumentInfo>("doc_list") ?: kotlin.collections.emptyList()
        // On the first submission into an empty differ, AsyncListDiffer applies the list at once,
        // so currentList already holds the documents when the first one is selected below.
        docsAdapter.differ.submitList(docList)
        if (docList.isNotEmpty()) {
            totalDocCount = docList.size
            Log.d(TAG, "onViewCreated: totalDocCount=${totalDocCount}")
            // The scrim holding the document strip is shown only for two or more documents.
            scrimView.visibility = if (totalDocCount > 1) View.VISIBLE else View.GONE
            docList[0].let { doc ->
                if (savedInstanceState == null) {
                    selectionTracker.select(doc.id ?: "")
                    openDocument(doc)
                } else {
                    selectionTracker.onRestoreInstanceState(savedInstanceState)
                }
            }
        }
    }

    /**
     * Returns "step_position" when the arguments contain it, otherwise 100. requireArguments
     * throws if the fragment has no arguments at all.
     */
    private fun getStepPosition(): Int {
        return if (requireArguments().containsKey("step_position")) requireArguments().getInt("step_position", 100) else 100
    }

    private fun onNavigationClick(view: View) {
        requireActivity().finish()
    }

    /**
     * Fills the indicator string with the given 1-based position and totalDocCount; for example,
     * the second of three documents gives 2 and 3.
     */
    private fun updatePageText(current: Int) {
        template2?.let {
            tvPages.setText(getString(StringRes.ds_template_page_indicator, current, totalDocCount))
        }
    }

    private fun openDocument(doc: ProfileInfoResponse.DocumentInfo) {
        Log.d(TAG, "openDocument: ")
        setDocumentName(doc)
        // This is a 1-based position in the adapter's list. A document that is not found gives 0,
        // because indexOf returns -1.
        val currentPage = docsAdapter.indexOfDocument(doc)
        Log.d(TAG, "openDocument: currentPage=$currentPage")
        updatePageText(currentPage)
        // The loaded file arrives later through the documentFileResult observer, which calls
        // showDocument.
        template2?.let { tpl ->
            viewModel.loadDocument(tpl, doc)
        }
    }

    private fun showDocument(file: File) {
        Log.d(TAG, "showDocument: ")
        // Load errors and page errors are only printed to the stack trace.
        pdfView.fromFile(file)
            .enableSwipe(true)
            .onError({ throwable: Throwable? ->
                throwable?.printStackTrace()
                Unit
            }).onPageError { page: Int, throwable: Throwable? ->
                throwable?.printStackTrace()
                Unit
            }.load()
    }

    /**
     * Called when the menu is created and again after any envelope result other than COMPLETED.
     * Returns early if the menu item does not exist yet or its action view has no btn_action
     * button.
     */
    private fun setupSignButton() {
        val resId = LayoutRes.layout_menu_action_button
        signMenuItem?.setActionView(resId)
        val iconView: Button = signMenuItem?.actionView?.findViewById(ViewIds.btn_action) ?: return
        iconView.setText(StringRes.sign)
        iconView.setOnClickListener { view ->
            onSignClick(view)
        }
    }

    private fun onSignClick(view: View) {
        // Starts envelope creation; progress and the result come back through the envelopeResult
        // observer.
        template2?.let {
            viewModel.createEnvelope(it)
        }
    }

    private fun setDocumentName(doc: ProfileInfoResponse.DocumentInfo) {
        tvName.text = doc.name ?: ""
    }

    /**
     * Inner so that the adapter can inflate with the fragment's context and its holders can reach
     * the selection tracker. Every lookup by position or by key reads differ.currentList.
     */
    inner class DocsAdapter : RecyclerView.Adapter<DocViewHolder>() {
        private val diffCallback: DiffUtil.ItemCallback<ProfileInfoResponse.DocumentInfo> = DocDiffCallback()
        val differ: AsyncListDiffer<ProfileInfoResponse.DocumentInfo> = AsyncListDiffer(this, diffCallback)

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        fun indexOfDocument(doc: ProfileInfoResponse.DocumentInfo): Int {
            return differ.currentList.indexOf(doc) + 1
        }

        public override fun onBindViewHolder(holder: DocViewHolder, i: Int) {
            holder.bind(differ.currentList[i])
        }

        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            return DocViewHolder(LayoutInflater.from(requireContext()).inflate(LayoutRes.item_ds_template_doc, parent, false))
        }
    }

    /**
     * Two documents are the same item when their ids match, and they have the same contents when
     * equals says so.
     */
    private class DocDiffCallback : DiffUtil.ItemCallback<ProfileInfoResponse.DocumentInfo>() {
        override fun areItemsTheSame(oldItem: ProfileInfoResponse.DocumentInfo, newItem: ProfileInfoResponse.DocumentInfo): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ProfileInfoResponse.DocumentInfo, newItem: ProfileInfoResponse.DocumentInfo): Boolean {
            return oldItem == newItem
        }
    }

    inner class DocKeyProvider(private val adapter: DocsAdapter) : ItemKeyProvider<String>(
        1
    ) {
        public override fun getKey(position: Int): String? {
            // A document with a null id yields a null key.
            return adapter.differ.currentList[position]?.id
        }

        /**
         * Linear search over the current list. It returns -1 when no document has the key, which
         * is the value RecyclerView uses for no position.
         */
        public override fun getPosition(key: String): Int {
            for ((index, doc) in adapter.differ.currentList.withIndex()) {
                if (doc.id == key) {
                    return index
                }
            }
            return -1
        }
    }

    inner class DocDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<String>() {
        override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
            // Finds the card under the touch point and asks its holder for position and key. A
            // touch between cards gets null, so the selection library ignores it.
            val view: View? = recyclerView.findChildViewUnder(e.x, e.y)
            if (view != null) {
                return (recyclerView.getChildViewHolder(view) as DocViewHolder).getItemDetails()
            }
            // returns null if no item at these coordinates
            return null
        }
    }

    inner class DocViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val titleView: TextView = itemView.findViewById(ViewIds.title)
        /**
         * The document last bound to this card; the click handler and the selection details both
         * read it.
         */
        private var currentDoc: ProfileInfoResponse.DocumentInfo? = null

        init {
            itemView.setOnClickListener { view -> onItemClick(view) }
        }

        /**
         * Clicking selects the card's id, or an empty string when the id is null. It then rebinds
         * this card so its stroke shows the new state; nothing happens before the first bind.
         */
        private fun onItemClick(view: View) {
            currentDoc?.let {
                selectionTracker.select(it.id ?: "")
                docsAdapter.notifyItemChanged(bindingAdapterPosition)
            }
        }

        /**
         * The returned details read the binding position and current document each time they are
         * asked, so they follow any rebinding of this holder.
         */
        fun getItemDetails(): ItemDetailsLookup.ItemDetails<String> {
            return object : ItemDetailsLookup.ItemDetails<String>() {
                public override fun getPosition(): Int {
                    return bindingAdapterPosition
                }

                public override fun getSelectionKey(): String? {
                    return currentDoc?.id
                }
            }
        }

        fun bind(doc: ProfileInfoResponse.DocumentInfo) {
            currentDoc = doc
            titleView.text = doc.name
            val cardView = itemView as MaterialCardView
            // A selected card gets a 2 dp stroke in the fixed colour. Any other card has its
            // stroke width set to 0, which also clears a stroke left on this recycled view by an
            // earlier binding.
            if (selectionTracker.isSelected(doc.id)) {
                cardView.strokeColor = Color.parseColor("#74777F")
                cardView.setStrokeWidth(UiUtils.dpToPx(requireContext(), 2.0f))
            } else {
                cardView.strokeWidth = 0
            }
        }
    }

    /**
     * Registered on the scrim's bottom sheet behavior in onViewCreated and removed in
     * onDestroyView; both callbacks ignore their arguments.
     */
    private class SheetCallback : BottomSheetBehavior.BottomSheetCallback() {
        public override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        public override fun onStateChanged(bottomSheet: View, newState: Int) {
        }
    }

    companion object {
        private const val TAG = "DSTemplatePreview"
    }
}
