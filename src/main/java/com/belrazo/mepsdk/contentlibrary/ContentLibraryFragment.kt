/*
 * Shows the list of items inside one binder object passed in the arguments, and hands a chosen
 * binder back to the calling activity. The arguments supply a Parceler-wrapped BinderObjectVO, a
 * search flag and a title: initPresenter unwraps the VO and passes it to a new
 * ContentLibraryPresenterImpl, onCreate reads the flag and title, and applyTitle puts the title on
 * the toolbar. Clicks on files, tasks and transactions go to openFile, openTodo and
 * openTransaction. returnBinderObject wraps an entity the same way and finishes the activity with
 * RESULT_OK, and filterByKeyword rebuilds the shown list from savedItems.
 */
package com.belrazo.mepsdk.contentlibrary

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.ObjectRef
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log

class ContentLibraryFragment : ContentLibraryListFragment() {

    private var title: String? = null

    override fun initPresenter() {
        val data = arguments?.let {
            // Android 13 (TIRAMISU) and later use the typed getParcelable overload, and older
            // releases use the untyped one. Both read the same "BinderObjectVO" key.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderObjectVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderObjectVO")
            }
            // With no arguments, data is null and the presenter is initialized with null.
            org.parceler.Parcels.unwrap<BinderObjectVO>(parcelable)
        }
        // The presenter is stored in the inherited presenter field before initialize runs.
        ContentLibraryPresenterImpl().also { presenter = it }.initialize(data?.toBinderObject())
    }

    override fun applyTitle() {
        // title is only set in onCreate, so without arguments the toolbar keeps its current title.
        title?.let {
            toolbar.setTitle(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("BinderObjectVO", Parcelable::class.java)
            } else {
                it.getParcelable<Parcelable>("BinderObjectVO")
            }
            org.parceler.Parcels.unwrap<BinderObjectVO>(parcelable)
            // A missing "key_is_search" entry means normal, non-search mode.
            searchMode = it.getBoolean("key_is_search", false)
            title = it.getString("title", "")
        }

        // This is set whether or not arguments are present.
        hideSearch = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener only forwards scroll state changes to the base implementation.
        recyclerView.addOnScrollListener(ScrollListener())
    }

    override fun returnBinderObject(binderObject: BinderEntity) {
        val bundle = Bundle()
        val vo = BinderObjectVO()
        vo.copyFrom(binderObject)
        // The key and the Parceler wrapping match what initPresenter reads, so the caller can
        // unwrap the result in the same way.
        bundle.putParcelable("BinderObjectVO", org.parceler.Parcels.wrap(vo))
        val intent = Intent()
        intent.putExtras(bundle)
        // The result is only set while the fragment is attached to an activity.
        activity?.let {
                it.setResult(Activity.RESULT_OK, intent)
            }
        activity?.finish()
    }

    override fun onTransactionSelected(binderTransaction: BinderTransaction) {
        Log.d("ContentLibraryList", "onTransactionItemClick: ")
        openTransaction(binderTransaction)
    }

    override fun onWorkflowSelected(binderTodo: Task) {
        Log.d("ContentLibraryList", "onTodoItemClick: ")
        openTodo(binderTodo)
    }

    override fun filterByKeyword(keyword: String) {
        this.keyword = keyword

        // An empty keyword clears and hides the list, the empty text and the progress bar instead
        // of listing all files.
        if (keyword.isEmpty()) {
            adapter.items.clear()
            adapter.notifyDataSetChanged()
            recyclerView.isVisible = false
            emptyView.isVisible = false
            progressBar.isVisible = false
            return
        }

        // The list is rebuilt from the saved items on each call. Only entries matching the keyword
        // are kept before adapter.sortItems() runs.
        adapter.items.clear()

        val list: MutableList<ObjectRef> = java.util.ArrayList()
        // savedItems is never changed here, so each new keyword filters the full saved set again.
        for (o in savedItems) {
            if (matchesKeyword(o)) {
                list.add(o)
            }
        }
        if (list.isNotEmpty()) {
            adapter.items.addAll(list)
        }
        // Sorting and notifying also run when nothing matched, which leaves an empty list on
        // screen.
        adapter.sortItems()
        adapter.notifyDataSetChanged()
    }

    override fun onFileSelected(binderFile: Document2) {
        openFile(binderFile)
    }

    class ScrollListener: RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    companion object
}
