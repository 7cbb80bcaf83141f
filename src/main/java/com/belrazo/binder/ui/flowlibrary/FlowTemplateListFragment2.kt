/*
 * Shows folder templates in a list by feeding the view model's folderList live data into the
 * adapter inherited from the parent fragment. observeTemplates resets that data and then observes
 * it for the view's lifetime, and reloadTemplateList asks the view model to load folder templates.
 * Whether the load fails or completes, the progress view is hidden and the empty state is
 * refreshed.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

class FlowTemplateListFragment2 : FlowTemplateListFragment() {

    override fun observeTemplates() {
        // Clearing first makes the observer's first delivery null, which onTemplatesChanged
        // ignores, so a list held from earlier is not shown again.
        viewModel.folderList.value = null
        viewModel.folderList.observe(viewLifecycleOwner, this@FlowTemplateListFragment2::onTemplatesChanged)
    }

    private fun onTemplatesChanged(t: List<UserBinder>?) {
        if (t != null) {
            templatesAdapter.items = t
            templatesAdapter.notifyDataSetChanged()
        }
    }

    override fun getTemplates(): List<UserBinder>? = viewModel.folderList.value

    override fun reloadTemplateList() {
        Log.d("FlowFolderTemplateListFragment", "reloadTemplateList: ")
        progress.visibility = View.VISIBLE
        viewModel.loadFolderTemplates(object : Callback<Void?> {
            override fun onError(errorCode: Int, errorMessage: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onCompleted(result: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        /**
         * The extras bundle becomes the fragment's arguments as given, including null.
         */
        fun newInstance(extras: Bundle?): Fragment {
            val fragment: Fragment = FlowTemplateListFragment2()
            fragment.arguments = extras
            return fragment
        }
    }
}
