/*
 * Shows DocuSign template folders as a fixed list of four rows, or a connect prompt or an empty
 * state, chosen by a one-item template fetch. The view model is scoped to the host activity, and
 * LiveData observers are added before the views are looked up. The view lookups still finish
 * first, because observers are only notified once the view lifecycle starts. The connect button
 * launches the OAuth activity, and a DocuSign result is saved through DocuSignClient. The save
 * then sets clearTagResult, which re-runs the fetch. Tapping a row opens DSTemplateListActivity
 * with the row's tag string as filter, the view model's keyword and this fragment's arguments.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseFragment2
import app.chatmodel.AsyncResult
import app.oauth.OAuthViewModel
import app.oauth.registerAuthLauncher
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.talmelor.central.auth.OAuthActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.docusign.DSTemplateListViewModel
import com.belrazo.mepsdk.docusign.DocuSignClient
import com.belrazo.mepsdk.docusign.TemplateFilter
import com.belrazo.util.Log
import kotlinx.coroutines.launch

class DSFoldersFragment : BaseFragment2() {
    companion object Factory {
        private const val TAG = "DSFoldersFragment"

        /**
         * The bundle becomes the fragment arguments, which the row click handler later copies onto
         * the launched intent as extras.
         */
        fun newInstance(bundle: Bundle?): DSFoldersFragment {
            return DSFoldersFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Taken from the activity's ViewModelProvider, so other fragments of the same activity share
     * this instance and its LiveData.
     */
    private lateinit var viewModel: DSTemplateListViewModel
    private lateinit var foldersRecyclerView: RecyclerView
    private lateinit var connectLayout: ConstraintLayout
    private lateinit var emptyView: ConstraintLayout
    private lateinit var connectButton: Button
    private lateinit var progressIndicator: CircularProgressIndicator
    /**
     * Registered as a field initializer so the launcher exists before the fragment starts. A null
     * result is ignored, and a result for any service other than DocuSign only shows the generic
     * error.
     */
    private val authLauncher = registerAuthLauncher(
        onResult = { result ->
            Log.d(TAG, "auth success: $result")
            if (result != null) {
                if (result.service == OAuthViewModel.DOCUSIGN) {
                    startDocusignAuth(result)
                } else {
                    AndroidUtils.showErrorMessage(requireContext())
                }
            }
        },
        onError = { errorCode, message ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
            AndroidUtils.showErrorMessage(requireContext())
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_ds_folders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)

        // A completed disconnect swaps the screen to the connect prompt; states other than
        // REQUESTING and COMPLETED leave the views unchanged.
        viewModel.disconnectResult.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                AsyncResult.RequestState.COMPLETED -> {
                    hideProgress()
                    connectLayout.visibility = View.VISIBLE
                    foldersRecyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                }
                AsyncResult.RequestState.REQUESTING -> {
                    showProgress()
                }
                else -> {}
            }
        }
        viewModel.clearTagResult.observe(viewLifecycleOwner) { result ->
            if (result.state == AsyncResult.RequestState.COMPLETED) {
                // Completion is set by startDocusignAuth after a successful save, so a fresh
                // connection reloads the folder state.
                refreshFolders()
            }
        }

        foldersRecyclerView = view.findViewById(ViewIds.docusign_templates_recyclerview)
        emptyView = view.findViewById(ViewIds.docusign_no_templates)
        connectLayout = view.findViewById(ViewIds.ds_account_connect_layout)
        connectButton = view.findViewById(ViewIds.ds_connect_button)
        connectButton.setOnClickListener {
            // The token generation and launch run in the fragment's lifecycle coroutine scope, so
            // they are cancelled if the fragment is destroyed.
            lifecycleScope.launch {
                val accessToken = DocuSignClient.generateAccessToken()
                Log.d(TAG, "onViewCreated: connecting...")
                authLauncher.launch(OAuthActivity.createIntent(requireActivity(),
                    OAuthViewModel.DOCUSIGN, accessToken, authId = DocuSignClient.getAuthId()))
            }
        }
        progressIndicator = view.findViewById(ViewIds.progress)

        viewModel.templateListResult.observe(viewLifecycleOwner) { result ->
            when(result.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    progressIndicator.visibility = View.VISIBLE
                    connectLayout.visibility = View.GONE
                    foldersRecyclerView.visibility = View.GONE
                    emptyView.visibility = View.GONE
                }
                AsyncResult.RequestState.COMPLETED -> {
                    progressIndicator.visibility = View.GONE
                    // Only emptiness is checked: with at least one template the fixed folder list
                    // is shown, otherwise the empty view.
                    if (result.data.isEmpty()) {
                        connectLayout.visibility = View.GONE
                        foldersRecyclerView.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                    } else {
                        connectLayout.visibility = View.GONE
                        foldersRecyclerView.visibility = View.VISIBLE
                        emptyView.visibility = View.GONE
                    }
                }
                else -> {
                    // Every state other than REQUESTING and COMPLETED lands here, and the folder
                    // list is shown in each case; a dialog or message appears only for FAILED.
                    progressIndicator.visibility = View.GONE
                    connectLayout.visibility = View.GONE
                    foldersRecyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    if (result.state == AsyncResult.RequestState.FAILED) {
                        // Error code 110001 gets the custom dialog built from the error_dialog
                        // strings; any other failure code shows the generic error message.
                        if (result.code == 110001) {
                            AndroidUtils.showCustomDialog(
                                requireContext(),
                                getString(StringRes.error_dialog_title),
                                getString(StringRes.error_dialog_message),
                                getString(StringRes.error_dialog_button),
                                null, null, null, true
                            )
                        } else {
                            AndroidUtils.showErrorMessage(requireContext())
                        }
                    }
                }
            }
        }

        // A page size of 1 is enough because the completed result is only tested for emptiness.
        viewModel.retrieveTemplateList(pageSize = 1)

        // The adapter does not depend on the fetched data; it always shows the same four folder
        // rows.
        foldersRecyclerView.layoutManager = LinearLayoutManager(requireActivity())
        foldersRecyclerView.adapter = TemplatesAdapter()
    }

    private fun refreshFolders() {
        viewModel.retrieveTemplateList(pageSize = 1)
    }

    /**
     * Both callbacks dismiss the progress dialog shown here. Because success assigns
     * clearTagResult.value directly, that callback has to run on the main thread. The assignment
     * then triggers refreshFolders through the observer in onViewCreated.
     */
    private fun startDocusignAuth(authResult: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHelper.showSimple(requireContext())
        DocuSignClient.save(lifecycleScope, authResult, {
            ProgressHelper.dismiss2()
            viewModel.clearTagResult.value = AsyncResult(AsyncResult.RequestState.COMPLETED)
        }, { _, _ ->
            ProgressHelper.dismiss2()
            AndroidUtils.showErrorMessage(requireContext())
        })
    }

    inner class TemplatesAdapter : RecyclerView.Adapter<TemplateViewHolder>() {
        /**
         * The order of this list is the row order on screen, and each entry must have a branch in
         * TemplateViewHolder.bind that sets its tag.
         */
        private val folders = listOf(
            TemplateFilter.MY_TEMPLATES,
            TemplateFilter.SHARED_WITH_ME,
            TemplateFilter.FAVOURITES,
            TemplateFilter.ALL_TEMPLATES,
        )
        override fun getItemCount(): Int {
            return folders.size
        }

        override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
            val folder = folders[position]
            holder.bind(folder)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.ds_folder_item, parent, false)
            return TemplateViewHolder(itemView)
        }

    }

    /**
     * Declared inner so it can use the fragment's getString, startActivity, arguments and
     * viewModel.
     */
    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val folderIcon = itemView.findViewById<ImageView>(ViewIds.docusign_templates_folder)
        private val titleView = itemView.findViewById<TextView>(ViewIds.docu_sign_title)
        init {
            // The filter is the tag string set in bind; for example, the SHARED_WITH_ME row passes
            // "shared" to DSTemplateListActivity.
            itemView.setOnClickListener {
                val filter = it.tag as String
                startActivity(DSTemplateListActivity.createIntent(requireContext(), filter, viewModel.keyword).apply {
                    // Here arguments is the fragment's bundle from newInstance, not a property of
                    // the intent; when present, its entries are added as extras.
                    arguments?.let {
                        this.putExtras(it)
                    }
                })
            }
        }

        /**
         * Maps each filter to the tag string read by the click handler and to its localized title;
         * a filter with no branch keeps whatever tag and title the recycled view had.
         */
        fun bind(folder: TemplateFilter) {
            when(folder) {
                TemplateFilter.MY_TEMPLATES -> {
                    itemView.tag = "my"
                    titleView.text = getString(StringRes.my_templates)
                }
                TemplateFilter.SHARED_WITH_ME -> {
                    itemView.tag = "shared"
                    titleView.text = getString(StringRes.shared_with_me)
                }
                TemplateFilter.FAVOURITES -> {
                    itemView.tag = "favorite"
                    titleView.text = getString(StringRes.favorites)
                }
                TemplateFilter.ALL_TEMPLATES -> {
                    itemView.tag = "all"
                    titleView.text = getString(StringRes.all_templates)
                }
                else -> {}
            }

        }
    }
}
